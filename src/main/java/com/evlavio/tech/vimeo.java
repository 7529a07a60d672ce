/*
 * Turns a video page link, typed, pasted from the clipboard or received in a "sharedurl" extra,
 * into a player.vimeo.com embed URL, downloads that page on an AsyncTask and extracts a thumbnail,
 * a description and mp4 links for newDownloadDialog. Each trigger shows prgDialog and calls
 * asynReadyToRun; either its invalid-link branch or showDownloadDialog dismisses the dialog again.
 * onPostExecute writes the shared fields videolist, imagelist and desc, then shows the dialog at
 * once if the activity is started, or sets dialogPending so onResume shows it later. onCreate also
 * places a banner and advances MainActivity's interstitial counter according to R.string.ads.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;
import app.media.UrlUtils;

import android.app.ProgressDialog;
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
import com.google.android.gms.ads.InterstitialAd;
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
import org.json.JSONObject;

public class vimeo extends AppCompatActivity {

    TextView example;
    Button paste;
    Button btnshow;
    /**
     * Raw body of the last downloaded page, written by onPostExecute before any pattern is matched
     * against it.
     */
    String html = "";
    String desc = "";
    String url = "";
    ProgressDialog prgDialog;
    EditText textField;
    /**
     * videolist and imagelist are cleared at the start of each request, appended to by
     * onPostExecute, and replaced by filtered copies in showDownloadDialog.
     */
    ArrayList<String> videolist = new ArrayList<>();
    ArrayList<String> imagelist = new ArrayList<>();
    ArrayList<String> m3u8list = new ArrayList<>();
    public static ArrayList<Long> downloadid = new ArrayList<>();
    /**
     * Shared by the paste and show buttons, so a tap on either within 2000 ms of the last accepted
     * tap on either is ignored; the editor action and the shared-link path do not consult it.
     */
    private long mLastClickTime = 0;
    static int counter = 10;
    static InterstitialAd mInterstitialAd;
    boolean active = false;
    /**
     * Set when results arrive while the activity is stopped; onResume clears it and shows the
     * dialog, so those results are not dropped.
     */
    boolean dialogPending = false;

    /**
     * Validates the text field and starts the page request. It re-reads url from textField, so any
     * url value a caller set beforehand is replaced by the raw field text.
     */
    void asynReadyToRun() {

        videolist.clear();
        imagelist.clear();
        desc="";

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        url = textField.getText().toString();

        if (!AndroidUtils.findFirstMatch(url, "(http(s)?:\\/\\/[^\\s\"']+)").isEmpty()) {

            url=AndroidUtils.findFirstMatch(url,"(((?!/).)+)$");

            if (url.contains("?")){
                url=url.split("\\?")[0];
            }

            url="https://player.vimeo.com/video/"+url+"?title=0&byline=0&portrait=0";

            // GET with an empty body; parsing and the dialog happen in onPostExecute on the main
            // thread.
            async initAsync = new async();
            initAsync.execute(url, "get","");
        }
        else {
            // Every caller shows prgDialog before calling this method, so this exit must dismiss
            // it. The request path dismisses it in showDownloadDialog.
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), "Please Check Url. if correct!", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Filters the three lists, dismisses the progress dialog, and opens newDownloadDialog when any
     * list still has an entry, otherwise shows a no-result toast. Each list field is replaced by a
     * new filtered list rather than edited in place.
     */
    void showDownloadDialog() {

        // removeAll drops every null and every empty entry, not just the first of each.
        imagelist.removeAll(Arrays.asList(null, ""));
        videolist.removeAll(Arrays.asList(null, ""));
        m3u8list.removeAll(Arrays.asList(null, ""));

        ArrayList<String> imagetemplist = new ArrayList<>();
        if (imagelist.size() > 0) {

            for (int x = 0; x < imagelist.size(); x++) {
                if (imagelist.get(x).toLowerCase().startsWith("http")) {
                    imagetemplist.add(AndroidUtils.unescapeHtml(imagelist.get(x)));
                }
            }

        }

        imagelist = imagetemplist;

        ArrayList<String> videotemplist = new ArrayList<>();
        for (int x = 0; x < videolist.size(); x++) {

            if (videolist.get(x).toLowerCase().startsWith("http")) {
                videotemplist.add(videolist.get(x));
            }
        }

        videolist = videotemplist;

        ArrayList<String> m3u8templist = new ArrayList<>();
        for (int x = 0; x < m3u8list.size(); x++) {

            if (m3u8list.get(x).toLowerCase().startsWith("http")) {
                m3u8templist.add(m3u8list.get(x));
            }
        }

        m3u8list = m3u8templist;


        // Dismissed before the result check so both the dialog path and the no-result path leave
        // no spinner behind.
        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }

        if (videolist.size() > 0 || imagelist.size() > 0 || m3u8list.size() > 0) {


            FragmentManager fm = getSupportFragmentManager();

            newDownloadDialog dialog = new newDownloadDialog();

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("imagelist",imagelist);
            bundle.putStringArrayList("videolist",videolist);
            bundle.putStringArrayList("m3u8list",m3u8list);
            // A 350-character description is cut to its first 200 characters before going into the
            // bundle.
            if (desc.length()>200){
                 desc = desc.substring(0, 200);
            }
            bundle.putString("desc",desc);
            dialog.setArguments(bundle);



            // If show throws, an empty transaction is committed with state loss allowed and show
            // is tried once more; a second failure ends in a toast instead of an exception.
            try {
                dialog.show(fm, "fragment_info");
            }catch (Exception diaException){

                try{
                    fm.beginTransaction().commitAllowingStateLoss();
                    dialog.show(fm, "fragment_info");
                }catch (Exception diaExceptionCrash){
                    Toast.makeText(vimeo.this,"something going wrong. please try again!",Toast.LENGTH_LONG).show();
                }

            }

        } else {
            Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();
        }

    }





    /**
     * Sets up the action bar, banner, example text and input listeners, counts this opening toward
     * an interstitial, and finally starts a request for any shared link.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vimeo);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_vimeo));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.vim)));
        }

        // With ads "1", one of two banner layouts is picked at random. Branch 1 uses a 280x150
        // AdSize only when admobNative is "on" and the screen width in dp minus 70 is at least
        // 280: a width of 360 dp gives 290 and the large size, 320 dp gives 250 and the standard
        // banner. Any exception falls back to the standard banner.
        if (vimeo.this.getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try{
                int rand = new Random().nextInt(2);
                switch (rand) {
                    case 0: AdLoader.loadBanner(vimeo.this, (LinearLayout) findViewById(R.id.unitads));
                        break;
                    case 1:

                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int width = displayMetrics.widthPixels;

                        if (vimeo.this.getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            if ((AndroidUtils.pxToDp(width, vimeo.this) - 70) >= 280) {
                                AdLoader.loadBanner(vimeo.this, (LinearLayout) findViewById(R.id.unitads), new AdSize(280, 150));
                            } else {
                                AdLoader.loadBanner(vimeo.this, (LinearLayout) findViewById(R.id.unitads));
                            }
                        } else {
                            AdLoader.loadBanner(vimeo.this, (LinearLayout) findViewById(R.id.unitads));
                        }
                        break;

                }
            }catch (Exception e){
                try{
                    AdLoader.loadBanner(vimeo.this, (LinearLayout) findViewById(R.id.unitads));
                }catch (Exception c){c.getStackTrace();}
            }
        }
        else if (vimeo.this.getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            // Ads "2" and "3" add a StartApp or Facebook banner to the same container; failures
            // are swallowed so onCreate continues.
            try {
                StartAppSDK.init(vimeo.this, StartAppIds.appId, true);
                LinearLayout adsbox = (LinearLayout) findViewById(R.id.unitads);
                Banner startAppBanner = new Banner(vimeo.this);
                adsbox.addView(startAppBanner);
            }catch (Exception e){e.getStackTrace();}
        }
        else if (vimeo.this.getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout adsbox = (LinearLayout) findViewById(R.id.unitads);
                AdView adView = new AdView(vimeo.this, FacebookAdIds.bannerId, com.facebook.ads.AdSize.BANNER_320_50);
                adsbox.addView(adView);
                adView.loadAd();
            }catch (Exception e){e.getStackTrace();}
        }

        example = (TextView) findViewById(R.id.example);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://vimeo.com/xxxxx", Html.FROM_HTML_MODE_LEGACY));
        } else {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://vimeo.com/xxxxx"));
        }

        textField = (EditText) findViewById(R.id.webobo);
        paste=(Button)findViewById(R.id.btndl);
        btnshow = (Button)findViewById(R.id.btnshow);

        // One dialog is reused by every request; each trigger sets its message and shows it before
        // calling asynReadyToRun.
        prgDialog = new ProgressDialog(this);
        // Not cancelable. Only the no-URL path or showDownloadDialog dismisses it.
        prgDialog.setCancelable(false);


        // Any editor action with non-empty text starts a request; returning false lets the default
        // action handling run too.
        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                if (!v.getText().toString().isEmpty()) {
                    url = v.getText().toString();
                    url=UrlUtils.extractUrl(url);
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
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // The clipboard text is reduced by UrlUtils.extractUrl before going into the
                // field, and it is the field text that asynReadyToRun validates.
                textField.setText(UrlUtils.extractUrl(AndroidUtils.getClipboardText(vimeo.this)));

                url = textField.getText().toString();

                prgDialog.setMessage("Loading...");
                prgDialog.show();
                asynReadyToRun();

            }
        });


        btnshow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                url = textField.getText().toString();
                url=UrlUtils.extractUrl(url);
                prgDialog.setMessage("Loading...");
                prgDialog.show();
                asynReadyToRun();
            }
        });


        // Interstitial pacing uses MainActivity's static counter: it grows by one per opening
        // until it equals adsInterDisplay; then a loaded ad is shown and the counter reset to 0,
        // while an unloaded one is requested and the counter left at the threshold so the next
        // opening tries again. With adsInterDisplay 3 and counter 2, this opening makes it 3 and
        // the next one shows the ad.
        if (vimeo.this.getResources().getString(R.string.ads).toLowerCase().equals("1")) {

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

        }
        else if (vimeo.this.getResources().getString(R.string.ads).toLowerCase().equals("2")) {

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
        }
        else if (vimeo.this.getResources().getString(R.string.ads).toLowerCase().equals("3")) {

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

        // Removing the extra after use matters because onResume runs right after onCreate with the
        // same check; without the removal the shared link would be requested twice.
        if (this.getIntent().hasExtra("sharedurl")) {
            textField.setText(UrlUtils.extractUrl(this.getIntent().getStringExtra("sharedurl")));
            url = textField.getText().toString();
            prgDialog.setMessage("Loading...");
            prgDialog.show();
            asynReadyToRun();
            this.getIntent().removeExtra("sharedurl");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu, this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vimeo_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.go:
                AndroidUtils.launchOrInstallApp("com.vimeo.android.videoapp",getApplicationContext());
                return true;
            case android.R.id.home:
                // Hides the soft keyboard, if a view has focus, before closing.
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles a "sharedurl" extra the same way onCreate does, then shows results that arrived
     * while stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        try{
            if (this.getIntent().hasExtra("sharedurl")) {

                textField.setText(UrlUtils.extractUrl(this.getIntent().getStringExtra("sharedurl")));
                url = textField.getText().toString();
                prgDialog.setMessage("Loading...");
                prgDialog.show();
                asynReadyToRun();
                this.getIntent().removeExtra("sharedurl");
            }
        }catch (Exception e){e.getStackTrace();}

        // Non-short-circuit &, so both flags are read; active is already true here because onStart
        // precedes onResume. dialogPending is cleared before the call so the dialog is shown once.
        if (active & dialogPending){
            dialogPending = false;
            showDownloadDialog();
        }
    }

    @Override
    protected void onStart() {
        // active is true only between onStart and onStop, for this instance alone.
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    /**
     * Background request: param[0] is the URL, param[1] the method name in any case, param[2] the
     * POST body. Returns the body text, or an empty string when reading fails.
     */
    class async extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... param) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            String line = "";
            StringBuilder buffer = new StringBuilder("");
            try {

                URL url = new URL(param[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // setRequestMethod accepts only upper-case method names, so "get" is upper-cased
                // to "GET".
                connection.setRequestMethod(param[1].toUpperCase());
                // A timeout surfaces as an IOException, so a slow server ends with an empty result
                // either way.
                connection.setReadTimeout(5500);
                connection.setConnectTimeout(5500);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                // The static setter changes the default for every HttpURLConnection created
                // afterwards in the process, not only this one.
                HttpURLConnection.setFollowRedirects(true);
                boolean redirect = false;
                int status = connection.getResponseCode();
                // One further 301, 302 or 303 hop is followed here by opening the Location URL,
                // with the same 5500 ms timeouts.
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }
                if (redirect) {
                    String newUrl = connection.getHeaderField("Location");
                    connection = (HttpURLConnection) new URL(newUrl).openConnection();
                    connection.setRequestMethod(param[1].toUpperCase());
                    connection.setReadTimeout(5500);
                    connection.setConnectTimeout(5500);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }


                // param[1] is compared in lower case, so "POST" and "post" both take this branch;
                // POST joins response lines with no separator while GET keeps each line break.
                if (param[1].toLowerCase().equals("post")) {

                    try {
                        connection.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.writeBytes(param[2]);
                        wr.flush();
                        wr.close();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        while ((line = reader.readLine()) != null) {
                            buffer.append(line);
                        }

                        reader.close();

                    } catch (Exception c) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    // An error status makes getInputStream throw, so the caller receives an empty
                    // string rather than an error page.
                    try {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));

                        while ((line = reader.readLine()) != null) {
                            buffer.append(line).append("\n");
                        }
                        reader.close();
                    } catch (Exception c) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // An IOException before reading, such as a failed connect, leaves the buffer empty, so
            // the result is also empty in that case.
            return buffer.toString();
        }

        /**
         * Runs on the main thread: records the page, takes the og:image and og:description values,
         * tries the embedded player config, falls back to an mp4 scan, then shows or defers the
         * dialog.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            html = result;

            imagelist.add(AndroidUtils.findFirstMatch(html, "property=\"og:image\" content=\"([^\"]+)\""));

            desc =AndroidUtils.findFirstMatch(html, "property=\"og:description\" content=\"([^\"]+)\"");

            // Captures the object literal assigned after "function(e,a){var t=", stopping before
            // the first ";if"; it is HTML-unescaped and parsed, and each request.files.progressive
            // entry contributes its "url". A missing key or invalid JSON throws and is absorbed by
            // the catch below.
            String html2json = AndroidUtils.findFirstMatch(html, "function\\(e,a\\)\\{var t=(((?!;if).)+)");

            try{

            JSONObject config = new JSONObject(AndroidUtils.unescapeHtml(html2json));
            int videoslength = config.getJSONObject("request").getJSONObject("files").getJSONArray("progressive").length();
            JSONArray videos = config.getJSONObject("request").getJSONObject("files").getJSONArray("progressive");

            if (videoslength > 0) {
                for (int k = 0; k < videos.length(); k++) {
                    videolist.add(videos.getJSONObject(k).getString("url"));
                }
            }

            }
            catch (Exception e){
                // no usable player config; the page is scanned for mp4 links below
            }

            if (videolist.size()==0){

                videolist=AndroidUtils.findAllMatches(AndroidUtils.unescapeHtml(html),"\"(http([^\\s\"]+)?\\.mp4([^\\s\"]+)?)\"");

                for (int i=0;i<videolist.size();i++){
                    videolist.set(i,videolist.get(i).replace("\\",""));
                }

            }


            // When stopped, the results stay in the fields until onResume; the static counter only
            // advances while it differs from 10.
            if (active) {
                if (counter != 10) {
                    counter = counter + 1;
                }
                showDownloadDialog();
            } else {
                dialogPending = true;
            }


        }

    }

}
