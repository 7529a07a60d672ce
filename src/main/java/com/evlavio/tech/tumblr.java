/*
 * Lets the user paste, type or share a post link, downloads that page in the background, and
 * collects video links, image links and a short description for a download dialog. PageFetchTask
 * reads the first page's og tags and any embedded player link; when it finds one it stores the
 * player address in web and starts MediaFetchTask, whose onPostExecute picks one site parser by
 * matching web. The html, desc and link-list fields are shared state: asynReadyToRun empties them,
 * the tasks and parsers fill them on the main thread, and showResult passes them on to
 * showDownloadDialog. The dialog opens only while the activity is started; otherwise dialogPending
 * holds the result until onResume.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;
import app.media.UrlUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fetch tasks are inner classes, so their onPostExecute runs on the main thread and writes
 * straight into this activity's fields before calling its parsers.
 */
public class tumblr extends AppCompatActivity {

    //double click guard
    private long mLastClickTime = 0;

    //vars
    private String html = "";
    /**
     * Description shown in the dialog. The page task and each parser overwrite it, and
     * showDownloadDialog cuts it to 200 characters.
     */
    private String desc = "";
    private String imageUrl = "";
    /**
     * The three lists feed the dialog. showDownloadDialog swaps each one for a filtered copy, and
     * some parsers replace videolist outright with a regex result, so nothing should keep an
     * outside reference to them across a run.
     */
    ArrayList<String> videolist = new ArrayList<>();
    ArrayList<String> imagelist = new ArrayList<>();
    ArrayList<String> m3u8list = new ArrayList<>();
    /**
     * Link being processed. asynReadyToRun recomputes it from the text field, so any value a
     * caller writes just before that call is replaced.
     */
    private String url = "";
    /**
     * og:video value, read only in the page task's last fallback branch.
     */
    private String video = "";

    //views
    EditText textField;
    TextView example;
    Button paste, btnshow;
    /**
     * Non-cancelable progress dialog shown by each trigger before a fetch. It is dismissed by
     * asynReadyToRun on a bad link or by showDownloadDialog, so a result parked while the screen
     * is stopped leaves it up until onResume.
     */
    ProgressDialog prgDialog;

    //dialog variable
    boolean active = false;
    /**
     * Static, so it is shared by every instance. It starts at 5, and showResult raises it by one
     * per shown result only while it differs from 5.
     */
    static int counter = 5;
    /**
     * Set by showResult when a result arrives while stopped; cleared by onResume just before it
     * shows the dialog.
     */
    boolean dialogPending = false;

    //validate the entered url and start fetching the page
    void asynReadyToRun() {

        // Results of the previous run are cleared first, so links from an earlier page cannot
        // appear in this run's dialog.
        videolist.clear();
        imagelist.clear();
        m3u8list.clear();
        video = "";
        imageUrl = "";
        desc = "";

        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // Hides the soft keyboard only when some view holds focus, because the window token comes
        // from that view.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        url = UrlUtils.extractUrl(textField.getText().toString());
        String check = AndroidUtils.findFirstMatch(url, "(http(s)?:\\/\\/[^\\s\"']+)");

        // With no match, no task is started; the progress dialog that the caller opened must be
        // closed here, or it would stay up.
        if (check.isEmpty()) {
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), "Please Check your URL if Correct!", Toast.LENGTH_LONG).show();
        } else {
            url = AndroidUtils.findFirstMatch(url, "(http(s)?:\\/\\/[^\\s\"']+)");
            PageFetchTask runner = new PageFetchTask();
            // Task parameters are, in order, the address, the HTTP method and the request body;
            // the body is only sent for "post".
            runner.execute(new String[]{url, "get", ""});
        }
    }

    //dailymotion
    public void dailymotion() {

        // Dailymotion player page: the og:image and og:description meta tags give the thumbnail
        // and the text.
        String img = AndroidUtils.findFirstMatch(html, "property=\"og:image\" content=\"([^\"]+)\"");
        imagelist.add(img);

        desc = AndroidUtils.findFirstMatch(html, "property=\"og:description\" content=\"([^\"]+)\"");

        // The lazy match stops just before the first "}]}" and leaves those characters out, so
        // they are appended again to rebuild the object. For "qualities":{"auto":[{"url":"u"}]}
        // the capture is {"auto":[{"url":"u" and the rebuilt text is {"auto":[{"url":"u"}]}.
        String datarray = AndroidUtils.findFirstMatch(html, "\"qualities\":((.+?))\\}\\]\\}");

        if (!datarray.isEmpty()) {
            datarray = datarray + "}]}";
        }

        try {
            // An empty or malformed capture throws JSONException here; nothing is added and the
            // mp4 regex below takes over.
            JSONObject jo = new JSONObject(datarray); //convert the original String to JSON Object
            for (int i = 0; i < jo.length(); i++) { //loop over every quality
                // jo.names() lists the quality keys; each key maps to an array whose entries carry
                // a "url". A missing "url" throws and ends the whole loop, keeping the links
                // already added.
                for (int x = 0; x < jo.getJSONArray(jo.names().get(i).toString()).length(); x++) { //loop over the entries of this quality
                    String datalinks = jo.getJSONArray(jo.names().get(i).toString()).getJSONObject(x).getString("url");
                    if (datalinks.contains(".mp4")) {
                        videolist.add(datalinks);
                    }
                }
            }
        } catch (JSONException err) {
            err.getStackTrace();
        }

        if (videolist.size() == 0) {
            // Fallback when the JSON gave nothing: videolist is replaced by every http link in the
            // page that ends in .mp4, optionally followed by more non-space, non-quote characters.
            videolist = AndroidUtils.findAllMatches(html, "(http[^\\s\"]+\\.mp4([^\\s\"]+)?)");
        }

        // The download dialog is a fragment, so showResult shows it only between onStart and onStop;
        // otherwise the request is parked in dialogPending and onResume replays it. Every parser
        // ends this way.
        showResult();
    }

    //instagram
    public void instagram() {

        // Instagram post page: og:video, og:image and the first "caption" value. A missing tag
        // adds an empty string, which showDownloadDialog drops later.
        String vid = AndroidUtils.findFirstMatch(html, "property=\"og:video\" content=\"([^\"]+)\"");
        videolist.add(vid);

        String img = AndroidUtils.findFirstMatch(html, "property=\"og:image\" content=\"([^\"]+)\"");
        imagelist.add(img);

        desc = AndroidUtils.findFirstMatch(html, "\"caption\": \"([^\"]+)\"");

        showResult();
    }

    //fillter urls to clean it
    void showDownloadDialog() {

        //remove empty entries
        imagelist.removeAll(Arrays.asList(null, ""));
        videolist.removeAll(Arrays.asList(null, ""));
        m3u8list.removeAll(Arrays.asList(null, ""));

        //fillter images
        final ArrayList<String> tempimglinks = new ArrayList<>();
        if (imagelist.size() > 0) {
            for (int i = 0; i < imagelist.size(); i++) {
                String imglinks = imagelist.get(i);
                imglinks = imglinks.toLowerCase();
                if (imglinks.startsWith("http")) {
                    tempimglinks.add(AndroidUtils.unescapeHtml(imagelist.get(i)));
                }
            }
        }
        // The field now points at the filtered copy, which is the list placed in the dialog's
        // arguments.
        imagelist = tempimglinks;

        final ArrayList<String> templinks = new ArrayList<>();
        for (int i = 0; i < videolist.size(); i++) {
            String vidlinks = videolist.get(i);
            vidlinks = vidlinks.toLowerCase();
            if (vidlinks.startsWith("http")) {
                templinks.add(videolist.get(i));
            }
        }
        videolist = templinks;

        final ArrayList<String> tempm3u8links = new ArrayList<>();
        for (int i = 0; i < m3u8list.size(); i++) {
            String m3u8links = m3u8list.get(i);
            m3u8links = m3u8links.toLowerCase();
            if (m3u8links.startsWith("http")) {
                tempm3u8links.add(m3u8list.get(i));
            }
        }
        m3u8list = tempm3u8links;

        // The progress dialog is closed before either the dialog or the no-result toast is shown.
        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }

        // The dialog opens if any of the three lists has an entry; the lists and desc travel to it
        // as Bundle arguments.
        if (videolist.size() > 0 || imagelist.size() > 0 || m3u8list.size() > 0) {
            FragmentManager fm = getSupportFragmentManager();
            newDownloadDialog dialog = new newDownloadDialog();
            Bundle args = new Bundle();
            args.putStringArrayList("imagelist", imagelist);
            args.putStringArrayList("videolist", videolist);
            args.putStringArrayList("m3u8list", m3u8list);

            //set desc and check lenght of text
            if (desc.length() > 200) {
                // Cut to the first 200 characters; shorter text is passed through unchanged.
                desc = desc.substring(0, 200);
            }
            args.putString("desc", desc);
            dialog.setArguments(args);
            // If show throws, one more try follows an empty commitAllowingStateLoss transaction;
            // if that also throws, the user only gets a toast.
            try {
                dialog.show(fm, "fragment_info");
            } catch (Exception e) {
                try {
                    fm.beginTransaction().commitAllowingStateLoss();
                    dialog.show(fm, "fragment_info");
                } catch (Exception err) {
                    Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
                }
            }

        } else {
            Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.tumblr);

        //actionbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_tumblr));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.tumb)));
        }

        //unitads
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {
                Random rand = new Random();
                // nextInt(2) gives 0 or 1, so each of the two branches is picked about half the
                // time.
                int adsnumber = rand.nextInt(2);
                switch (adsnumber) {
                    case 0:
                        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        break;
                    case 1:
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int width = displayMetrics.widthPixels;

                        if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {

                            // The larger 280x150 ad is used only if the screen width in dp, minus
                            // 70, is at least 280. If pxToDp gives 360, then 360 - 70 = 290 ≥ 280
                            // and the larger size is chosen; at 320 dp, 250 falls back to the
                            // default banner.
                            if ((AndroidUtils.pxToDp(width, this) - 70) >= 280) {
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
                // Any failure while picking the size drops back to the default banner; a failure
                // there is swallowed as well.
                try {
                    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                } catch (Exception err) {
                    err.getStackTrace();
                }
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            //start app ads
            try {
                // The SDK is initialised before the Banner is created and added to the unitads
                // container.
                StartAppSDK.init(this, StartAppIds.appId, true);
                LinearLayout adContainer = (LinearLayout) findViewById(R.id.unitads);
                Banner startAppBanner = new Banner(this);
                adContainer.addView(startAppBanner);
            } catch (Exception err) {
                err.getStackTrace();
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            //facebook
            try {
                LinearLayout adContainer = (LinearLayout) findViewById(R.id.unitads);
                // The banner is added to the container first and only then asked to load.
                AdView adView = new AdView(this, FacebookAdIds.bannerId, com.facebook.ads.AdSize.BANNER_320_50);
                adContainer.addView(adView);
                adView.loadAd();
            } catch (Exception err) {
                err.getStackTrace();
            }
        }

        //views
        example = (TextView) findViewById(R.id.example);
        // On API 24 and later the two-argument fromHtml is used; older releases only have the
        // one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> http://XXXX.tumblr.com/XXXX", Html.FROM_HTML_MODE_LEGACY));
        } else {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> http://XXXX.tumblr.com/XXXX"));
        }

        //input and buttons
        textField = (EditText) findViewById(R.id.webobo);
        paste = (Button) findViewById(R.id.btndl);
        btnshow = (Button) findViewById(R.id.btnshow);

        //progressbar
        prgDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it with back while a fetch is running.
        prgDialog.setCancelable(false);

        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Runs on any editor action when the field is not empty, with no double-tap guard.
                // Returning false lets the default action handling continue.
                if (!textView.getText().toString().isEmpty()) {
                    url = UrlUtils.extractUrl(textView.getText().toString());
                    prgDialog.setMessage("Loading...");
                    prgDialog.show();
                    asynReadyToRun();
                }
                return false;
            }
        });

        paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // mLastClickTime is shared by both buttons, so a tap on either within 2000 ms of
                // the last accepted tap on either is ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                String clipboard = AndroidUtils.getClipboardText(tumblr.this);
                // The clipboard text goes through extractUrl before it fills the field;
                // asynReadyToRun then reads it back from the field.
                textField.setText(UrlUtils.extractUrl(clipboard));
                url = textField.getText().toString();
                prgDialog.setMessage("Loading...");
                prgDialog.show();
                asynReadyToRun();
            }
        });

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

        //ads inters
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            // Interstitial pacing is kept in MainActivity's static counter. Each opening of this
            // screen adds one until the counter equals adsInterDisplay. At that point a loaded ad
            // is shown and the counter reset to 0; an ad that is not loaded is only requested, and
            // the counter stays put so the next opening tries again. If adsInterDisplay were 3,
            // the fourth opening would show the ad.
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

        //process data
        if (getIntent().hasExtra("sharedurl")) {
            String sharedurl = getIntent().getStringExtra("sharedurl");
            textField.setText(UrlUtils.extractUrl(sharedurl));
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
        getMenuInflater().inflate(R.menu.tumblr_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Check if no view has focus:
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                this.finish();
                return true;

            case R.id.go:
                // Opens the app with package name "com.tumblr", or whatever launchOrInstallApp
                // does when it is absent.
                AndroidUtils.launchOrInstallApp("com.tumblr", getApplicationContext());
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
            // Same shared-link handling as in onCreate, for an extra still present when the screen
            // resumes; a failure here is swallowed so the pending dialog check below still runs.
            if (getIntent().hasExtra("sharedurl")) {
                String sharedurl = getIntent().getStringExtra("sharedurl");
                textField.setText(UrlUtils.extractUrl(sharedurl));
                url = textField.getText().toString();
                prgDialog.setMessage("Loading...");
                prgDialog.show();
                asynReadyToRun();
                getIntent().removeExtra("sharedurl");
            }
        } catch (Exception err) {
            err.getStackTrace();
        }

        // Results that arrive while the screen is stopped only set dialogPending, and the dialog is
        // shown here once the screen is visible again. Both operands are plain booleans, so the
        // non-short-circuit & gives the same result as &&.
        if (active & dialogPending) {
            dialogPending = false;
            showDownloadDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // active is true from onStart to onStop, the span in which showResult may open the dialog
        // fragment directly.
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    /** Shows what was found now, or from onResume when the screen is not started. */
    void showResult() {
        // While started, the dialog is shown now. Otherwise only the flag is set, and onResume
        // shows the dialog from the fields as they are then.
        if (active) {
            if (counter != 5) {
                counter++;
            }
            showDownloadDialog();
        } else {
            dialogPending = true;
        }
    }

    //tumblr
    void tumblr() {
        String ids = AndroidUtils.findFirstMatch(html, "tumblr.com/video_file/.+?/tumblr_([^'\"/]+)");
        if (!ids.isEmpty()) {
            videolist.add("https://vt.tumblr.com/tumblr_" + ids + ".mp4");
        }

        showResult();
    }

    //vimeo
    public void vimeo() {

        String img = AndroidUtils.findFirstMatch(html, "property=\"og:image\" content=\"([^\"]+)\"");
        imagelist.add(img);

        desc = AndroidUtils.findFirstMatch(html, "property=\"og:description\" content=\"([^\"]+)\"");
        // Captures the script text after "function(e,a){var t=" up to, but not including, the
        // first ";if", which is the player config object.
        String datarray = AndroidUtils.findFirstMatch(html, "function\\(e,a\\)\\{var t=(((?!;if).)+)");

        try {
            // The config is HTML-unescaped and parsed; each entry of request.files.progressive
            // adds its "url". A missing key or bad JSON throws, and the catch keeps whatever was
            // added so far.
            JSONObject json = new JSONObject(AndroidUtils.unescapeHtml(datarray));
            int progressiveCount = json.getJSONObject("request").getJSONObject("files").getJSONArray("progressive").length();
            JSONArray progressive = json.getJSONObject("request").getJSONObject("files").getJSONArray("progressive");
            if (progressiveCount > 0) {
                for (int i = 0; i < progressive.length(); ++i) {
                    JSONObject rec = progressive.getJSONObject(i);
                    String videoUrl = rec.getString("url");
                    videolist.add(videoUrl);
                }
            }
        } catch (Exception err) {
            err.getStackTrace();
        }

        if (videolist.size() == 0) {
            // Same mp4 fallback as dailymotion: the list is replaced with every .mp4 link found in
            // the page.
            videolist = AndroidUtils.findAllMatches(html, "(http[^\\s\"]+\\.mp4([^\\s\"]+)?)");
        }

        showResult();
    }

    //vine
    public void vine() {

        try {
            String matchtxt = AndroidUtils.findFirstMatch(html, "\"thumbnailUrl\":\"([^\"]+)\"");
            String videotxt = AndroidUtils.findFirstMatch(html, "\"videoUrl\":\"([^\"]+)\"");

            String jsonText = "{" +
                    "\"thumbnailUrl\":" + "\"" + matchtxt + "\"" +
                    ",\"videoUrl\":" + "\"" + videotxt + "\"" +
                    "}";
            JSONObject json = new JSONObject(jsonText);
            videolist.add(json.getString("videoUrl"));
            imagelist.add(json.getString("thumbnailUrl"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        desc = AndroidUtils.findFirstMatch(html, "\"description\":\"([^\"]+)\"");

        showResult();
    }

    //url of the media page to fetch, also used to pick the parser
    private String web;

    /**
     * Fetches the player or post page chosen by PageFetchTask and hands the body to the parser
     * that matches web.
     */
    class MediaFetchTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // The permit-all thread policy is set for the worker thread that runs this method.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            String result = "";
            StringBuilder sb = new StringBuilder("");

            try {

                // An empty or malformed address throws MalformedURLException, an IOException, so
                // the task returns an empty string.
                URL url = new URL(params[0]);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(params[1].toUpperCase());
                // Read and connect timeouts are 5.5 seconds each; a timeout surfaces as an
                // exception and an empty result.
                conn.setReadTimeout(5500);
                conn.setConnectTimeout(5500);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);

                int responseCode = conn.getResponseCode();

                boolean redirect = false;

                //some redircets
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Only 301, 302 and 303 are followed here, and for one hop only.
                    // HttpURLConnection does not follow a redirect that changes protocol by
                    // itself, such as http to https.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        redirect = true;
                    }
                }

                if (redirect) {
                    // extract redirect url from "location" header field
                    String redirectUrl = conn.getHeaderField("Location");

                    //create a new connection
                    conn = (HttpURLConnection) new URL(redirectUrl).openConnection();
                    conn.setRequestMethod(params[1].toUpperCase());
                    // The redirected connection gets the same 5.5 second read and connect
                    // timeouts as the first.
                    conn.setReadTimeout(5500);
                    conn.setConnectTimeout(5500);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }

                // POST writes params[2] as the body and joins the response lines with no
                // separator; GET keeps a newline after each line.
                if (params[1].toLowerCase().equals("post")) {

                    try {

                        conn.setDoOutput(true);
                        DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                        output.writeBytes(params[2]);
                        output.flush();
                        output.close();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line);
                        }

                        reader.close();

                    } catch (Exception err) {
                        // A failure while sending or reading discards any partial body and returns
                        // the empty result; the finally still disconnects.
                        return result;
                    } finally {
                        conn.disconnect();
                    }

                } else {

                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line).append("\n");
                        }

                        reader.close();
                    } catch (Exception err) {
                        return result;
                    } finally {
                        conn.disconnect();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Append Server Response To Content String
            result = sb.toString();
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dispatch follows the order of the checks: web is tested for instagram.com first,
            // then for any "tumblr", then vine.co, vimeo.com and dailymotion.com; an empty web
            // matches none of them.
            html = result;

            if (web.contains("instagram.com")) {
                instagram();
            } else if (web.contains("tumblr")) {
                tumblr();
            } else if (web.contains("vine.co")) {
                vine();
            } else if (web.contains("vimeo.com")) {
                vimeo();
            } else if (web.contains("dailymotion.com")) {
                dailymotion();
            } else { // no video page was found to read: what the post gave is shown
                // No parser applies, so whatever the page task already put into the lists is
                // shown, or the no-result toast.
                showResult();
            }
        }
    }

    //AsyncTask String Getter
    class PageFetchTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            String result = "";
            StringBuilder sb = new StringBuilder("");


            try {

                URL url = new URL(params[0]);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(params[1].toUpperCase());
                conn.setReadTimeout(5500);
                conn.setConnectTimeout(5500);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);

                int responseCode = conn.getResponseCode();

                boolean redirect = false;

                //some redircets
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        redirect = true;
                    }
                }

                if (redirect) {
                    // extract redirect url from "location" header field
                    String redirectUrl = conn.getHeaderField("Location");

                    //create a new connection
                    conn = (HttpURLConnection) new URL(redirectUrl).openConnection();
                    conn.setRequestMethod(params[1].toUpperCase());
                    conn.setReadTimeout(5500);
                    conn.setConnectTimeout(5500);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }


                if (params[1].toLowerCase().equals("post")) {
                    try {

                        conn.setDoOutput(true);
                        DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                        output.writeBytes(params[2]);
                        output.flush();
                        output.close();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line);
                        }

                        reader.close();
                    } catch (Exception err) {

                        return result;
                    } finally {
                        conn.disconnect();
                    }

                } else {

                    try {

                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line).append("\n");
                        }

                        reader.close();
                    } catch (Exception err) {
                        return result;
                    } finally {
                        conn.disconnect();
                    }
                }


            } catch (IOException e) {
                e.printStackTrace();
            }

            // Append Server Response To Content String
            result = sb.toString();

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            html = result;

            //image extract
            imagelist = AndroidUtils.findAllMatches(html, "property=\"og:image\" content=\"([^\"]+)\"");
            //desc extract
            desc = AndroidUtils.findFirstMatch(html, "property=\"og:description\" content=\"([^\"]+)\"");
            //type extract
            String type = AndroidUtils.findFirstMatch(html, "property=\"og:type\" content=\"([^\"]+)\"");
            //vine
            String vine = AndroidUtils.findFirstMatch(html, "vine\\.co\\/v\\/([^\\s\\/\\?\"]+)");
            //instagram
            String instagram = AndroidUtils.findFirstMatch(html, "instagram\\.com\\/p\\/((.+?))/");
            //vimeo
            String vimeo = AndroidUtils.findFirstMatch(html, "player\\.vimeo\\.com\\/([^\"]+)");
            //tumblr
            String tumblr = AndroidUtils.findFirstMatch(html, "(https:\\/\\/www\\.tumblr\\.com\\/video\\/[^\"']+)");
            //dailymotion
            String dailymotion = AndroidUtils.findFirstMatch(html, "dailymotion\\.com\\/embed\\/video\\/([^\"\\']+)");

            // For og:type video pages, only a first og:image hosted on media.tumblr.com leads to a
            // further fetch, of the tumblr video page; another picture is shown as it is.
            if (type.contains("video")) {

                // In the video branch, images decide first: a first og:image on media.tumblr.com
                // leads to a tumblr video page fetch, and any other first image shows the current
                // lists as they are.
                if (imagelist.size() > 0) {

                    String imgcheck = imagelist.get(0);
                    imgcheck = imgcheck.toLowerCase();

                    if (imgcheck.contains("media.tumblr.com")) {
                        // extract the tumblr video page link, then fetch it to get the mp4
                        web = AndroidUtils.findFirstMatch(html, "(https:\\/\\/www\\.tumblr\\.com\\/video\\/[^\"']+)");
                        MediaFetchTask runner = new MediaFetchTask();
                        runner.execute(new String[]{web, "get", ""});
                    } else { // a picture from elsewhere: no tumblr video page to read
                        showResult();
                    }

                } else {

                    // Pages with no og:image are checked for embeds in the order vine, instagram,
                    // vimeo, dailymotion; only the first one found is fetched.
                    if (!vine.isEmpty()) {

                        ArrayList<String> toc = new ArrayList<>();
                        toc.add("htt");
                        toc.add("ps:");
                        toc.add("//");
                        toc.add("vin");
                        toc.add("e");
                        toc.add(".co");
                        toc.add("/v/");
                        toc.add("/");
                        toc.add("em");
                        toc.add("bed");
                        toc.add("/");
                        toc.add("sim");
                        toc.add("ple");

                        web = toc.get(0) + toc.get(1) + toc.get(2) + toc.get(3) + toc.get(4) + toc.get(5) + toc.get(6)
                                + vine + toc.get(7) + toc.get(8) + toc.get(9) + toc.get(10) + toc.get(11) + toc.get(12);

                        MediaFetchTask runner = new MediaFetchTask();
                        runner.execute(new String[]{web, "get", ""});

                    } else if (!instagram.isEmpty()) {

                        // The post id is rebuilt into the canonical post address before it is
                        // fetched.
                        web = "https://www.instagram.com/p/" + instagram + "/";
                        MediaFetchTask runner = new MediaFetchTask();
                        runner.execute(new String[]{web, "get", ""});

                    } else if (!vimeo.isEmpty()) {

                        web = "https://player.vimeo.com/" + vimeo;
                        MediaFetchTask runner = new MediaFetchTask();
                        runner.execute(new String[]{web, "get", ""});

                    } else if (!dailymotion.isEmpty()) {

                        web = "https://www.dailymotion.com/embed/video/" + dailymotion;
                        MediaFetchTask runner = new MediaFetchTask();
                        runner.execute(new String[]{web, "get", ""});

                    } else {

                        // If imageUrl holds a ytimg address, desc is replaced by the notice below;
                        // in either case the current lists are shown.
                        if (!imageUrl.contains("ytimg")) {

                            showResult();

                        } else {

                            //youtube

                            desc = "Sorry. you can't download video from youtube due to private policy of google play development agrements";

                            showResult();
                        }

                    }
                }

            } else {

                // Outside the video type, the same embed order applies, with a tumblr video page
                // link as the last candidate.
                if (!vine.isEmpty()) {

                    ArrayList<String> toc = new ArrayList<>();
                    toc.add("htt");
                    toc.add("ps:");
                    toc.add("//");
                    toc.add("vin");
                    toc.add("e");
                    toc.add(".co");
                    toc.add("/v/");
                    toc.add("/");
                    toc.add("em");
                    toc.add("bed");
                    toc.add("/");
                    toc.add("sim");
                    toc.add("ple");

                    web = toc.get(0) + toc.get(1) + toc.get(2) + toc.get(3) + toc.get(4) + toc.get(5) + toc.get(6)
                            + vine + toc.get(7) + toc.get(8) + toc.get(9) + toc.get(10) + toc.get(11) + toc.get(12);

                    MediaFetchTask runner = new MediaFetchTask();
                    runner.execute(new String[]{web, "get", ""});

                } else if (!instagram.isEmpty()) {

                    web = "https://www.instagram.com/p/" + instagram + "/";
                    MediaFetchTask runner = new MediaFetchTask();
                    runner.execute(new String[]{web, "get", ""});

                } else if (!vimeo.isEmpty()) {

                    web = "https://player.vimeo.com/" + vimeo;
                    MediaFetchTask runner = new MediaFetchTask();
                    runner.execute(new String[]{web, "get", ""});

                } else if (!dailymotion.isEmpty()) {

                    web = "https://www.dailymotion.com/embed/video/" + dailymotion;
                    MediaFetchTask runner = new MediaFetchTask();
                    runner.execute(new String[]{web, "get", ""});

                } else if (!tumblr.isEmpty()) {

                    // The tumblr link is used as found. MediaFetchTask then sends it to tumblr()
                    // because the address contains "tumblr".
                    web = tumblr;
                    MediaFetchTask runner = new MediaFetchTask();
                    runner.execute(new String[]{web, "get", ""});

                } else {

                    // Prefer og:video and fall back to the twitter player stream. An empty
                    // fallback match is removed later in showDownloadDialog.
                    video = AndroidUtils.findFirstMatch(html, "property=\"og:video\" content=\"([^\"]+)\"");
                    if (video.isEmpty()) {
                        videolist.add(AndroidUtils.findFirstMatch(html, "property=\"twitter:player:stream\" content=\"([^\"]+)\""));
                    } else {
                        videolist.add(video);
                    }

                    //extract images using long tumbr media mg
                    imageUrl = AndroidUtils.findFirstMatch(html, "(http:\\/\\/[0-9]+\\.media\\.tumblr\\.com\\/.+?\\/tumblr[^\"]+)");
                    if (imageUrl.isEmpty()) {
                        imageUrl = AndroidUtils.findFirstMatch(html, "name=\"twitter:image:src\" content=\"([^\"]+)\"");
                    }
                    imagelist.add(imageUrl);

                    showResult();
                }
            }
        }
    }
}
