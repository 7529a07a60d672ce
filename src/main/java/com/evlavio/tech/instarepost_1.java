/*
 * Turns a post link into a preview and then a saved or reposted media file. A link comes from the
 * clipboard, the paste button or the text field. asynReadyToRun starts asyncPageFetcher, whose
 * result is mined with regexes for og:video, og:image, the caption and, when the user-name
 * preference is on, the user name and avatar; showPost then fills the preview and wires the save,
 * repost and copy buttons. Save and repost go through PermissionRequester to downloader, which
 * writes a kept file or a "tempfile@" file that mediaShare hands to the com.instagram.android
 * package. Background results touch the screen only while active is true; otherwise they park a
 * flag that onResume replays.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;
import app.media.DownloadUtils;
import app.media.PermissionRequester;
import app.media.UrlUtils;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ads.AdLoader;
import ads.FacebookAdIds;
import ads.StartAppIds;

import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdSize;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Holds all screen state in instance fields, so the async tasks below read and write the same
 * video, image, caption, temp and savedFile values that the click handlers use.
 */
public class instarepost_1 extends AppCompatActivity {
    /**
     * save, repost and copyCaption get their listeners only inside showPost, so they do nothing
     * until a fetch has produced a preview; paste is wired in onCreate.
     */
    Button save,repost,copyCaption,paste;
    EditText editText;

    TextView textview;

    ClipboardManager clipboard;
    ImageView guide;
    ImageView imageShow;
    ImageView playericon;
    ProgressDialog prgDialog;

    /**
     * Set from the clipboard or the text field, then cut down in asynReadyToRun to its first
     * http(s) run before being fetched.
     */
    String url = "";
    String html;
    /**
     * video, image and caption are reset to "" before each fetch, and an empty string means "not
     * found", which showPost and downloader test with isEmpty.
     */
    String video;
    String image;
    String caption;
    /**
     * These two flags are kept per instance, so a task of a screen that is gone never shows its
     * result as this one's.
     */
    boolean active = false;
    boolean dialogPending = false;
    /**
     * Starts false so the first onResume, which follows onCreate's own clipboard read, does not
     * fetch the same link a second time; every later resume re-reads the clipboard.
     */
    boolean clipboardReadOnResume=false;

    LinearLayout framelayout;
    LinearLayout screenframe;
    CardView cardviewtextview;
    ImageView userprofilei;
    TextView userprofilen;

    /**
     * Replaced on each save or repost click, so onRequestPermissionsResult always calls back into
     * the request made last.
     */
    PermissionRequester mPermission;
    /**
     * Passed to PermissionRequester and matched in onRequestPermissionsResult; results with any
     * other code are ignored there.
     */
    final int REQUEST_WRITE_STORAGE = 1988; //any code

    /**
     * Time of the last accepted paste click, in elapsedRealtime milliseconds, used for the
     * two-second throttle.
     */
    long mLastClickTime=0;

    /**
     * Set by asynCdownloader when its download ends while the activity is stopped, so onResume can
     * open the share instead.
     */
    boolean shareToInstagram = false;
    /**
     * Set by asynCdownloaderSaved in the same stopped case, so onResume can show the saved toast
     * later.
     */
    boolean savedSuccess = false;
    /**
     * Target of repost downloads. Its name carries the "tempfile@" prefix, so removeTemporary
     * deletes it before the next download starts.
     */
    File temp;
    /**
     * Target of save downloads made in-app, which only happens when the user-name preference is
     * on.
     */
    File savedFile;
    /**
     * username and userimg default to "" and are only refreshed when the user-name preference is
     * on; with it off they keep earlier values but showPost never shows them.
     */
    String username="";
    String userimg="";
    Uri downloadUri;

    @Override
    protected void onStart() {
        super.onStart();
        // Results that arrive after this point can touch the UI directly; see the flags above.
        active = true;

    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here until the next onStart, async results set parking flags instead of showing
        // anything.
        active = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instarepost_1);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_instarepost));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,R.color.insta)));


        }

        // The R.string.ads value picks the ad provider: "1" loads a banner through AdLoader, "2" a
        // StartAppSDK banner, "3" an AdView banner of 320x50; any other value loads no banner.
        if(getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {
                Random r = new Random();
                // nextInt(2) yields 0 or 1, so a plain banner and the sized variant are each
                // chosen about half the time.
                int adsCount = r.nextInt(2);
                switch (adsCount){
                    case 0:
                        AdLoader.loadBanner(this,(LinearLayout) findViewById(R.id.unitads));
                        break;
                    case 1:
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int screenWidthPixels = displayMetrics.widthPixels;
                        // The sized banner needs the admobNative string to be "on" and at least
                        // 280 dp left after 70 dp of margin; for example a 360 dp wide screen
                        // gives 290, so it gets a 280x150 banner, while a 320 dp screen gives 250
                        // and falls back to the default size.
                        if(getResources().getString(R.string.admobNative).toLowerCase().equals("on"))
                            if((AndroidUtils.pxToDp(screenWidthPixels,this)-70)>=280){
                        AdLoader.loadBanner(this,(LinearLayout) findViewById(R.id.unitads),new AdSize(280,150));
                            }else {
                                AdLoader.loadBanner(this,(LinearLayout) findViewById(R.id.unitads));
                            }
                        else
                            AdLoader.loadBanner(this,(LinearLayout) findViewById(R.id.unitads));
                        break;
                }

            } catch (Exception e){
                // Any failure in the random choice falls back to the plain banner, and a second
                // failure is swallowed so the screen still opens.
                try {
                    AdLoader.loadBanner(this,(LinearLayout) findViewById(R.id.unitads));
                }catch (Exception es){
                    es.getStackTrace();
                }
            }

        }
        else if(getResources().getString(R.string.ads).toLowerCase().equals("2")){
            try{
                // The StartAppSDK is initialised here before its Banner view is created and added.
                StartAppSDK.init(this, StartAppIds.appId, true);
                LinearLayout linearLayout= (LinearLayout) findViewById(R.id.unitads);
                Banner startAppBanner = new Banner(this);
                linearLayout.addView(startAppBanner);
            }catch (Exception e){
                e.getStackTrace();
            }

        }
        else if(getResources().getString(R.string.ads).toLowerCase().equals("3")){
            try {
                LinearLayout linearLayout= (LinearLayout) findViewById(R.id.unitads);
                // The banner view is added to the layout first and then asked to load.
                AdView adView = new AdView(this, FacebookAdIds.bannerId, com.facebook.ads.AdSize.BANNER_320_50);
                linearLayout.addView(adView);
                adView.loadAd();
            }catch (Exception e){
                e.getStackTrace();
            }

        }

        guide = (ImageView) findViewById(R.id.guide);

        imageShow = (ImageView) findViewById(R.id.imageshow);

        playericon = (ImageView) findViewById(R.id.playericon);

        userprofilei = (ImageView) findViewById(R.id.userprofilei);
        save = (Button) findViewById(R.id.save);
        repost = (Button) findViewById(R.id.repost);
        copyCaption = (Button) findViewById(R.id.copycaption);
        paste = (Button) findViewById(R.id.paste);
        editText = (EditText) findViewById(R.id.edittext);

        textview = (TextView) findViewById(R.id.textview);
        userprofilen = (TextView) findViewById(R.id.userprofilen);

        cardviewtextview = (CardView) findViewById(R.id.cardviewtextview);
        framelayout = (LinearLayout) findViewById(R.id.framelayout);
        screenframe= (LinearLayout) findViewById(R.id.screenframe);

         // Not cancelable, so the user cannot dismiss it; showPost, the empty-URL branch of
         // asynReadyToRun and both downloaders' onPostExecute are what close it.
         prgDialog = new ProgressDialog(this);
        prgDialog.setCancelable(false);

        // Only clipboard text containing "instagram.com" is passed to extractUrl; any other text
        // becomes "". The dialog is shown first, and asynReadyToRun dismisses it again with a
        // toast when the resulting url is empty.
        if(!AndroidUtils.getClipboardText(instarepost_1.this).isEmpty()){

            prgDialog.setMessage("Loading ...");
            prgDialog.show();

            url = UrlUtils.extractUrl((AndroidUtils.getClipboardText(instarepost_1.this).contains("instagram.com")?AndroidUtils.getClipboardText(instarepost_1.this):""));
            asynReadyToRun();

        }
        paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preventing multiple clicks, using threshold of 2 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();


                // The field is filled from the clipboard only when it is empty, so a link the user
                // typed is never overwritten; as in onCreate, clipboard text without
                // "instagram.com" fills in "".
                if(editText.getText().toString().isEmpty()){
                    editText.setText((AndroidUtils.getClipboardText(instarepost_1.this).contains("instagram.com")?AndroidUtils.getClipboardText(instarepost_1.this):""));
                }

                if(!editText.getText().toString().isEmpty()) {

                    // Text that yields no URL gets a toast and no fetch; empty text falls to the
                    // longer hint toast below.
                    if (!UrlUtils.extractUrl(editText.getText().toString()).isEmpty()) {

                        prgDialog.setMessage("Loading ...");
                        prgDialog.show();
                        url = UrlUtils.extractUrl(editText.getText().toString());
                        asynReadyToRun();

                    } else {
                        Toast.makeText(instarepost_1.this, "Incorrect URL. please try to type Correct URL", Toast.LENGTH_SHORT).show();
                    }



                }else {
                    Toast.makeText(getApplicationContext(), "Sorry, try to copy share post from Instagram and back.", Toast.LENGTH_LONG).show();
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Empty text is ignored here without any toast, unlike the paste button.
                if(!textView.getText().toString().isEmpty()) {
                    if (!UrlUtils.extractUrl(textView.getText().toString()).isEmpty()) {
                        prgDialog.setMessage("Loading ...");
                        prgDialog.show();
                        url=UrlUtils.extractUrl(textView.getText().toString());
                        asynReadyToRun();
                    }else {
                        Toast.makeText(instarepost_1.this, "Incorrect URL. please try to type Correct URL", Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false marks the action as not consumed, so the editor's default
                // handling still runs.
                return false;
            }
        });


    }

    /**
     * Starts a page fetch for url. It clears the previous result, hides the keyboard and, when url
     * is empty, closes the dialog and warns instead of fetching.
     */
    void asynReadyToRun(){
        // Reset before the fetch so a failed or slow fetch cannot leave values from the last post
        // in place.
        video="";
        image="";
        caption="";

        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if(!url.isEmpty()) {
            // Echoes the link into the field so the user sees which URL is being fetched.
            editText.setText(url);
            url=AndroidUtils.findFirstMatch(url,"(http(s)?:\\/\\/[^\\s\"']+)");
            asyncPageFetcher pageFetcher = new asyncPageFetcher();
            // asyncPageFetcher reads its parameters by position: URL, method name, request body.
            pageFetcher.execute(url, "get", "");
        }else {

            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            Toast.makeText(this, "PLease Check URL is Correct.", Toast.LENGTH_SHORT).show();}
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.instagram_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Closes this screen after hiding the keyboard so it does not linger over the
                // previous screen.
                finish();
                return true;
            case R.id.go:
                // Opens the com.instagram.android app, or offers to install it, through
                // AndroidUtils.
                AndroidUtils.launchOrInstallApp("com.instagram.android",getApplicationContext());
                return  true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_WRITE_STORAGE: {
                // An empty grantResults array, which the platform can deliver when a request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Both outcomes reach mPermission after a 500 ms delay on a main-thread
                    // Handler, so the callback runs once this result has been handled.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPermission.onGranted(instarepost_1.this);
                        }
                    }, 500);
                }else{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPermission.onDenied(instarepost_1.this);
                        }
                    }, 500);
                }
                break;
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Re-reads the clipboard on every resume after the first, so a link copied in another app
        // is fetched on return; showPost clears the clipboard so the same link is not fetched
        // again.
        if(clipboardReadOnResume){

            if(!AndroidUtils.getClipboardText(instarepost_1.this).isEmpty()){
                prgDialog.setMessage("Loading ...");
                prgDialog.show();

                url = UrlUtils.extractUrl((AndroidUtils.getClipboardText(instarepost_1.this).contains("instagram.com")?AndroidUtils.getClipboardText(instarepost_1.this):""));
                asynReadyToRun();
            }
        }
        else
            clipboardReadOnResume=true;

        // active is true only between onStart and onStop. Results that finish while the activity
        // is stopped are parked in shareToInstagram, savedSuccess and dialogPending and replayed here.
        // Sharing is checked before the saved toast, and only one of the two runs per resume.
        if (active){
            if(shareToInstagram){
                // The flag is cleared before sharing so a failure or a later resume does not share
                // the same file twice.
                shareToInstagram = false;
                try {
                    mediaShare(Uri.fromFile(temp));
                }catch (Exception e){
                    Toast.makeText(getApplicationContext(), "please make sure you have instagram in your phone.", Toast.LENGTH_LONG).show();
                }
            } else if(savedSuccess){
                // Also cleared first, so each parked save is reported once.
                savedSuccess = false;
                try {

                    Toast.makeText(getApplicationContext(),"Saved successful.", Toast.LENGTH_LONG).show();
                }catch (Exception e){
                    Toast.makeText(getApplicationContext(), "Something going wrong.", Toast.LENGTH_LONG).show();
                }
            }
            // A fetch that ended while stopped is shown now; this runs whether or not one of the
            // branches above ran.
            if (dialogPending){
                dialogPending=false;

                showPost();
            }

        }
    }


    /**
     * Fetches one page and returns its body as a string, or "" on failure. onPostExecute runs on
     * the main thread and pulls the post's media and text out of that body.
     */
    private class asyncPageFetcher extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String[] params) {

            // Relaxes StrictMode for this background thread only, since the policy is set per
            // thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            StringBuilder response = new StringBuilder("");
            HttpURLConnection httpConn;
            try {
                URL url= new URL(params[0]);
                httpConn = (HttpURLConnection)url.openConnection();

                // The method name is upper-cased, so the "get" that asynReadyToRun passes becomes
                // "GET".
                httpConn.setRequestMethod(params[1].toUpperCase());
                httpConn.setReadTimeout(5500);
                httpConn.setConnectTimeout(5500);
                // Sends a fixed desktop-browser User-Agent header so the server answers as it
                // would to a browser page request.
                httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                httpConn.setUseCaches(false);
                httpConn.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                boolean redirect = false;
                // getResponseCode sends the request and blocks until the status line arrives or a
                // timeout hits.
                int status = httpConn.getResponseCode();


                // Automatic following covers redirects within one protocol; this manual check
                // catches 301, 302 and 303 answers that were not followed, such as a switch
                // between http and https.
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }

                // Only one extra hop is taken, and the second response is read whatever its
                // status. This second connection gets the same 5500 ms read and connect timeouts.
                if (redirect) {

                    // get redirect url from "location" header field
                    String newUrl = httpConn.getHeaderField("Location");

                    // open the new connnection again
                    httpConn = (HttpURLConnection) new URL(newUrl).openConnection();

                    httpConn.setRequestMethod(params[1].toUpperCase());
                    httpConn.setReadTimeout(5500);
                    httpConn.setConnectTimeout(5500);
                    httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    httpConn.setUseCaches(false);
                    httpConn.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);


                }

                String line;
                try {
                    // For "post" the body in params[2] is written raw and the response lines are
                    // joined without separators; the "get" branch below keeps a newline after each
                    // line.
                    if(params[1].toLowerCase().equals("post")){
                        httpConn.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
                        wr.writeBytes(params[2]);
                        wr.flush();
                        wr.close();

                        // Making this string result to make use of it later..!!
                        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();

                    }else {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                        while ((line = reader.readLine()) != null) {
                            response.append(line).append("\n");
                        }
                        reader.close();

                    }

                }catch (Exception e){
                    // Any failure while reading returns "". Errors that happen before reading fall
                    // through with an empty response. Either way showPost then sees no media.
                    return "";
                }finally {
                    // Runs after either reading branch, including the early return from the catch.
                    httpConn.disconnect();
                }

            } catch (IOException e) {
                // Failures before reading, such as a malformed URL, land here and the empty
                // response is returned.
                e.printStackTrace();
            }

            return response.toString();
        }
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // Each pattern captures one quoted attribute or field value out of the page text; an
            // unmatched pattern leaves an empty string, which later means "not found".
            html = result;
            video="";
            image="";
            video= AndroidUtils.findFirstMatch(html,"property=\"og:video\" content=\"([^\"]+)\"");

            image = AndroidUtils.findFirstMatch(html,"property=\"og:image\" content=\"([^\"]+)\"");

            //preg username and user profile image
            if(MainActivity.sharedPref.getBoolean(getResources().getString(R.string.pref_usernamesaved),false))
            {
                try{
                    // Takes the text inside the first parentheses in the og:description content as
                    // the user name.
                    username = AndroidUtils.findFirstMatch(html,"property=\"og:description\" content=\".+?\\(([^\"]+)\\).+?\"");
                    if (username.length()<1){
                        username="";
                    }
                    // substring(1) drops the user name's first character before it is built into
                    // the avatar pattern; when the name is empty this throws, and the catch clears
                    // both fields.
                    userimg = AndroidUtils.findFirstMatch(html,"\"([^\"]+)\", \"username\": \"" + username.substring(1) +"\"");

                } catch (Exception e) {
                    username="";
                    userimg="";
                }
            }


                //preg caption
                caption = AndroidUtils.findFirstMatch(html,"\"text\": \"([^\"]+)\"");

                caption= StringEscapeUtils.unescapeJava(caption);


            // Spaces are removed only for this test, so a value made only of spaces still counts
            // as no video for the player icon.
            if (video.replaceAll(" ","").isEmpty()) {
                playericon.setVisibility(View.GONE);
            }else {
                playericon.setVisibility(View.VISIBLE);

            }
            // MainActivity.counter is a shared static count of fetches across screens. For
            // example, with adsInterDisplay at 3 the first three fetches raise it to 3, and the
            // fourth shows the ad if loaded and resets it to 0. If no ad is loaded, a load is
            // requested and the counter stays at 3, so the next fetch tries again.
            if(active) {
                if(getResources().getString(R.string.ads).toLowerCase().equals("1")) {
                    if (MainActivity.counter == MainActivity.adsInterDisplay) {
                        if (MainActivity.mInterstitialAd.isLoaded()) {
                            MainActivity.counter=0;
                            MainActivity.mInterstitialAd.show();
                        } else {
                            MainActivity.requestNewInterstitial();
                        }
                    }else {
                        MainActivity.counter++;
                    }

                }
                else if(getResources().getString(R.string.ads).toLowerCase().equals("2")){
                    if (MainActivity.counter == MainActivity.adsInterDisplay) {
                        if (MainActivity.startAppAd.isReady()) {
                            MainActivity.counter=0;
                            MainActivity.startAppAd.showAd();
                        } else {
                            MainActivity.startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
                        }
                    }else {
                        MainActivity.counter++;
                    }
                }else if(getResources().getString(R.string.ads).toLowerCase().equals("3")) {
                    if (MainActivity.counter == MainActivity.adsInterDisplay){
                        if (MainActivity.interstitialAdFB.isAdLoaded()){
                            MainActivity.counter=0;
                            MainActivity.interstitialAdFB.show();
                        }else
                        {
                            MainActivity.interstitialAdFB.loadAd();
                        }
                    }else{
                       MainActivity.counter++;
                    }
                }

                // If the fetch ends while the activity is stopped, dialogPending makes onResume call
                // showPost later. The dialog stays up until then.
                showPost();
            }else {
                // The dialog stays up until onResume calls showPost.
                dialogPending = true;
            }





        }
    }
    /**
     * Closes the progress dialog and clears the clipboard. When the fetch found media it fills the
     * preview and wires the buttons; otherwise it only shows a retry toast.
     */
    void showPost(){

        if (prgDialog != null && prgDialog.isShowing()) {
            prgDialog.dismiss();

        }
        // Uses the platform clipboard service before and after API 11 through its two
        // ClipboardManager types. Emptying it means onResume will not fetch the same link again.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            android.content.ClipboardManager  clipboard = (android.content.ClipboardManager ) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", "");
            clipboard.setPrimaryClip(clip);
        }else{
            android.text.ClipboardManager cb = (android.text.ClipboardManager )getSystemService(Context.CLIPBOARD_SERVICE);
            cb.setText("");
        }

        if (video.isEmpty()&&image.isEmpty()){
            Toast.makeText(getApplicationContext(), "please try again!", Toast.LENGTH_LONG).show();
        }else {
            guide.setVisibility(View.GONE);
            framelayout.setVisibility(View.VISIBLE);
            // The preview always loads the og:image URL, even for video posts, with the player
            // icon from onPostExecute marking the video case.
            Picasso.with(getApplicationContext()).load(image).into(imageShow);
            cardviewtextview.setVisibility(View.VISIBLE);
            textview.setText(caption);

            //preg username

            if(MainActivity.sharedPref.getBoolean(getResources().getString(R.string.pref_usernamesaved),false))
            {
                // Only an avatar value starting with "http" is loaded, which skips an empty or
                // partial match.
                if (userimg.startsWith("http")){
                    try {
                        Picasso.with(getApplicationContext()).load(userimg).into(userprofilei);
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                }
                userprofilen.setText(username);
            }else{
                // With the preference off the header with avatar and name is hidden, and it is
                // then neither shown nor captured into downloads.
                screenframe.setVisibility(View.GONE);
            }

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Runnable runnable = new Runnable() {
                        public void run() {
                            // Runs only after permission is granted; a video URL takes priority
                            // over the image, and "stored" keeps the file.
                            if (!video.isEmpty()){
                                downloader(video,"stored");
                            }else {
                                downloader(image,"stored");
                            }
                        }
                    };

                    // A new requester is built per click so onRequestPermissionsResult talks to
                    // the one holding this click's runnable.
                    mPermission  = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},runnable,REQUEST_WRITE_STORAGE);
                    mPermission.request(instarepost_1.this );
                }
            });
            repost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Runnable runnable = new Runnable() {
                        public void run() {
                            // Same choice as save, but "temporary" downloads into a tempfile@ file
                            // that is then shared.
                            if (!video.isEmpty()){
                                downloader(video,"temporary");
                            }else {
                                downloader(image,"temporary");
                            }
                        }
                    };

                    mPermission  = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},runnable,REQUEST_WRITE_STORAGE);
                    mPermission.request(instarepost_1.this );
                }
            });
            copyCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AndroidUtils.copyToClipboard(instarepost_1.this,caption);
                    Toast.makeText(instarepost_1.this.getApplicationContext(), "Text Copied!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }




    /**
     * Deletes earlier temporary files first, then either keeps the media in the base folder
     * ("stored") or downloads it to a temporary file for sharing ("temporary"); any other method
     * does nothing after the cleanup.
     */
    void downloader(String saveUri,String method){
            try {
                // A cleanup failure is swallowed so the download still starts.
                removeTemporary(mBaseFolderPath());
            }catch (Exception e){
                e.getStackTrace();
            }
            downloadUri = Uri.parse(saveUri);

            // contains is used here while the other branch uses equals, so any method text
            // including "stored" takes this path.
            if (method.contains("stored")) {

                // The file name is a fresh AndroidUtils.newFileName value followed by the name
                // UrlUtils takes from the media URL.
                final String destinationUri = mBaseFolderPath() + File.separator + AndroidUtils.newFileName()+ UrlUtils.getFileName(saveUri);
                // With the user-name preference on the download runs in-app, so the header can be
                // drawn onto images; otherwise DownloadUtils enqueues it and the returned id is
                // kept in MainActivity.downloadid.
                if(MainActivity.sharedPref.getBoolean(getResources().getString(R.string.pref_usernamesaved),false))
                {
                    savedFile = new File(destinationUri);
                    asynCdownloaderSaved downloadFileFromURL= new asynCdownloaderSaved();
                    // Execute Downloader Async Task

                    downloadFileFromURL.execute(saveUri);
                }else {
                    // Whether the enqueued download shows a notification comes from a preference
                    // that defaults to true.
                    boolean notificationon=MainActivity.sharedPref.getBoolean(getResources().getString(R.string.pref_notificationdownloader),true);
                    MainActivity.downloadid.add(DownloadUtils.enqueueDownload(this,saveUri,destinationUri,notificationon));


                }
                // Shown for both stored paths as soon as the download is started, not when it
                // ends.
                Toast.makeText(this, "Download started ...", Toast.LENGTH_LONG).show();



            } else if (method.equals("temporary")){
                // Set storage directory

                temp = new File(mBaseFolderPath() + File.separator+"tempfile@" + AndroidUtils.newFileName()+ UrlUtils.getFileName(saveUri));

                // On success it shares the temp file or parks shareToInstagram.
                asynCdownloader downloadFileFromURL= new asynCdownloader();
                // Execute Downloader Async Task
                downloadFileFromURL.execute(saveUri);
            }

    }

    /**
     * Downloads into savedFile for the "stored" path. On success it reports "done", or sets
     * savedSuccess when the activity is stopped.
     */
    private class asynCdownloaderSaved extends AsyncTask<String, String, String> {
        Bitmap frame; // the frame view as drawn when the task starts, taken on the UI thread

        @Override
        protected String doInBackground(String[] url) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            int count;
            String result="";
            try {
                URL downloadUrl = new URL(url[0]);
                URLConnection connection = downloadUrl.openConnection();
                // Bytes come from openStream while connection only supplies the content length, so
                // they are two separate connections to the same URL.
                BufferedInputStream inputStream = new BufferedInputStream(downloadUrl.openStream());
                // buffer the download in memory
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                connection.connect();

                // Download file size
                byte data[] = new byte[1024];
                long total = 0;
                // The reported length scales the progress; for example 51200 bytes read of 102400
                // gives 50.
                int fileLength = connection.getContentLength();
                while ((count = inputStream.read(data)) != -1) {
                    // stop when the task is cancelled
                    if (isCancelled()) {
                        break;
                    }
                    total += count;
                    // Publish progress
                    double percent =  ((double)total/fileLength)*100;
                    publishProgress(String.valueOf((int)percent));
                    output.write(data, 0, count);
                }

                output.close();
                inputStream.close();


                // The whole file is held in memory and written in one step once the loop ends.
                byte[] fileData = output.toByteArray();
                FileOutputStream out = new FileOutputStream(savedFile);
                out.write(fileData);
                out.close();

                result="done";
            } catch (IOException e) {
                // Any I/O failure returns "", which onPostExecute treats as no result.
                return  result;
            }
            // Only image files are stamped, and only with the preference on; videos are kept as
            // downloaded.
            if (AndroidUtils.isImageFile(savedFile.getPath())){
                if(MainActivity.sharedPref.getBoolean(getResources().getString(R.string.pref_usernamesaved),false))
                {
                    BitmapFactory.Options myOptions = new BitmapFactory.Options();
                    myOptions.inMutable = true;
                    // below line reads a image from 'sdcard' and stores it into 'myBitmap'

                    final  Bitmap myBitmap=BitmapFactory.decodeFile(savedFile.getAbsolutePath() , myOptions);



                    // createImage rewrites savedFile in place with the header drawn at the bottom.
                    createImage(frame,myBitmap, savedFile);
                }
            }
            return result;
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // Runs on the main thread with the percent string passed by publishProgress.
            prgDialog.setMessage("Loading ... "+progress[0]+"%");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog was already shown by the fetch; it is only re-labelled here and closed in
            // onPostExecute.
            prgDialog.setMessage("Loading...");
            // Captured on the main thread before the background work starts; the copy gives the
            // task its own bitmap instead of the view's drawing cache.
            frame = getBitmapOfView(screenframe).copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        protected void onPostExecute(String result) {



            super.onPostExecute(result);
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            // Anything other than "done" closes the dialog silently.
            if (result.equals("done")){
                if(active) {
                    try {
                        Toast.makeText(getApplicationContext(),"Saved successful.", Toast.LENGTH_LONG).show();
                    }catch (Exception e){
                        Toast.makeText(getApplicationContext(), "Something going wrong.", Toast.LENGTH_LONG).show();
                    }
                }else{
                    savedSuccess = true;
                }

            }

        }

    }

    /**
     * Turning the drawing cache off and on again drops the old cache, so getDrawingCache returns a
     * fresh rendering of the view.
     */
    public Bitmap getBitmapOfView(View v)
    {
        v.setDrawingCacheEnabled(false);
        v.setDrawingCacheEnabled(true);
        return v.getDrawingCache();
    }

    /**
     * Draws frame onto bmp at the left edge, with the bottoms aligned, then overwrites destination
     * with a JPEG at quality 40; for example a 1080 px tall image and a 200 px tall frame put the
     * frame at y 880. A null bmp, such as a file that failed to decode, writes nothing and leaves
     * the downloaded file as it was.
     */
    public void createImage(Bitmap frame, Bitmap bmp, File destination) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (bmp != null){
            Canvas canvas = new Canvas(bmp);
            canvas.drawBitmap(frame, 0, (canvas.getHeight() - frame.getHeight()), null);
            bmp.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

            try {
                destination.createNewFile();
                FileOutputStream fo = new FileOutputStream(destination);
                fo.write(bytes.toByteArray());
                fo.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the download folder. It uses the saved pref_dir value when one is set; otherwise it
     * builds a folder under external storage and saves that path, so later calls take the first
     * branch.
     */
    String mBaseFolderPath() {
        String folderPath="";
        if (!MainActivity.sharedPref.getString(getResources().getString(R.string.pref_dir),"DEFAULT").equals("DEFAULT"))
        {
            folderPath = MainActivity.sharedPref.getString(getResources().getString(R.string.pref_dir),"DEFAULT");
            if (!new File(folderPath).exists()) {
                // mkdir creates only the last folder level, so the parent must already exist.
                new File(folderPath).mkdir();
            }
        }
        else
        {
            folderPath = Environment.getExternalStorageDirectory()+ File.separator+getResources().getString(R.string.foldername);
            if (!new File(folderPath).exists()) {
                new File(folderPath).mkdir();
            }
            // apply writes the preference in the background while the path is returned at once.
            SharedPreferences.Editor editor=MainActivity.sharedPref.edit();
            editor.putString(getResources().getString(R.string.pref_dir), folderPath);
            editor.apply();
        }
        return folderPath;

    }


    // Async task for downloader
    private class asynCdownloader extends AsyncTask<String, String, String> {
        /**
         * Only used by the stamping branch of doInBackground, and captured in onPreExecute only
         * when that branch can run.
         */
        Bitmap frame; // the frame view as drawn when the task starts, taken on the UI thread

        @Override
        protected String doInBackground(String[] url) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            int count;
            String result="";
            try {
                URL downloadUrl = new URL(url[0]);
                URLConnection connection = downloadUrl.openConnection();
                BufferedInputStream inputStream = new BufferedInputStream(downloadUrl.openStream());
                // buffer the download in memory
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // As in the save task, openStream and this connection are separate requests to the
                // same URL.
                connection.connect();

                // Download file size
                byte data[] = new byte[1024];
                long total = 0;
                int fileLength = connection.getContentLength();
                while ((count = inputStream.read(data)) != -1) {
                    // stop when the task is cancelled
                    if (isCancelled()) {
                        break;
                    }
                    total += count;
                    // Publish progress
                    double percent =  ((double)total/fileLength)*100;
                    publishProgress(String.valueOf((int)percent));
                    output.write(data, 0, count);
                }

                output.close();
                inputStream.close();


                byte[] fileData = output.toByteArray();
                // The repost download goes to temp, the tempfile@ path chosen in downloader.
                FileOutputStream out = new FileOutputStream(temp);
                out.write(fileData);
                out.close();

                result="done";
            } catch (IOException e) {
                return  result;
            }
            if (AndroidUtils.isImageFile(temp.getPath())){
                if(MainActivity.sharedPref.getBoolean(getResources().getString(R.string.pref_usernamesaved),false))
                {
                    BitmapFactory.Options myOptions = new BitmapFactory.Options();
                    myOptions.inMutable = true;
                    // below line reads a image from 'sdcard' and stores it into 'myBitmap'

                    final  Bitmap myBitmap=BitmapFactory.decodeFile(temp.getAbsolutePath() , myOptions);



                    // Overwrites temp with the stamped JPEG before it is shared.
                    createImage(frame,myBitmap, temp);
                }
            }
            return result;
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            prgDialog.setMessage("Loading ... "+progress[0]+"%");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prgDialog.setMessage("Loading...");
            // Capture happens only with the preference on, which is the same condition under which
            // doInBackground draws the frame.
            if(MainActivity.sharedPref.getBoolean(getResources().getString(R.string.pref_usernamesaved),false))
                frame = getBitmapOfView(screenframe).copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            // A failed download closes the dialog without a message.
            if (result.equals("done"))
                if(active){
                    try {

                        // Exceptions from the share, such as no activity to handle the intent,
                        // become the toast below.
                        mediaShare(Uri.fromFile(temp));
                    }catch (Exception e){
                        Toast.makeText(getApplicationContext(), "please make sure you have instagram in your phone.", Toast.LENGTH_LONG).show();
                    }

                }else {
                    shareToInstagram = true;
                }

        }

    }
    /**
     * Shares a local file with the com.instagram.android package. Before API 24 (N) it passes a
     * file Uri; from N onward it passes a FileProvider content Uri with a read grant. Files that
     * are neither video nor image start nothing.
     */
    void mediaShare(Uri uri){
        // The data set here is replaced by setDataAndType below.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND,Uri.parse(String.valueOf(uri)));

        Uri contentUri=null;
        File mediaFile= new File(uri.getPath());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            contentUri  = Uri.fromFile(mediaFile);

        }else {
            // The authority is the app's package name plus ".provider", which must match a
            // FileProvider declared by the app.
            contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", mediaFile);
        }
        if (AndroidUtils.isVideoFile(uri.getPath()))
        {
            shareIntent.setDataAndType(contentUri,"video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM,contentUri);
            shareIntent.setPackage("com.instagram.android");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The read grant lets the receiving app open the content Uri; NEW_TASK starts it
                // in its own task.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(shareIntent);

        }
        else if (AndroidUtils.isImageFile(uri.getPath()))
        {

            // Same intent as the video branch with an image type.
            shareIntent.setDataAndType(contentUri,"image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM,contentUri);
            shareIntent.setPackage("com.instagram.android");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(shareIntent);

        }
    }

    /**
     * Deletes files in basePath whose names start with "tempfile@", leaving folders and kept
     * downloads in place. A missing or unreadable folder makes listFiles return null, and nothing
     * is done.
     */
    void removeTemporary(String basePath){
        File directory = new File(basePath);
        File[] files = directory.listFiles();
        if(files!=null) {
            for (File item : files) {
                if (item.isFile() && item.getName().startsWith("tempfile@")) {
                    // The delete result is ignored, so a file that cannot be removed stays until a
                    // later call.
                    item.delete();
                }
            }
        }
    }

}
