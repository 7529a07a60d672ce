/*
 * Looks up the media of a tweet from a pasted, typed or shared address and offers the found
 * images, MP4 files and HLS playlist entries for download in a dialog. twitterapi() resets the
 * shared lists and fields, cleans the address and starts TwitterApiTask. When that yields no
 * video, a chain of AsyncTasks takes over: TweetPageTask, then VideoPageTask, SavedeoTask,
 * VmapTask and M3u8Task as the fetched pages call for, each later stage storing its response in
 * html before parsing it. The branches that finish end in showDownloadDialog() while the activity
 * is started, or set dialogPending so onResume shows the dialog later. The activity also places a
 * banner ad and steps MainActivity's interstitial counter when it is created.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class tweetapi extends AppCompatActivity {
    /**
     * Body of the most recent HTTP response; each stage's onPostExecute overwrites it before
     * matching its patterns, so it only holds the page of the stage currently being parsed.
     */
    private String html = "";
    /**
     * Caption for the dialog, taken from og:description, the Vine page or the API result;
     * showDownloadDialog cuts it to 200 characters.
     */
    private String desc = "";
    /**
     * Preview or thumbnail address; showDownloadDialog adds it to imagelist when it is not there
     * yet, and an empty value is dropped again by the blank filter there.
     */
    private String imageUrl = "";
    /**
     * Address being looked up; twitterapi() narrows it to the first http(s) link after the host
     * rewrite, and TwitterApiTask, TweetPageTask and the third-party address builder read it.
     */
    private String url = "";
    /**
     * Address for the next stage of the chain, such as the video page, a Vine embed page or the
     * third-party page; VideoPageTask checks it for vine.co to pick the Vine parser.
     */
    private String url2 = "";
    /**
     * True between onStart and onStop; while false, finished lookups set dialogPending instead of
     * showing a fragment.
     */
    boolean active = false;
    /**
     * Set when a lookup ends while the activity is stopped; onResume clears it and shows the
     * dialog once.
     */
    boolean dialogPending = false;
    /**
     * vmap address read from the video page's data-config; SavedeoTask falls back to VmapTask only
     * when it is non-empty, and twitterapi() clears it.
     */
    String vmap_url = "";
    /**
     * Result lists handed to the dialog; several stages and showDownloadDialog assign new list
     * objects to these fields rather than clearing them, so code must read the fields each time
     * instead of keeping a reference.
     */
    ArrayList<String> videolist = new ArrayList<>();
    ArrayList<String> imagelist = new ArrayList<>();
    ArrayList<String> m3u8list = new ArrayList<>();
    /**
     * Media objects returned by TwitterAPI for the tweet id; only read inside TwitterApiTask to
     * fill the lists and caption.
     */
    ArrayList<MediaObjects> tweetMedia = new ArrayList<>();
    /**
     * Scratch holder for a single found address, reused by vine() and VmapTask.
     */
    String foundUrl = "";
    /**
     * m3u8video holds a non-MP4 video_url from data-config, the playlist SavedeoTask reads when
     * neither an MP4 nor a vmap address turns up; twitterapi() resets it to null.
     */
    String m3u8video, m3u8host; // m3u8host: the address of the playlist being read, for its relative entries
    EditText textField;
    Button paste, btnshow;
    /**
     * Shown when a lookup starts and dismissed in showDownloadDialog or on an invalid address; not
     * cancelable, so the user waits for the chain to end.
     */
    ProgressDialog prgDialog;
    TextView example;
    /**
     * Static, so it is shared by every instance of this activity; each finishing branch raises it
     * by one unless it already equals 5.
     */
    static int counter = 5;
    /**
     * Cuts each entry at the first "jpg:" and puts "jpg" back, so a size-suffixed name such as
     * a.jpg:large becomes a.jpg; entries without that marker stay as they are. The list passed in
     * is changed in place and also returned.
     */
    private ArrayList<String> re_correctImages(ArrayList<String> images) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).contains("jpg:")) {
                String[] parts = images.get(i).split("jpg:");
                String base = parts[0];
                images.set(i, base + "jpg");
            }
        }
        return images;
    }

    /**
     * Filters the collected lists and opens newDownloadDialog with them, or shows a toast when
     * nothing usable is left. It touches the fragment manager, so callers run it on the UI thread
     * and check active first.
     */
    void showDownloadDialog() {
        // Merges the preview image in; when imageUrl is empty it is added here and removed again
        // by the blank filter just below.
        if (!imagelist.contains(imageUrl)) {
            imagelist.add(imageUrl);
        }
        // Blank and null entries go first, because the http prefix check below calls toLowerCase
        // on every entry and would throw on null.
        imagelist.removeAll(Arrays.asList("", null));
        videolist.removeAll(Arrays.asList("", null));
        m3u8list.removeAll(Arrays.asList("", null));

        // Keeps only entries that start with http in any letter case; image entries are also
        // HTML-unescaped, so an &amp; copied from a page attribute becomes &. Each list field is
        // then replaced by its filtered copy.
        ArrayList<String> imgs = new ArrayList<>();
        if (imagelist.size() > 0) {
            for (int i = 0; i < imagelist.size(); i++) {
                if (imagelist.get(i).toLowerCase().startsWith("http")) {
                    imgs.add(AndroidUtils.unescapeHtml(imagelist.get(i)));
                }
            }
        }
        imagelist = imgs;
        ArrayList<String> vids = new ArrayList<>();
        for (int i = 0; i < videolist.size(); i++) {
            if (videolist.get(i).toLowerCase().startsWith("http")) {
                vids.add(videolist.get(i));
            }
        }
        videolist = vids;
        ArrayList<String> m3u8s = new ArrayList<>();
        for (int i = 0; i < m3u8list.size(); i++) {
            if (m3u8list.get(i).toLowerCase().startsWith("http")) {
                m3u8s.add(m3u8list.get(i));
            }
        }
        m3u8list = m3u8s;
        // Dismissed before the emptiness check so the spinner goes away whether or not a dialog
        // follows.
        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();
        }
        // One non-empty list is enough to open the dialog; all three lists are passed, even empty
        // ones.
        if (videolist.size() > 0 || imagelist.size() > 0 || m3u8list.size() > 0) {
            FragmentManager manager = getSupportFragmentManager();
            newDownloadDialog saveDialog = new newDownloadDialog();
            Bundle bundle = new Bundle();
            // Image names lose their jpg size suffix here, after the http filter has already run.
            bundle.putStringArrayList("imagelist", re_correctImages(imagelist));
            bundle.putStringArrayList("videolist", videolist);
            bundle.putStringArrayList("m3u8list", m3u8list);
            // The caption is capped at 200 characters; the field itself is shortened, not just the
            // copy in the bundle.
            if (desc.length() > 200) {
                desc = desc.substring(0, 200);
            }
            bundle.putString("desc", desc);
            saveDialog.setArguments(bundle);
            // show() can throw once the activity's state has been saved; the retry commits an
            // empty transaction with state loss allowed and shows the dialog one more time, and a
            // second failure only shows a toast.
            try {
                saveDialog.show(manager, "fragment_info");
            } catch (Exception ex) {
                try {
                    manager.beginTransaction().commitAllowingStateLoss();
                    saveDialog.show(manager, "fragment_info");
                } catch (Exception ex2) {
                    Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Reached when every list is empty after filtering, including when each stage of the
            // chain found nothing.
            Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tweetapi);
        // The action bar may be absent depending on the theme, so it is checked before the title,
        // up button and colour are set.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_tweetapi));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.tweet)));
        }
        // The ads resource string selects the network: 1 for AdLoader banners, 2 for StartApp and
        // 3 for the Facebook banner; any other value loads no banner. The same value picks the
        // interstitial type at the end of onCreate.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {
                Random r = new Random();
                // Draws 0 or 1 with equal chance: 0 loads the default banner, 1 may load the
                // larger 280x150 unit when admobNative is on.
                int rand = r.nextInt(2);
                switch (rand) {
                    case 0:
                        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        break;
                    case 1:
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int wid = displayMetrics.widthPixels;
                        if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            // AdLoader gets the 280x150 size only when AndroidUtils.pxToDp of the
                            // screen width, minus 70, is at least 280: a result of 411 gives 341
                            // and the large unit, a result of 320 gives 250 and the default
                            // banner.
                            float pixelsToDp = AndroidUtils.pxToDp(wid, this) - 70;
                            if (pixelsToDp >= 280) {
                                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads), new AdSize(280, 150));
                            } else {
                                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                            }
                        } else {
                            AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        }
                        break;
                }
            } catch (Exception ex) {
                // Any failure while choosing or loading falls back to one plain banner; a failure
                // of that is ignored.
                try {
                    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                } catch (Exception exception) {
                    exception.getStackTrace();
                }
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                // The StartApp SDK is initialised here, right before its Banner view is created
                // and added to the ad slot.
                StartAppSDK.init(this, StartAppIds.appId, true);
                LinearLayout layout = (LinearLayout) findViewById(R.id.unitads);
                layout.addView(new Banner(this));
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout layout1 = (LinearLayout) findViewById(R.id.unitads);
                // The Facebook banner is added to the layout first and then asked to load its ad.
                AdView adView1 = new AdView(this, FacebookAdIds.bannerId, com.facebook.ads.AdSize.BANNER_320_50);
                layout1.addView(adView1);
                adView1.loadAd();
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        }
        example = (TextView) findViewById(R.id.example);
        // The flagged fromHtml overload exists from Android N, so older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://twitter.com/XXX/status/XXXXXXX", Html.FROM_HTML_MODE_LEGACY));
        } else {
            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://twitter.com/XXX/status/XXXXXXX"));
        }
        textField = (EditText) findViewById(R.id.webeditor);
        paste = (Button) findViewById(R.id.paste);
        btnshow = (Button) findViewById(R.id.btnshow);
        // Created once and reused by every lookup; setCancelable(false) keeps a back press from
        // closing it.
        prgDialog = new ProgressDialog(this);
        prgDialog.setCancelable(false);
        try {
            // A shared address arrives as the sharedurl extra; the extra is removed after use so
            // the onResume that follows onCreate does not start a second lookup for it.
            if (getIntent().hasExtra("sharedurl")) {
                String input_url = getIntent().getStringExtra("sharedurl");
                // The field shows the extracted link and url is read back from it, so both hold
                // the same text.
                textField.setText(UrlUtils.extractUrl(input_url));
                url = textField.getText().toString();
                prgDialog.setMessage("Loading...");
                prgDialog.show();
                twitterapi();
                getIntent().removeExtra("sharedurl");
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The keyboard action starts a lookup for a non-empty field; returning false leaves the
        // action unconsumed so default handling still applies.
        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (!textView.getText().toString().isEmpty()) {
                    url = UrlUtils.extractUrl(textView.getText().toString());
                    prgDialog.setMessage("Loading...");
                    prgDialog.show();
                    twitterapi();
                }
                return false;
            }
        });
        // Paste reads the clipboard through AndroidUtils, puts the extracted link in the field and
        // starts a lookup with it.
        paste.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mLastClickTime is shared with btnshow, so a tap on either button within 2000 ms
                // of the last accepted tap on either one is ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 2000) {
                    // mis-clicking prevention, using threshold of 2000 ms
                    mLastClickTime = SystemClock.elapsedRealtime();
                    textField.setText(UrlUtils.extractUrl(AndroidUtils.getClipboardText(tweetapi.this)));
                    url = textField.getText().toString();
                    prgDialog.setMessage("Loading...");
                    prgDialog.show();
                    twitterapi();
                }
            }
        });
        btnshow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 2000) {
                    // mis-clicking prevention, using threshold of 2000 ms
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // Unlike paste, this reads the typed text and leaves the field as typed
                    // instead of replacing it with the extracted link.
                    url = UrlUtils.extractUrl(textField.getText().toString());
                    prgDialog.setMessage("Loading...");
                    prgDialog.show();
                    twitterapi();
                }
            }
        });
        // An interstitial shows only when MainActivity.counter equals adsInterDisplay and the ad
        // is ready, and the counter then returns to 0. At the limit without a ready ad a new load
        // is requested and the counter stays, so the next opening of this screen tries again;
        // below the limit each opening adds one.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            // Interstitial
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
            // StartApp Interstitial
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
            // Facebook Interstitial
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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.twitter_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;
        // Up hides the soft keyboard before finishing; the go item hands com.twitter.android to
        // AndroidUtils.launchOrInstallApp; any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();
                result = true;
                break;
            case R.id.go:
                AndroidUtils.launchOrInstallApp("com.twitter.android", getApplicationContext());
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same shared-link handling as in onCreate; since onCreate removes the extra it used, this
        // only acts when the intent still carries one.
        try {
            if (getIntent().hasExtra("sharedurl")) {
                String input_url = getIntent().getStringExtra("sharedurl");
                textField.setText(UrlUtils.extractUrl(input_url));
                url = textField.getText().toString();
                prgDialog.setMessage("Loading...");
                prgDialog.show();
                twitterapi();
                getIntent().removeExtra("sharedurl");
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // active is already true here because onStart runs before onResume; the flag is cleared
        // before showing so the dialog appears once.
        if (active && dialogPending) {
            dialogPending = false;
            showDownloadDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // From here on, finished lookups open the dialog directly instead of leaving it pending.
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After this, finished lookups only set dialogPending, so no fragment is shown while the
        // activity is stopped.
        active = false;
    }

    /**
     * Fallback stage started when the API yields no video: fetches the tweet page at url with a
     * GET and an empty body.
     */
    void readyToAsync() {
        new TweetPageTask().execute(url, "get", "");
    }

    /**
     * Time of the last accepted button tap in elapsedRealtime milliseconds; starting at 0 lets the
     * first tap through once the device has been up more than 2000 ms.
     */
    private long mLastClickTime = 0;

    /**
     * Entry point of a lookup: clears the results left from the last one, hides the keyboard,
     * checks url and starts TwitterApiTask. Callers show prgDialog first, and this method
     * dismisses it only on the invalid-address path.
     */
    public void twitterapi() {
        imageUrl = "";
        desc = "";
        imagelist.clear();
        videolist.clear();
        m3u8list.clear();
        vmap_url = "";
        // With m3u8video null, new URL(m3u8video) in SavedeoTask throws MalformedURLException,
        // which routes that branch straight to the dialog step.
        m3u8video = null;
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Matches http or https plus :// and everything up to the first whitespace or quote, so
        // from pasted text such as see <link> now only the link itself is kept.
        String pattern = "(http(s)?:\\/\\/[^\\s\"']+)";
        // Input without such a link gets a toast and the spinner is closed; no task is started.
        if (AndroidUtils.findFirstMatch(url, pattern).isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please Check your URL if Correct ?.", Toast.LENGTH_LONG).show();
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
        } else {
            try {
                // Mobile hosts are rewritten to the plain twitter.com host before the link is cut
                // out of the surrounding text.
                if (url.contains("mobile.twitter.com") || url.contains("m.twitter.com")) {
                    url = url.replace("mobile.twitter.com", "twitter.com").replace("m.twitter.com", "twitter.com");
                }
                url = AndroidUtils.findFirstMatch(url, pattern);
                // Runs on a worker thread; its onPostExecute either shows the API result or falls
                // back to readyToAsync.
                new TwitterApiTask().execute();
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        }
    }

    /**
     * Reads a Vine page held in html: the thumbnail and video addresses are matched as raw JSON
     * string contents and wrapped into a small JSON object, so parsing it turns escapes such as \/
     * back into /. A match that is not valid JSON text makes the parse throw and adds nothing, but
     * the dialog step below still runs.
     */
    public void vine() {
        String pattern = "\"thumbnailUrl\":\"([^\"]+)\"";
        String pattern2 = "\"videoUrl\":\"([^\"]+)\"";
        String pattern3 = "\"description\":\"([^\"]+)\"";
        String jsontxt = "{\"thumbnailUrl\":\"" + AndroidUtils.findFirstMatch(html, pattern) + "\"" + "," + "\"videoUrl\":\"" + AndroidUtils.findFirstMatch(html, pattern2) + "\"}";
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsontxt);
            foundUrl = jsonObject.getString("videoUrl");
            // An empty video address, from a page without a videoUrl match, adds nothing to
            // videolist.
            if (!foundUrl.isEmpty()) {
                videolist.add(foundUrl);
                foundUrl = "";
            }
            imageUrl = jsonObject.getString("thumbnailUrl");
            // The description is taken straight from the page, without the JSON unescaping the two
            // addresses get.
            desc = AndroidUtils.findFirstMatch(html, pattern3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same ending as every other finishing branch: show now when started, otherwise leave the
        // dialog pending for onResume.
        if (active) {
            if (counter != 5) {
                counter++;
            }
            showDownloadDialog();
        } else {
            dialogPending = true;
        }
    }

    /**
     * Fetches a vmap document and takes its first https line as the address of an HLS playlist for
     * M3u8Task.
     */
    private class VmapTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Lifts StrictMode limits for the worker thread this runs on, before any network call
            // is made.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            HttpURLConnection c = null;
            BufferedReader br = null;
            String line;
            StringBuilder response = new StringBuilder("");
            try {
                // params are address, method and body; the method is uppercased for the request
                // and compared in lower case below.
                URL u = new URL(params[0]);
                c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod(params[1].toUpperCase());
                // Both timeouts are 5500 ms; a timeout raises an exception and the stage ends with
                // an empty string.
                c.setReadTimeout(5500);
                c.setConnectTimeout(5500);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                c.setUseCaches(false);
                c.setInstanceFollowRedirects(true);
                // setFollowRedirects is static and applies to every HttpURLConnection created in
                // the process afterwards.
                HttpURLConnection.setFollowRedirects(true);
                // HttpURLConnection does not follow redirects that switch between http and https,
                // so a 301, 302 or 303 is followed here by hand, once, using the Location header.
                int i = c.getResponseCode();
                boolean redirect = false;
                if (i != HttpURLConnection.HTTP_OK) {
                    if (i == HttpURLConnection.HTTP_MOVED_TEMP
                            || i == HttpURLConnection.HTTP_MOVED_PERM
                            || i == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }
                if (redirect) {
                    // get redirect url from "location" header field
                    String newUrl = c.getHeaderField("Location");
                    u = new URL(newUrl);
                    c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod(params[1].toUpperCase());
                    c.setConnectTimeout(5500);
                    c.setReadTimeout(5500);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    c.setUseCaches(false);
                    c.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                // In post mode params[2] is written as the body and response lines are joined with
                // no separator; in get mode each line keeps a trailing \n, which the https line
                // pattern in onPostExecute depends on.
                if (params[1].toLowerCase().equals("post")) {
                    //send request
                    DataOutputStream wr = null;
                    try {
                        c.setDoOutput(true);
                        wr = new DataOutputStream(c.getOutputStream());
                        wr.writeBytes(params[2]);
                        wr.flush();
                        wr.close();
                        br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            response.append(line);
                        }
                        br.close();
                    } catch (Exception e) {
                        // A failure while sending or reading returns an empty string; finally
                        // disconnects in either case.
                        return "";
                    } finally {
                        c.disconnect();
                    }
                } else {
                    try {
                        br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            response.append(line).append("\n");
                        }
                        br.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        c.disconnect();
                    }
                }
            } catch (IOException e) {
                // An IOException before reading, such as a bad address or a failed connect, is
                // only printed and the empty buffer is returned.
                e.printStackTrace();
            }
            return response.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            html = result;
            // Captures from the first https to the end of that line, newline included.
            foundUrl = AndroidUtils.findFirstMatch(html, "(https.+?\\n)");
            if (!foundUrl.isEmpty()) {
                // The trimmed address is kept as the base against which relative playlist entries
                // resolve.
                m3u8host = foundUrl.trim();
                new M3u8Task().execute(foundUrl, "get", "");
            } else if (active) {
                if (counter != 5) {
                    counter++;
                }
                showDownloadDialog();
            } else {
                dialogPending = true;
            }
        }
    }

    /**
     * Fetches an HLS playlist and adds its entries to m3u8list, resolving relative entries against
     * m3u8host, then ends the chain.
     */
    private class M3u8Task extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            HttpURLConnection c = null;
            BufferedReader br = null;
            String line;
            StringBuilder response = new StringBuilder("");
            try {
                // Same fetch routine as VmapTask's: one manual redirect hop, 5500 ms timeouts, GET
                // lines ending in \n and an empty string on failure.
                URL u = new URL(params[0]);
                c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod(params[1].toUpperCase());
                c.setReadTimeout(5500);
                c.setConnectTimeout(5500);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                c.setUseCaches(false);
                c.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int i = c.getResponseCode();
                boolean redirect = false;
                if (i != HttpURLConnection.HTTP_OK) {
                    if (i == HttpURLConnection.HTTP_MOVED_TEMP
                            || i == HttpURLConnection.HTTP_MOVED_PERM
                            || i == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }
                if (redirect) {
                    // get redirect url from "location" header field
                    String newUrl = c.getHeaderField("Location");
                    u = new URL(newUrl);
                    c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod(params[1].toUpperCase());
                    c.setConnectTimeout(5500);
                    c.setReadTimeout(5500);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    c.setUseCaches(false);
                    c.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                if (params[1].toLowerCase().equals("post")) {
                    //send request
                    DataOutputStream wr = null;
                    try {
                        c.setDoOutput(true);
                        wr = new DataOutputStream(c.getOutputStream());
                        wr.writeBytes(params[2]);
                        wr.flush();
                        wr.close();
                        br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            response.append(line);
                        }
                        br.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        c.disconnect();
                    }
                } else {
                    try {
                        br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            response.append(line).append("\n");
                        }
                        br.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        c.disconnect();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            html = result;
            // UrlUtils.parsePlaylist supplies the entries; those starting with http are kept as
            // they are.
            ArrayList<String> playlist = UrlUtils.parsePlaylist(html);
            for (String entry : playlist) {
                if (entry.startsWith("http")) {
                    m3u8list.add(entry);
                } else {
                    try {
                        // A relative entry resolves against m3u8host by standard URL rules: with a
                        // base path /p/master.m3u8, entry 720/i.m3u8 becomes /p/720/i.m3u8 on the
                        // same host and /x/i.m3u8 replaces the whole path. When m3u8host is not a
                        // valid address the entry is skipped.
                        m3u8list.add(new URL(new URL(m3u8host), entry).toString());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The dialog step runs even when the playlist was empty or unreadable, so earlier
            // findings are still offered.
            if (active) {
                if (counter != 5) {
                    counter++;
                }
                showDownloadDialog();
            } else {
                dialogPending = true;
            }
        }
    }

    /**
     * Fetches a third-party page built by ThirdPartSupportTwitter.savedeo for the tweet and
     * collects every quoted .mp4 address from it; with none found it moves on to the vmap or
     * playlist stage.
     */
    private class SavedeoTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            HttpURLConnection c = null;
            BufferedReader br = null;
            String line;
            StringBuilder response = new StringBuilder("");
            // Addresses on savedeo.com are read with Jsoup under a 10 second timeout and its
            // reserialised HTML is used; any other address goes through the HttpURLConnection
            // routine below.
            if (params[0].contains("savedeo.com")) {
                try {
                    Document doc = null;
                    Connection con = Jsoup.connect(params[0]).timeout(10 * 1000);
                    doc = con.get();
                    response.append(doc.html());
                } catch (IOException e) {
                    // A Jsoup failure returns an empty string, which matches no MP4 and so leads
                    // to the fallbacks.
                    return "";
                }
            } else {
                try {
                    // Same HttpURLConnection routine as in VmapTask for addresses not on
                    // savedeo.com.
                    URL u = new URL(params[0]);
                    c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod(params[1].toUpperCase());
                    c.setReadTimeout(5500);
                    c.setConnectTimeout(5500);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    c.setUseCaches(false);
                    c.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                    int i = c.getResponseCode();
                    boolean redirect = false;
                    if (i != HttpURLConnection.HTTP_OK) {
                        if (i == HttpURLConnection.HTTP_MOVED_TEMP
                                || i == HttpURLConnection.HTTP_MOVED_PERM
                                || i == HttpURLConnection.HTTP_SEE_OTHER)
                            redirect = true;
                    }
                    if (redirect) {
                        // get redirect url from "location" header field
                        String newUrl = c.getHeaderField("Location");
                        u = new URL(newUrl);
                        c = (HttpURLConnection) u.openConnection();
                        c.setRequestMethod(params[1].toUpperCase());
                        c.setConnectTimeout(5500);
                        c.setReadTimeout(5500);
                        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                        c.setUseCaches(false);
                        c.setInstanceFollowRedirects(true);
                        HttpURLConnection.setFollowRedirects(true);
                    }
                    if (params[1].toLowerCase().equals("post")) {
                        //send request
                        DataOutputStream wr = null;
                        try {
                            c.setDoOutput(true);
                            wr = new DataOutputStream(c.getOutputStream());
                            wr.writeBytes(params[2]);
                            wr.flush();
                            wr.close();
                            br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                            while ((line = br.readLine()) != null) {
                                response.append(line);
                            }
                            br.close();
                        } catch (Exception e) {
                            return "";
                        } finally {
                            c.disconnect();
                        }
                    } else {
                        try {
                            br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                            while ((line = br.readLine()) != null) {
                                response.append(line).append("\n");
                            }
                            br.close();
                        } catch (Exception e) {
                            return "";
                        } finally {
                            c.disconnect();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return response.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            html = result;
            // Takes every double-quoted http address ending in .mp4, with an optional query string
            // up to the closing quote, so a quoted …/v.mp4?tag=1 keeps its ?tag=1. videolist is
            // replaced by the matches, not appended to.
            videolist = AndroidUtils.findAllMatches(html, "\"(http.+?\\.mp4(\\?[^\"]+)?)\"");
            if (videolist.size() > 0) {
                if (active) {
                    if (counter != 5) {
                        counter++;
                    }
                    showDownloadDialog();
                } else {
                    dialogPending = true;
                }
            } else {
                // A stored vmap_url is tried before m3u8video.
                if (!vmap_url.isEmpty()) {
                    new VmapTask().execute(vmap_url, "get", "");
                } else {
                    // m3u8video is null unless VideoPageTask stored a non-MP4 video_url; with null
                    // or an invalid address the URL constructor throws MalformedURLException and
                    // the chain ends here with the current lists.
                    try {
                        m3u8host = new URL(m3u8video).toString();
                        new M3u8Task().execute(m3u8video, "get", "");
                    } catch (MalformedURLException e) {
                        if (active) {
                            if (counter != 5) {
                                counter++;
                            }
                            showDownloadDialog();
                        } else {
                            dialogPending = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the page at url2, a video page or a Vine embed page, and chooses the next stage from
     * its data-config attribute.
     */
    private class VideoPageTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            HttpURLConnection c = null;
            BufferedReader br = null;
            String line;
            StringBuilder response = new StringBuilder("");
            try {
                // Same HttpURLConnection routine as in VmapTask.
                URL u = new URL(params[0]);
                c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod(params[1].toUpperCase());
                c.setReadTimeout(5500);
                c.setConnectTimeout(5500);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                c.setUseCaches(false);
                c.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int i = c.getResponseCode();
                boolean redirect = false;
                if (i != HttpURLConnection.HTTP_OK) {
                    if (i == HttpURLConnection.HTTP_MOVED_TEMP
                            || i == HttpURLConnection.HTTP_MOVED_PERM
                            || i == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }
                if (redirect) {
                    // get redirect url from "location" header field
                    String newUrl = c.getHeaderField("Location");
                    u = new URL(newUrl);
                    c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod(params[1].toUpperCase());
                    c.setConnectTimeout(5500);
                    c.setReadTimeout(5500);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    c.setUseCaches(false);
                    c.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                if (params[1].toLowerCase().equals("post")) {
                    //send request
                    DataOutputStream wr = null;
                    try {
                        c.setDoOutput(true);
                        wr = new DataOutputStream(c.getOutputStream());
                        wr.writeBytes(params[2]);
                        wr.flush();
                        wr.close();
                        br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            response.append(line);
                        }
                        br.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        c.disconnect();
                    }
                } else {
                    try {
                        br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            response.append(line).append("\n");
                        }
                        br.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        c.disconnect();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            html = result;
            String pattern;
            // The data-config value is captured up to the next double quote;
            // AndroidUtils.getJsonValue then reads video_url and vmap_url out of it.
            pattern = "data-config=\"(.+?)\"";
            String data = AndroidUtils.findFirstMatch(html, pattern);
            // Any url2 containing vine.co goes to vine(), which reads html as a Vine page instead
            // of using data-config.
            if (url2.contains("vine.co")) {
                vine();
            } else if (!AndroidUtils.getJsonValue(data, "video_url").isEmpty()) {

                // A video_url containing .mp4 is taken as a file and ends the chain; any other
                // video_url is kept in m3u8video and the third-party page is tried first.
                if (AndroidUtils.getJsonValue(data, "video_url").contains(".mp4")) {
                    videolist.add(AndroidUtils.getJsonValue(data, "video_url"));
                    if (active) {
                        if (counter != 5) {
                            counter++;
                        }
                        showDownloadDialog();
                    } else {
                        dialogPending = true;
                    }
                } else {
                    m3u8video = AndroidUtils.getJsonValue(data, "video_url");
                    // url2 now moves on to the third-party page address, built from the original
                    // tweet url rather than the video page.
                    url2 = ThirdPartSupportTwitter.savedeo(url);
                    new SavedeoTask().execute(url2, "get", "");
                }
            } else if (!AndroidUtils.getJsonValue(data, "vmap_url").isEmpty()) {
                try {
                    // The vmap address is kept so SavedeoTask can fall back to VmapTask when the
                    // third-party page has no MP4.
                    url2 = AndroidUtils.getJsonValue(data, "vmap_url");
                    if (!url2.isEmpty()) {
                        vmap_url = url2;
                        url2 = ThirdPartSupportTwitter.savedeo(url);
                        new SavedeoTask().execute(url2, "get", "");
                    } else {
                        if (active) {
                            if (counter != 5) {
                                counter++;
                            }
                            showDownloadDialog();
                        } else {
                            dialogPending = true;
                        }
                    }
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            } else {
                // Neither key present: only the third-party page is left, and with vmap_url empty
                // and m3u8video null the chain ends after it.
                url2 = ThirdPartSupportTwitter.savedeo(url);
                new SavedeoTask().execute(url2, "get", "");
            }
        }
    }

    /**
     * Fetches the tweet page itself and reads its Open Graph tags to choose between the video
     * page, a Vine embed page, or images and GIF-style video taken straight from the page.
     */
    private class TweetPageTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            HttpURLConnection c = null;
            BufferedReader br = null;
            String line;
            StringBuilder response = new StringBuilder("");
            try {
                // Same HttpURLConnection routine as in VmapTask, with url as the address.
                URL u = new URL(params[0]);
                c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod(params[1].toUpperCase());
                c.setReadTimeout(5500);
                c.setConnectTimeout(5500);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                c.setUseCaches(false);
                c.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int i = c.getResponseCode();
                boolean redirect = false;
                if (i != HttpURLConnection.HTTP_OK) {
                    if (i == HttpURLConnection.HTTP_MOVED_TEMP
                            || i == HttpURLConnection.HTTP_MOVED_PERM
                            || i == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }
                if (redirect) {
                    // get redirect url from "location" header field
                    String newUrl = c.getHeaderField("Location");
                    u = new URL(newUrl);
                    c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod(params[1].toUpperCase());
                    c.setConnectTimeout(5500);
                    c.setReadTimeout(5500);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    c.setUseCaches(false);
                    c.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                if (params[1].toLowerCase().equals("post")) {
                    //send request
                    DataOutputStream wr = null;
                    try {
                        c.setDoOutput(true);
                        wr = new DataOutputStream(c.getOutputStream());
                        wr.writeBytes(params[2]);
                        wr.flush();
                        wr.close();
                        br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            response.append(line);
                        }
                        br.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        c.disconnect();
                    }
                } else {
                    try {
                        br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            response.append(line).append("\n");
                        }
                        br.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        c.disconnect();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            html = result;
            // og:description becomes the caption, and every og:image match replaces imagelist.
            desc = AndroidUtils.findFirstMatch(html, "property=\"og:description\" content=\"([^\"]+)\"");
            String pattern = "property=\"og:type\" content=\"([^\"]+)\"";
            String ogType = AndroidUtils.findFirstMatch(html, pattern);
            // videoIu is the id from a data-expanded-url pointing at a vine.co /v/ page, ending
            // before a quote or ?.
            String videoIu = AndroidUtils.findFirstMatch(html, "data-expanded-url=\".+?://vine.co/v/([^\"\\?]+)\"");
            String pattern3 = "(https://pbs.twimg.com/media/[^\"]+)";
            imagelist = AndroidUtils.findAllMatches(html, "property=\"og:image\" content=\"([^\"]+)\"");
            // An og:type of video with no video found yet sends og:video:url to VideoPageTask, and
            // the first og:image is unescaped and kept as the preview.
            if (ogType.equals("video") && videolist.size() == 0) {
                url2 = AndroidUtils.findFirstMatch(html, "property=\"og:video:url\" content=\"([^\"]+)\"");
                if (active) {
                    // The message is only changed while the activity is started.
                    prgDialog.setMessage("in Progress ...");
                }
                new VideoPageTask().execute(url2, "get", "");
                imageUrl = AndroidUtils.unescapeHtml(AndroidUtils.findFirstMatch(html, "property=\"og:image\" content=\"([^\"]+)\""));
            } else if (!videoIu.isEmpty() && AndroidUtils.findFirstMatch(html, "property=\"og:image\" content=\"([^\"]+)\"").contains("profile_images")) {
                if (active) {
                    prgDialog.setMessage("in Progress ...");
                }
                // These pieces join into an embed page address on vine.co, with videoIu inserted
                // right after the /v/ piece; because url2 then contains vine.co, VideoPageTask
                // hands the page to vine().
                ArrayList<String> reg = new ArrayList<>();
                reg.add("htt");
                reg.add("ps:");
                reg.add("//");
                reg.add("vin");
                reg.add("e");
                reg.add(".co");
                reg.add("/v/");
                reg.add("/");
                reg.add("em");
                reg.add("bed");
                reg.add("/");
                reg.add("sim");
                reg.add("ple");
                url2 = reg.get(0) + reg.get(1) + reg.get(2) + reg.get(3) + reg.get(4) + reg.get(5) + reg.get(6) + videoIu + reg.get(7) + reg.get(8) + reg.get(9) + reg.get(10) + reg.get(11) + reg.get(12);
                new VideoPageTask().execute(url2, "get", "");
            } else {
                // No video tag and no Vine link: the page is searched for a tweet_video_thumb
                // address first and a pbs media image second.
                String imgPost = AndroidUtils.findFirstMatch(html, pattern3);
                String vidFound = AndroidUtils.findFirstMatch(html, "(https://pbs.twimg.com/tweet_video_thumb/[^\"']+)");
                if (!vidFound.isEmpty()) {
                    // The MP4 name is the thumb name up to its first dot:
                    // tweet_video_thumb/AbC1.jpg becomes tweet_video/AbC1.mp4 on the same host,
                    // and the thumb becomes the preview.
                    String mp4Url = "https://pbs.twimg.com/tweet_video/" + AndroidUtils.findFirstMatch(vidFound, "tweet_video_thumb/(.+?)\\.") + ".mp4";
                    videolist.add(mp4Url);
                    imageUrl = vidFound;
                } else if (!imgPost.isEmpty()) {
                    // A media image only becomes the preview here; showDownloadDialog adds it to
                    // imagelist if it is missing.
                    imageUrl = imgPost;
                }
                if (active) {
                    if (counter != 5) {
                        counter++;
                    }
                    showDownloadDialog();
                } else {
                    dialogPending = true;
                }
            }
        }
    }

    /**
     * First stage: asks TwitterAPI for the tweet's media by id and shows the result directly only
     * when that yields a video.
     */
    private class TwitterApiTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            // An empty id from TwitterAPI.getTweetId skips the API call and leaves result empty.
            String id = TwitterAPI.getTweetId(url);
            boolean empty = id.isEmpty();
            try {
                if (!empty) {
                    TwitterAPI tw = new TwitterAPI();
                    tweetMedia = tw.twitter(id);
                    // Each pass assigns the lists and caption, so after the loop they hold the
                    // values of the last media object; with no objects they keep what twitterapi()
                    // cleared.
                    for (int i = 0; i < tweetMedia.size(); i++) {
                        imagelist = tweetMedia.get(i).getImagelist();
                        videolist = tweetMedia.get(i).getVideolist();
                        desc = tweetMedia.get(i).getText();
                    }
                    // Images alone are not enough: without a video the result stays empty and the
                    // page stages run.
                    if (videolist.size() > 0) {
                        result = "show";
                    }
                }
            } catch (Exception ex) {
            }
            // Any exception from the API call is swallowed and leaves result empty, which sends
            // the lookup to the page fallback.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only "show" ends the lookup here; on the fallback path TweetPageTask replaces
            // imagelist with the page's og:image matches, so images from the API do not carry
            // over.
            if (result.toLowerCase().equals("show")) {
                if (active) {
                    if (counter != 5) {
                        counter++;
                    }
                    showDownloadDialog();
                } else {
                    dialogPending = true;
                }
            } else {
                readyToAsync();
            }
        }
    }
}
