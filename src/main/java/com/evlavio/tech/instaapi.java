/*
 * Takes a link from the text field, the clipboard or a "sharedurl" intent extra, fetches that page
 * in the background and pulls og:video and og:image URLs plus a caption out of the HTML with
 * regexes, then shows them in a newDownloadDialog fragment. Every input path shows the progress
 * dialog and calls asynReadyToRun, which resets the result lists, validates the link and starts
 * FetchPageTask. Its onPostExecute fills the shared fields and either opens the dialog at once or,
 * if the activity is stopped, sets dialogPending so onResume opens it later. The active flag
 * follows onStart and onStop. onCreate also chooses a banner ad provider from the R.string.ads
 * resource and advances the interstitial counter kept in MainActivity.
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

public class instaapi extends AppCompatActivity {

    /**
     * Starts at 5. onPostExecute adds one only while the value differs from 5, so from its
     * starting value that step leaves it unchanged.
     */
    static int counter = 5;
    /**
     * True between onStart and onStop. onPostExecute reads it to decide whether the dialog
     * fragment may be shown now or must wait.
     */
    boolean active = false;

    /**
     * Set when a fetch finishes while the activity is stopped. onResume clears it and shows the
     * deferred dialog.
     */
    boolean dialogPending = false;

    /**
     * Holds the last response body. On any fetch failure it is "", which yields empty lists and
     * the "No result" toast.
     */
    String html = "";
    String desc = "";
    String url = "";
    EditText textField;
    Button paste, btnshow;
    /**
     * These lists become bundle arguments for the dialog. showDownloadDialog replaces each one
     * with a filtered copy before passing it on.
     */
    ArrayList<String> videolist = new ArrayList<>();
    ArrayList<String> imagelist = new ArrayList<>();
    ArrayList<String> m3u8list = new ArrayList<>();
    ProgressDialog prgDialog;
    /**
     * Both buttons share this timestamp, so a tap on either one blocks the other for 2000 ms.
     */
    private long mLastClickTime = 0;
    TextView example;

    /**
     * strings[0] is the URL, strings[1] the method ("get" or "post", in any case) and strings[2]
     * the POST body. The result is the response text, or "" when opening or reading fails.
     */
    private class FetchPageTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            StringBuilder stringBuilder = new StringBuilder("");
            boolean redirect;
            HttpURLConnection con;
            BufferedReader rd;
            int respCode;
            try {
                // Both timeouts are 5500 ms. A desktop browser User-Agent string is sent with the
                // request.
                con = (HttpURLConnection) new URL(strings[0]).openConnection();
                con.setRequestMethod(strings[1].toUpperCase());
                con.setReadTimeout(5500);
                con.setConnectTimeout(5500);
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                con.setUseCaches(false);
                con.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                // getResponseCode performs the request. Only 302, 301 and 303 count as redirects
                // here. Any other non-200 code falls through to reading, which throws and returns
                // "".
                respCode = con.getResponseCode();
                redirect = false;
                if (respCode != HttpURLConnection.HTTP_OK) {
                    if (respCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || respCode == HttpURLConnection.HTTP_MOVED_PERM
                            || respCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        redirect = true;
                    }
                }
                // Follows exactly one hop. A second connection is opened to the Location header
                // with the same settings, so a redirect chain deeper than that is not followed
                // from here.
                if (redirect) {
                    // get redirect url from "location" header field
                    String newUrl = con.getHeaderField("Location");
                    // open the new connection again
                    con = (HttpURLConnection) new URL(newUrl).openConnection();
                    con.setRequestMethod(strings[1].toUpperCase());
                    con.setReadTimeout(5500);
                    con.setConnectTimeout(5500);
                    con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    con.setUseCaches(false);
                    con.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);

                }
                // POST writes the body as bytes and joins response lines with no separator. GET
                // appends "\n" after each line. Either branch returns "" on any exception, and the
                // finally block always disconnects.
                if (strings[1].toLowerCase().equals("post")) {
                    try {
                        con.setDoOutput(true);
                        DataOutputStream localDataOutputStream = new DataOutputStream(con.getOutputStream());
                        localDataOutputStream.writeBytes(strings[2]);
                        localDataOutputStream.flush();
                        localDataOutputStream.close();

                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String inputLine;

                        while ((inputLine = in.readLine()) != null) {
                            stringBuilder.append(inputLine);
                        }

                        in.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        con.disconnect();
                    }
                } else {
                    try {
                        rd = new BufferedReader(new InputStreamReader(con.getInputStream()));

                        String line;
                        while ((line = rd.readLine()) != null) {
                            stringBuilder.append(line).append("\n");
                        }
                        rd.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        con.disconnect();
                    }
                }
            } catch (IOException e) {
                // An IOException at this level is raised before any line is appended, so the
                // builder is still empty and the method returns "".
                e.printStackTrace();
            }


            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the UI thread, so the shared fields and the dialog are updated there.
            super.onPostExecute(response);

            html = response;

            videolist = AndroidUtils.findAllMatches(html, "property=\"og:video\" content=\"([^\"]+)\"");
            imagelist = AndroidUtils.findAllMatches(html, "property=\"og:image\" content=\"([^\"]+)\"");
            desc = AndroidUtils.findFirstMatch(html, "\"caption\": \"([^\"]+)\"");
            // A fragment cannot be shown safely while the activity is stopped, so the dialog is
            // deferred to onResume through dialogPending.
            if (active) {
                if (counter != 5)
                    counter++;
                showDownloadDialog();
            } else {
                dialogPending = true;
            }

        }

    }

    /**
     * Clears the previous results first, so links from an earlier page never reach the next
     * dialog. It then hides the keyboard so the progress and result UI are not covered.
     */
    void asynReadyToRun() {
        videolist.clear();
        imagelist.clear();
        m3u8list.clear();
        desc = "";

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }


        url = UrlUtils.extractUrl(textField.getText().toString());

        // The pattern requires an http or https scheme followed by characters that are not
        // whitespace or quotes. If nothing matches, the progress dialog is dismissed here, because
        // no fetch will run to dismiss it later.
        if (AndroidUtils.findFirstMatch(url, "(http(s)?:\\/\\/[^\\s\"']+)").isEmpty()) {

            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }

            Toast.makeText(getApplicationContext(), "Please Check Url. if correct!", Toast.LENGTH_LONG).show();

        } else {
            url = AndroidUtils.findFirstMatch(url, "(http(s)?:\\/\\/[^\\s\"']+)");
            FetchPageTask task = new FetchPageTask();
            task.execute(url, "get", "");
        }

    }

    /**
     * Filters the raw matches, dismisses the progress dialog, then either opens the dialog
     * fragment with the results or shows a toast when nothing usable remains.
     */
    void showDownloadDialog() {

        ArrayList<String> imagelisturls = new ArrayList<>();
        ArrayList<String> videolisturls = new ArrayList<>();
        ArrayList<String> m3u8listurls = new ArrayList<>();


        // Drops null and empty entries from all three lists before the scheme check.
        imagelist.removeAll(Arrays.asList(null, ""));
        videolist.removeAll(Arrays.asList(null, ""));
        m3u8list.removeAll(Arrays.asList(null, ""));

        if (imagelist.size() > 0) {
            for (int i = 0; i < imagelist.size(); i++) {
                // Keeps only entries starting with "http", ignoring case. Image URLs are also
                // HTML-unescaped, so an attribute value like ...?a=1&amp;b=2 becomes ...?a=1&b=2.
                // Video URLs are kept as matched.
                if (imagelist.get(i).toLowerCase().startsWith("http")) {
                    imagelisturls.add(AndroidUtils.unescapeHtml(imagelist.get(i)));
                }
            }
        }

        imagelist = imagelisturls;


        for (int i = 0; i < videolist.size(); i++) {
            if (videolist.get(i).toLowerCase().startsWith("http")) {
                videolisturls.add((videolist.get(i)));
            }
        }

        videolist = videolisturls;

        for (int i = 0; i < m3u8list.size(); i++) {
            if (m3u8list.get(i).toLowerCase().startsWith("http")) {
                m3u8listurls.add((m3u8list.get(i)));
            }
        }

        m3u8list = m3u8listurls;

        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }

        // The dialog opens if any one of the three lists has an entry.
        if (videolist.size() > 0 || imagelist.size() > 0 || m3u8list.size() > 0) {

            FragmentManager fm = getSupportFragmentManager();
            newDownloadDialog fragment = new newDownloadDialog();
            Bundle arguments = new Bundle();
            arguments.putStringArrayList("imagelist", imagelist);
            arguments.putStringArrayList("videolist", videolist);
            arguments.putStringArrayList("m3u8list", m3u8list);
            // The caption is capped at 200 characters. A 250-character caption keeps only its
            // first 200.
            if (desc.length() > 200) {
                desc = desc.substring(0, 200);
            }
            arguments.putString("desc", desc);

            fragment.setArguments(arguments);
            try {
                fragment.show(fm, "fragment_info");
            } catch (Exception e) {

                // If show throws, an empty transaction is committed with state loss allowed and
                // show is tried once more. Only if that also fails does the user get the error
                // toast.
                try {
                    fm.beginTransaction().commitAllowingStateLoss();
                    fragment.show(fm, "fragment_info");
                } catch (Exception ex) {
                    Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insta);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_instaapi));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.insta)));

        }

        // When R.string.ads is "1", Random.nextInt(2) picks one of two banner paths with equal
        // odds. Any exception falls back to a plain banner load.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {
                Random random = new Random();
                int i = random.nextInt(2);
                switch (i) {
                    case 0:
                        LinearLayout mPlaceHolderView = (LinearLayout) findViewById(R.id.unitads);
                        AdLoader.loadBanner(this, mPlaceHolderView);
                        break;
                    case 1:

                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int width = metrics.widthPixels;

                        if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            // Usable width is the screen width in dp minus 70. On a 360 dp screen
                            // this gives 290, which is at least 280, so a 280x150 ad size is
                            // requested. On narrower screens the default banner is used.
                            float availableDp = AndroidUtils.pxToDp(width, this) - 70;
                            if (availableDp >= 280)
                                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads), new AdSize(280, 150));
                            else
                                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        } else
                            AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        break;


                }
            } catch (Exception e) {
                try {
                    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                } catch (Exception exe) {
                    exe.getStackTrace();
                }
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {

            try {
                // Value "2" initialises the StartApp SDK and adds its banner view. Value "3" adds
                // a Facebook 320x50 banner and starts its load. Any other value loads no banner.
                StartAppSDK.init(this, StartAppIds.appId, true);
                LinearLayout mPlaceHolderView = (LinearLayout) findViewById(R.id.unitads);
                Banner mBanner = new Banner(this);
                mPlaceHolderView.addView(mBanner);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout mPlaceHolderView = (LinearLayout) findViewById(R.id.unitads);
                AdView adView = new AdView(this, FacebookAdIds.bannerId, com.facebook.ads.AdSize.BANNER_320_50);
                mPlaceHolderView.addView(adView);
                adView.loadAd();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }


        example = (TextView) findViewById(R.id.example);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.instagram.com/p/XXXXXXXX", Html.FROM_HTML_MODE_LEGACY));
        } else {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.instagram.com/p/XXXXXXXX"));
        }

        textField = (EditText) findViewById(R.id.webobo);
        paste = (Button) findViewById(R.id.btndl);
        btnshow = (Button) findViewById(R.id.btnshow);
        // Not cancelable, so it stays on screen until asynReadyToRun rejects the link or
        // showDownloadDialog dismisses it.
        prgDialog = new ProgressDialog(this);
        prgDialog.setCancelable(false);

        // Fires for any editor action while the field is non-empty, with no double-tap guard.
        // Returning false lets the default handling of the action continue.
        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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


                // preventing double, using threshold of 2000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                // Replaces the field's content with the link extracted from the clipboard, then
                // fetches it. asynReadyToRun re-extracts from the field anyway.
                String link = AndroidUtils.getClipboardText(instaapi.this);

                textField.setText(UrlUtils.extractUrl(link));

                url = textField.getText().toString();
                prgDialog.setMessage("Loading...");
                prgDialog.show();
                asynReadyToRun();

            }
        });


        btnshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // preventing double, using threshold of 2000 ms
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


        // Each creation of this activity adds one to the shared counter until it reaches
        // adsInterDisplay. At that point a loaded interstitial is shown and the counter resets to
        // 0. If no ad is loaded, a load is requested and the counter stays at the threshold, so
        // the next creation tries again. Each ad value uses its own provider.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            if (MainActivity.counter == MainActivity.adsInterDisplay) {
                if (MainActivity.mInterstitialAd.isLoaded()) {
                    MainActivity.counter = 0;
                    MainActivity.mInterstitialAd.show();
                } else {
                    MainActivity.requestNewInterstitial();
                }
            } else
                MainActivity.counter++;
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            if (MainActivity.counter == MainActivity.adsInterDisplay) {
                if (MainActivity.startAppAd.isReady()) {
                    MainActivity.counter = 0;
                    MainActivity.startAppAd.showAd();
                } else {
                    MainActivity.startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
                }
            } else
                MainActivity.counter++;
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            if (MainActivity.counter == MainActivity.adsInterDisplay) {
                if (MainActivity.interstitialAdFB.isAdLoaded()) {
                    MainActivity.counter = 0;
                    MainActivity.interstitialAdFB.show();
                } else {
                    MainActivity.interstitialAdFB.loadAd();
                }
            } else
                MainActivity.counter++;
        }

        // Handles a link passed in by another activity. The extra is removed after the fetch
        // starts, so the same check in onResume, which runs after onCreate, does not start a
        // second fetch.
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
        getMenuInflater().inflate(R.menu.instagram_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Hides the keyboard before finishing, so it does not stay open over the previous screen.
        if (id == android.R.id.home) {
            // app icon in action bar clicked; close this screen.

            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            this.finish();
            return true;
        }

        // Opens the app with this package name, or its install page when the app is absent, as
        // handled by AndroidUtils.launchOrInstallApp.
        if (id == R.id.go) {
            // open the Instagram app
            AndroidUtils.launchOrInstallApp("com.instagram.android", getApplicationContext());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Repeats the shared-link check in case the intent still carries the extra when the
        // activity resumes. Any exception here is caught so the deferred-dialog step below still
        // runs.
        try {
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

        // Shows a result that finished while the activity was stopped. onStart has already set
        // active to true by this point, and the flag is cleared first so the dialog opens only
        // once.
        if (active & dialogPending) {
            dialogPending = false;
            showDownloadDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set before onResume, so a fetch completing from here on shows its dialog immediately.
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on, finished fetches are deferred through dialogPending instead of showing a
        // fragment.
        active = false;
    }

}
