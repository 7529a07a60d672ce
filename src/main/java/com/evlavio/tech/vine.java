/*
 * Turns a typed, pasted or shared post link into a download offer. Every entry point shows the
 * progress dialog and calls asynReadyToRun, which resets the result lists, rewrites the link to
 * its embed page and starts the async task. That task downloads the page off the UI thread, and
 * onPostExecute pulls the video URL, thumbnail and description out of it with regexes. Between
 * onStart and onStop the download dialog is shown at once; otherwise dialogPending defers it to
 * onResume. onCreate also places a banner and may show an interstitial, both chosen by the ads
 * string resource.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;
import app.media.UrlUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that takes a Vine post link, fetches its embed page and offers the found video and
 * thumbnail in a download dialog. Each instance keeps its own flags.
 */
public class vine extends AppCompatActivity {

    /**
     * Shared by all instances; onPostExecute increments it only while it differs from 5.
     */
    static int counter = 5;
    /**
     * True between onStart and onStop; onPostExecute reads it to decide whether the download
     * dialog may be shown now or must wait.
     */
    boolean active = false;
    /**
     * Set when a result arrives while the activity is stopped; onResume clears it and shows the
     * dialog.
     */
    boolean dialogPending = false;
    EditText textField;
    /**
     * url holds the extracted link and then the rewritten embed URL, html the last downloaded page
     * body, desc the description found in it.
     */
    String url, desc, html;
    Button paste, btnshow;
    ProgressDialog prgDialog;
    TextView example;
    /**
     * Filled by onPostExecute, then filtered and replaced with new lists by showDownloadDialog;
     * m3u8list is only cleared and filtered in this class.
     */
    ArrayList<String> videolist, imagelist, m3u8list;
    /**
     * Shared by both buttons, so a press on either one blocks presses on both for 2000 ms.
     */
    private long mLastClickTime = 0;

    /**
     * The lists and strings start non-null, so asynReadyToRun can clear them and
     * showDownloadDialog can call desc.length() before any request has finished.
     */
    public vine() {
        html = "";
        desc = "";
        url = "";
        videolist = new ArrayList<>();
        imagelist = new ArrayList<>();
        m3u8list = new ArrayList<>();
    }

    /**
     * Clears the previous results first, so entries from an earlier link do not pile up into the
     * next dialog.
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
        if (AndroidUtils.findFirstMatch(url, "(http(s)?:\\/\\/[^\\s\"']+)").isEmpty()) {
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), "Please Check Url. if correct!", Toast.LENGTH_LONG).show();
        } else {
            // Builds the embed page URL from the post id
            String[] filters = {"htt", "ps:", "//", "vin", "e", ".co", "/v/", "/", "em", "bed", "/", "sim", "ple"};
            // Keeps only the id after /v/ up to any '?', so a link ending in /v/abc123?x becomes a
            // URL ending in /v/abc123/embed/simple.
            url = filters[0] + filters[1] + filters[2] + filters[3] + filters[4] + filters[5] + filters[6] +
                    AndroidUtils.findFirstMatch(url, "/v/([^\\?]+)") +
                    filters[7] + filters[8] + filters[9] + filters[10] + filters[11] + filters[12];
            // The three params are URL, method and body; the body is unused for a GET.
            new async().execute(url, "get", "");
        }
    }

    /**
     * params[0] is the URL, params[1] the method ("get" or "post", matched in any case), params[2]
     * the POST body; the page text is returned to onPostExecute on the UI thread.
     */
    class async extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // Applies to the worker thread that runs this task.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL pageUrl = null;
            StringBuilder result = new StringBuilder("");
            try {
                pageUrl = new URL(params[0]);
                HttpURLConnection con = (HttpURLConnection) pageUrl.openConnection();
                con.setRequestMethod(params[1].toUpperCase());
                // Both timeouts are 5500 ms; a slow server ends in an exception, caught below.
                con.setReadTimeout(5500);
                con.setConnectTimeout(5500);
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                con.setUseCaches(false);
                con.setInstanceFollowRedirects(true);
                // This static setting changes the default for every HttpURLConnection created
                // later in the process, not just this one.
                HttpURLConnection.setFollowRedirects(true);
                boolean redirect = false;
                // getResponseCode sends the request. A single 301, 302 or 303 is then followed by
                // hand, which also covers the http/https switches that HttpURLConnection does not
                // follow on its own.
                int status = con.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    redirect = (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER);
                }
                if (redirect) {
                    // A redirect without a Location header makes new URL(null) throw
                    // MalformedURLException, an IOException, so the task ends with the empty
                    // result.
                    String newUrl = con.getHeaderField("Location");
                    con = (HttpURLConnection) new URL(newUrl).openConnection();
                    con.setRequestMethod(params[1].toUpperCase());
                    // The redirected connection gets the same 5500 ms timeouts as the first.
                    con.setReadTimeout(5500);
                    con.setConnectTimeout(5500);
                    con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    con.setUseCaches(false);
                    con.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                // The POST branch joins lines with no separator, while the GET branch ends each
                // line with "\n".
                if (params[1].toLowerCase().equals("post")) {
                    try {
                        con.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                        wr.writeBytes(params[2]);
                        wr.flush();
                        wr.close();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line;
                        while ((line = rd.readLine()) != null) {
                            result.append(line);
                        }
                        rd.close();
                    } catch (Exception e) {
                        // A failure while writing or reading returns "", which leaves every list
                        // empty after filtering, so showDownloadDialog shows the no-result toast.
                        return "";
                    } finally {
                        con.disconnect();
                    }
                } else {
                    try {
                        BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
                        String output;
                        while ((output = br.readLine()) != null) {
                            result.append(output).append("\n");
                        }
                        br.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        con.disconnect();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so it can touch the lists and views directly.
            html = result;
            try {
                // The captured values are still in JSON-escaped form from the page. Wrapping them
                // in a small JSON object and parsing it unescapes them, for example "\/" becomes
                // "/". A missing match adds an empty entry, and showDownloadDialog drops it.
                JSONObject json = new JSONObject("{\"thumbnailUrl\":\"" +
                        AndroidUtils.findFirstMatch(html, "\"thumbnailUrl\":\"([^\"]+)\"") + "\",\"videoUrl\":\"" +
                        AndroidUtils.findFirstMatch(html, "\"videoUrl\":\"([^\"]+)\"") + "\"}");
                // If a captured value makes the built text invalid JSON, JSONException skips both
                // adds, and that link yields no video or thumbnail.
                videolist.add(json.getString("videoUrl"));
                imagelist.add(json.getString("thumbnailUrl"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Unlike the two URLs, the description is stored without JSON unescaping.
            desc = AndroidUtils.findFirstMatch(html, "\"description\":\"([^\"]+)\"");
            // The dialog fragment is only shown while the activity is started; a stopped activity
            // defers it to onResume.
            if (active) {
                if (counter != 5) {
                    counter++;
                }
                showDownloadDialog();
            } else {
                // Shown later from onResume when the activity is visible again
                dialogPending = true;
            }

        }
    }

    /**
     * Filters the three lists, closes the progress dialog, then shows either a toast or a
     * newDownloadDialog holding the lists and description.
     */
    void showDownloadDialog() {
        // Arrays.asList(null, "") makes removeAll drop every null and every empty string, not just
        // the first of each.
        imagelist.removeAll(Arrays.asList(null, ""));
        videolist.removeAll(Arrays.asList(null, ""));
        m3u8list.removeAll(Arrays.asList(null, ""));

        ArrayList<String> imageli = new ArrayList<>();
        if (imagelist.size() > 0) {
            for (int i = 0; i < imagelist.size(); i++) {
                // Keeps only entries whose lowercase form starts with "http"; image entries also
                // pass through unescapeHtml, video and m3u8 entries do not.
                if (imagelist.get(i).toLowerCase().startsWith("http")) {
                    imageli.add(AndroidUtils.unescapeHtml(imagelist.get(i)));
                }
            }
        }
        // Each field is replaced by its filtered copy, which is then what goes into the bundle.
        imagelist = imageli;
        ArrayList<String> videoli = new ArrayList<>();
        for (int i = 0; i < videolist.size(); i++) {
            if (videolist.get(i).toLowerCase().startsWith("http")) {
                videoli.add(videolist.get(i));
            }
        }
        videolist = videoli;
        ArrayList<String> m3u8li = new ArrayList<>();
        for (int i = 0; i < m3u8list.size(); i++) {
            if (m3u8list.get(i).toLowerCase().startsWith("http")) {
                m3u8li.add(m3u8list.get(i));
            }
        }
        m3u8list = m3u8li;

        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }
        // With all three lists empty, no dialog is created and only the toast appears.
        if (videolist.size() <= 0 && imagelist.size() <= 0 && m3u8list.size() <= 0) {
            Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            newDownloadDialog dialog = new newDownloadDialog();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("imagelist", imagelist);
            bundle.putStringArrayList("videolist", videolist);
            bundle.putStringArrayList("m3u8list", m3u8list);
            // Keeps the first 200 characters, so a 250-character description is cut to 200.
            if (desc.length() > 200) {
                desc = desc.substring(0, 200);
            }
            bundle.putString("desc", desc);
            dialog.setArguments(bundle);
            // If show throws, an empty transaction is committed allowing state loss and show is
            // tried once more; a second failure ends in a toast.
            try {
                dialog.show(fm, "fragment_info");
            } catch (Exception e) {
                try {
                    fm.beginTransaction().commitAllowingStateLoss();
                    dialog.show(fm, "fragment_info");
                } catch (Exception ex) {
                    Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sets up the action bar, ads, input field and buttons, then starts a request at once when a
     * shared URL came with the intent.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vine);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setTitle(getResources().getString(R.string.mn_vine));
            this.getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.vin)));
        }

        // With ads set to "1", nextInt(2) picks with equal odds between the default banner and the
        // sized-banner path.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {
                switch (new Random().nextInt(2)) {
                    case 0:
                        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        break;
                    case 1:
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int width = displayMetrics.widthPixels;
                        if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            // The width converted by pxToDp, minus 70, must be at least 280: a
                            // converted width of 360 gives 290 and the 280x150 size, while 320
                            // gives 250 and the default banner.
                            if (AndroidUtils.pxToDp(width, this) - 70 >= 280) {
                                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads), new AdSize(280, 150));
                            } else {
                                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                            }
                        } else {
                            AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        }
                        break;
                }
            } catch (Exception e) {
                try {
                    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                } catch (Exception exx) {
                    exx.getStackTrace();
                }
            }

        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                StartAppSDK.init(this, StartAppIds.appId, true);
                Banner startAppBanner = new Banner(this);
                LinearLayout layout = findViewById(R.id.unitads);
                layout.addView(startAppBanner);
            } catch (Exception e) {
                e.getStackTrace();
            }

        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout layout = findViewById(R.id.unitads);
                AdView adView = new AdView(this, FacebookAdIds.bannerId, com.facebook.ads.AdSize.BANNER_320_50);
                layout.addView(adView);
                adView.loadAd();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        example = findViewById(R.id.example);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://vine.co/v/XXXXXXXX", Html.FROM_HTML_MODE_LEGACY));
        } else {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://vine.co/v/XXXXXXXX"));
        }
        textField = (EditText) findViewById(R.id.webobo);
        paste = findViewById(R.id.btndl);
        btnshow = findViewById(R.id.btnshow);
        // One non-cancelable progress dialog per activity, reused by every entry point.
        prgDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled, so only asynReadyToRun or showDownloadDialog closes it.
        prgDialog.setCancelable(false);
        // Starts a request for any editor action when the field is not empty; returning false lets
        // the default handling for that action still run.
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
            public void onClick(View view) {
                // Ignores a press that comes within 2000 ms of the last accepted press of either
                // button.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // The clipboard text is reduced to its link and placed in the field;
                // asynReadyToRun reads the field again.
                String link = AndroidUtils.getClipboardText(vine.this);
                link = UrlUtils.extractUrl(link);
                textField.setText(link);
                url = textField.getText().toString();
                prgDialog.setMessage("Loading...");
                prgDialog.show();
                asynReadyToRun();
            }
        });

        btnshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        // MainActivity.counter counts visits. When it equals adsInterDisplay, a loaded
        // interstitial is shown and the counter reset to 0; an unloaded one is only requested, and
        // the counter stays, so the next visit tries again. With adsInterDisplay 3, the counter
        // runs 0, 1, 2, 3 before the ad shows.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            if (MainActivity.counter == MainActivity.adsInterDisplay) {
                if (MainActivity.mInterstitialAd.isLoaded()) {
                    MainActivity.counter = 0;
                    MainActivity.mInterstitialAd.show();
                } else {
                    MainActivity.requestNewInterstitial();
                }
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

        // The extra is removed after use, so the onResume that follows onCreate finds nothing and
        // does not start a second request.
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
        getMenuInflater().inflate(R.menu.vine_menu, menu);
        return true;
    }

    /**
     * "go" opens the site in a viewer activity; home hides the keyboard before finishing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.go:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://vine.co"));
                startActivity(intent);
                result = true;
                break;
            case android.R.id.home:
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    public void onPause() {
        // Always call the superclass method first
        super.onPause();
    }

    @Override
    public void onResume() {
        // Always call the superclass method first

        super.onResume();
        try {
            // Handles a shared URL still present when the activity resumes; removing it after use
            // keeps it from being fetched on every resume.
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

        // The flag is cleared before the dialog is shown, so a deferred result is shown only once.
        if ((active & dialogPending)) {
            dialogPending = false;
            showDownloadDialog();
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // From here until onStop, onPostExecute may show the dialog directly.
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Results that arrive after this point are held for onResume.
        active = false;
    }

}
