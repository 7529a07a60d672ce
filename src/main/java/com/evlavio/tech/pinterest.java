/*
 * Takes a link from the text field, the clipboard or a shared intent, fetches that page on a
 * background task, and pulls image links and a description out of the HTML with regular
 * expressions. Every entry point shows the progress dialog and calls asynReadyToRun, which checks
 * the link and calls connect; onPostExecute fills imagelist and desc, and showDownloadDialog
 * filters the lists and hands them to a newDownloadDialog fragment. The lists, desc and url are
 * fields shared across these steps. The active and dialogPending flags defer the dialog to
 * onResume when a result arrives while the activity is stopped. onCreate also places a banner and
 * counts toward an interstitial, choosing the ad provider by the ads string resource.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;
import app.media.UrlUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ads.AdLoader;
import ads.FacebookAdIds;
import ads.StartAppIds;

import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdSize;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class pinterest extends AppCompatActivity {
    /**
     * html holds the last fetched page and desc its description; url is written by every entry
     * point and finally by asynReadyToRun.
     */
    String html = "", desc = "", url = "";
    ArrayList<String> videolist = new ArrayList<>();
    ArrayList<String> imagelist = new ArrayList<>();
    ArrayList<String> m3u8list = new ArrayList<String>();
    /**
     * Shared by the paste and btnshow buttons, so a tap on either within 2000 ms of the last
     * accepted tap on either is ignored.
     */
    private long mLastClickTime = 0;
    /**
     * Static, so shared by all instances; onPostExecute adds one to it on each result unless it is
     * exactly 5, the value it starts with.
     */
    static int counter = 5;


    EditText textField;
    Button paste, btnshow;
    TextView example;
    ProgressDialog prgDialog;

    /**
     * Resets the per-fetch state and starts a fetch only if the text holds an http or https link;
     * the pattern runs from the scheme to the first whitespace or quote. An empty match means no
     * link, and then the progress dialog the caller opened is dismissed here, since no task will
     * run to dismiss it.
     */
    void asynReadyToRun() {
        imagelist.clear();
        desc = "";
        // Hides the soft keyboard from whichever view has focus; skipped when nothing has focus.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The link is taken from the field as the callers took it, without the words around it.
        url = UrlUtils.extractUrl(textField.getText().toString());
        if (AndroidUtils.findFirstMatch(url, "(http(s)?:\\/\\/[^\\s\"']+)").isEmpty()) {
            if (prgDialog != null && prgDialog.isShowing())
                prgDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Please Check Url. if correct!", Toast.LENGTH_LONG).show();
        } else {
            url = AndroidUtils.findFirstMatch(url, "(http(s)?:\\/\\/[^\\s\"']+)");
            connect(url, "get");
        }
    }

    /**
     * A new task is made for each call because an AsyncTask instance can execute only once; type
     * becomes the HTTP method and is compared without regard to case.
     */
    public void connect(String url, String type) {
        async task = new async();
        task.execute(url, type);
    }

    /**
     * Fetches the page off the main thread and parses it on the main thread in onPostExecute.
     * Params are the url, the method and, for posts, the body; the result is the page text, or ""
     * when the request or the read fails.
     */
    private class async extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Lifts the StrictMode thread checks, network access included, for the thread that
            // runs onPreExecute.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        @Override
        protected String doInBackground(String... params) {
            // The same policy is set on the worker thread that runs the request.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            StringBuilder str = new StringBuilder("");
            try {
                URL url = new URL(params[0]);
                HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
                // The method is upper-cased, so "get" is sent as GET.
                httpcon.setRequestMethod(params[1].toUpperCase());
                httpcon.setReadTimeout(5500);
                httpcon.setConnectTimeout(5500);
                httpcon.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                httpcon.setUseCaches(false);
                httpcon.setInstanceFollowRedirects(true);
                // This static setter changes the default for every HttpURLConnection created
                // afterwards in the process, not just this one.
                HttpURLConnection.setFollowRedirects(true);
                int responseCode = httpcon.getResponseCode();
                boolean redirect = false;
                // Automatic redirect following does not cross between http and https, so such
                // redirects arrive here as 301, 302 or 303 and are followed by hand, one hop only.
                if (responseCode != HttpURLConnection.HTTP_OK)
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                if (redirect) {
                    // get redirect url from "location" header field
                    String newUrl = httpcon.getHeaderField("Location");
                    // A missing or relative Location makes new URL throw MalformedURLException, an
                    // IOException, which the outer catch turns into an empty result.
                    url = new URL(newUrl);
                    httpcon = (HttpURLConnection) url.openConnection();
                    httpcon.setRequestMethod(params[1].toUpperCase());
                    // The redirected connection gets the same 5.5 s read and connect timeouts.
                    httpcon.setReadTimeout(5500);
                    httpcon.setConnectTimeout(5500);
                    httpcon.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    httpcon.setUseCaches(false);
                    httpcon.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                // Posts write params[2] as bytes and join response lines with no separator, while
                // gets add "\n" after each line: lines "a" and "b" give "ab" for a post and
                // "a\nb\n" for a get.
                if (params[1].toLowerCase().equals("post")) {
                    try {
                        httpcon.setDoOutput(true);
                        DataOutputStream dStream = new DataOutputStream(httpcon.getOutputStream());
                        dStream.writeBytes(params[2]);
                        dStream.flush();
                        dStream.close();
                        BufferedReader br = new BufferedReader(new InputStreamReader((httpcon.getInputStream())));
                        String output;
                        while ((output = br.readLine()) != null) {
                            str.append(output);
                        }
                        br.close();
                    } catch (Exception e) {
                        // A failed write or read discards any partial text; finally still
                        // disconnects.
                        return "";
                    } finally {
                        httpcon.disconnect();
                    }
                } else {
                    try {
                        BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
                        String s = "";
                        while ((s = br.readLine()) != null) {
                            str.append(s).append("\n");
                        }
                        br.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        httpcon.disconnect();
                    }
                }
            } catch (IOException e) {
                // Errors before reading, such as a bad url or a failed connect, leave str empty,
                // so "" is returned.
                e.printStackTrace();
            }
            return str.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            html = result;

            // Each pattern adds one entry even when it finds nothing. showDownloadDialog drops the
            // null and empty entries later, so the list can end up empty.
            imagelist.add(AndroidUtils.findFirstMatch(html, "name=\"twitter:image:src\" content=\"([^\"]+)\""));
            // The two gif patterns match only https links that end in ".gif", one in a src
            // attribute and one in a JSON "image" field.
            imagelist.add(AndroidUtils.findFirstMatch(html, "src=\"(https:\\/\\/[^\"]+\\.gif)\""));
            imagelist.add(AndroidUtils.findFirstMatch(html, "\"image\":\"(https:\\/\\/[^\"]+\\.gif)\""));

            // Taken from the og:description meta tag; showDownloadDialog cuts it to 200
            // characters.
            desc = AndroidUtils.findFirstMatch(html, "name=\"og:description\" content=\"([^\"]+)\"");


            // A dialog fragment cannot be shown while the activity is stopped. In that case the
            // result is flagged in dialogPending and shown from onResume.
            if (active) {
                if (counter != 5)
                    counter++;
                showDownloadDialog();
            } else
                dialogPending = true;

        }
    }

    /**
     * Filters the three lists down to links, dismisses the progress dialog and shows the download
     * dialog with the lists and desc, or a toast when all three are empty. Called from
     * onPostExecute or onResume; each list field is replaced by a new ArrayList rather than edited
     * in place.
     */
    void showDownloadDialog() {
        // Arrays.asList(null, "") makes removeAll drop every null and every empty entry, so
        // startsWith below never meets a null.
        imagelist.removeAll(Arrays.asList(null, ""));
        videolist.removeAll(Arrays.asList(null, ""));
        m3u8list.removeAll(Arrays.asList(null, ""));


        ArrayList<String> temp = new ArrayList<>();
        if (imagelist.size() > 0) {
            for (int i = 0; i < imagelist.size(); i++) {
                // Only entries starting with "http" (any case) are kept. Image links are also
                // HTML-unescaped, so "&amp;" in a src becomes "&".
                if (imagelist.get(i).toLowerCase().startsWith("http")) {
                    temp.add(AndroidUtils.unescapeHtml(imagelist.get(i)));
                }
            }
        }
        imagelist = temp;

        temp = new ArrayList<>();
        for (int i = 0; i < videolist.size(); i++) {
            if (videolist.get(i).toLowerCase().startsWith("http")) {
                temp.add(videolist.get(i));
            }
        }
        videolist = temp;


        temp = new ArrayList<>();
        for (int i = 0; i < m3u8list.size(); i++) {
            if (m3u8list.get(i).toLowerCase().startsWith("http")) {
                temp.add(m3u8list.get(i));
            }
        }
        m3u8list = temp;

        if (prgDialog != null && prgDialog.isShowing())
            prgDialog.dismiss();
        if (videolist.size() > 0 || imagelist.size() > 0 || m3u8list.size() > 0) {
            FragmentManager fm = getSupportFragmentManager();
            newDownloadDialog newDownloadDialog = new newDownloadDialog();
            Bundle args = new Bundle();
            args.putStringArrayList("imagelist", imagelist);
            args.putStringArrayList("videolist", videolist);
            args.putStringArrayList("m3u8list", m3u8list);
            // A 250-character description is cut to characters 0 to 199.
            if (desc.length() > 200)
                desc = desc.substring(0, 200);
            args.putString("desc", desc);
            newDownloadDialog.setArguments(args);
            try {
                // show can throw once the activity state has been saved; the retry commits an
                // empty transaction allowing state loss and tries again, and a second failure only
                // shows a toast.
                newDownloadDialog.show(fm, "fragment_info");
            } catch (Exception e) {
                try {
                    fm.beginTransaction().commitAllowingStateLoss();
                    newDownloadDialog.show(fm, "fragment_info");
                } catch (Exception ee) {
                    Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
                }
            }
        } else
            Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();
    }

    /**
     * Sets up the toolbar, banner, example text, input listeners and progress dialog, advances the
     * interstitial counter, and starts a fetch when launched with a shared link.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pinterest);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_pinterest));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.pin)));
        }


        // The ads resource picks the provider: "1" for the AdLoader banner, "2" for StartApp, "3"
        // for Facebook; any other value shows no banner.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {
                // nextInt(2) gives 0 or 1. On 1, with admobNative "on", a 280x150 banner is asked
                // for when the screen width in dp minus 70 is at least 280: 360 dp gives 290 and
                // the larger size, 320 dp gives 250 and the default.
                switch (new Random().nextInt(2)) {
                    case 1:
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int width = displayMetrics.widthPixels;
                        if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            if (((AndroidUtils.pxToDp(width, this)) - 70) >= 280)
                                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads), new AdSize(280, 150));
                            else
                                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        } else {
                            AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        }
                        break;
                    case 0:
                        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        break;
                }
            } catch (Exception e) {
                // Any failure above falls back to the default banner; a second failure is ignored.
                try {
                    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                } catch (Exception ee) {
                    ee.getStackTrace();
                }
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                // The StartApp SDK is initialised before its Banner view is created.
                StartAppSDK.init(this, StartAppIds.appId, true);
                LinearLayout layout = (LinearLayout) findViewById(R.id.unitads);
                layout.addView(new Banner(this));
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout layout = (LinearLayout) findViewById(R.id.unitads);
                // The 320x50 Facebook banner is added to the layout before loadAd is called.
                AdView adView = new AdView(this, FacebookAdIds.bannerId, com.facebook.ads.AdSize.BANNER_320_50);
                layout.addView(adView);
                adView.loadAd();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }


        example = (TextView) findViewById(R.id.example);
        // The fromHtml overload that takes flags exists only from API 24 (N); older devices use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.pinterest.com/pin/XXXXXXX", Html.FROM_HTML_MODE_LEGACY));
        } else {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.pinterest.com/pin/XXXXXXX"));
        }
        textField = (EditText) findViewById(R.id.webobo);
        paste = (Button) findViewById(R.id.btndl);
        btnshow = (Button) findViewById(R.id.btnshow);
        prgDialog = new ProgressDialog(this);
        // Not cancelable, so it stays up until asynReadyToRun or showDownloadDialog dismisses it.
        prgDialog.setCancelable(false);

        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Empty text is ignored; returning false leaves the editor action unconsumed, so
                // its default handling still runs.
                if (!v.getText().toString().isEmpty()) {
                    url = UrlUtils.extractUrl(v.getText().toString());
                    prgDialog.setMessage("Loading...");
                    prgDialog.show();
                    asynReadyToRun();
                }
                return false;
            }
        });

        paste.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                                            return;
                                        }
                                        mLastClickTime = SystemClock.elapsedRealtime();
                                        // The link found in the clipboard replaces the field text
                                        // before the fetch.
                                        textField.setText(UrlUtils.extractUrl(AndroidUtils.getClipboardText(pinterest.this)));
                                        url = textField.getText().toString();
                                        prgDialog.setMessage("Loading...");
                                        prgDialog.show();
                                        asynReadyToRun();
                                    }
                                }
        );
        btnshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                url = UrlUtils.extractUrl(textField.getText().toString());
                prgDialog.setMessage("Loading...");
                prgDialog.show();
                asynReadyToRun();
            }
        });

        // MainActivity.counter counts screen openings. When it equals adsInterDisplay and an
        // interstitial is ready, it is shown and the counter reset to 0; if none is ready, one is
        // requested and the counter stays put, so the next opening tries again. With
        // adsInterDisplay 3, openings move the counter 0 to 1, 2, 3 and the fourth shows the ad.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            if (MainActivity.counter == MainActivity.adsInterDisplay) {
                if (MainActivity.mInterstitialAd.isLoaded()) {
                    MainActivity.counter = 0;
                    MainActivity.mInterstitialAd.show();
                } else
                    MainActivity.requestNewInterstitial();
            } else {
                MainActivity.counter++;
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            if (MainActivity.counter == MainActivity.adsInterDisplay) {
                if (MainActivity.startAppAd.isReady()) {
                    MainActivity.counter = 0;
                    MainActivity.startAppAd.showAd();
                } else {
                    MainActivity.startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
                }
            } else {
                MainActivity.counter++;
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            if (MainActivity.counter == MainActivity.adsInterDisplay) {
                if (MainActivity.interstitialAdFB.isAdLoaded()) {
                    MainActivity.counter = 0;
                    MainActivity.interstitialAdFB.show();
                } else {
                    MainActivity.interstitialAdFB.loadAd();
                }
            } else {
                MainActivity.counter++;
            }
        }


        // The extra is removed once used, so the same check in onResume, which runs right after
        // onCreate, does not fetch the link a second time.
        if (getIntent().hasExtra("sharedurl")) {
            textField.setText(UrlUtils.extractUrl(getIntent().getStringExtra("sharedurl")));
            url = textField.getText().toString();
            prgDialog.setMessage("Loading...");
            prgDialog.show();
            asynReadyToRun();
            getIntent().removeExtra("sharedurl");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pinterest_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the keyboard before finishing so it does not stay open over the previous
                // screen.
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();
                return true;
            case R.id.go:
                // Passes the package name com.pinterest to launchOrInstallApp.
                AndroidUtils.launchOrInstallApp("com.pinterest", getApplicationContext());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Handles a shared link still present in the intent; any exception here is swallowed
            // so the pending-dialog check below still runs.
            if (getIntent().hasExtra("sharedurl")) {
                textField.setText(UrlUtils.extractUrl(getIntent().getStringExtra("sharedurl")));
                url = textField.getText().toString();
                prgDialog.setMessage("Loading...");
                prgDialog.show();
                asynReadyToRun();
                getIntent().removeExtra("sharedurl");
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Shows a result that finished while the activity was stopped. dialogPending is cleared first so
        // it is shown only once.
        if (active & dialogPending) {
            dialogPending = false;
            showDownloadDialog();
        }
    }

    /**
     * These are kept per instance of this activity. active is true only between onStart and onStop.
     */
    boolean active = false, dialogPending = false;

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

}
