/*
 * Turns a pasted, typed or shared link into direct download URLs for one keek video and hands them
 * to a dialog fragment. Three entry points feed asynReadyToRun: the keyboard action on the text
 * field, the paste and show buttons, and a "sharedurl" intent extra read in onCreate and onResume.
 * asynReadyToRun checks the link and builds one video URL and one thumbnail URL from the id. It
 * calls showDownloadDialog only while the activity is between onStart and onStop; otherwise it
 * sets dialogPending, and onResume shows the dialog later. onCreate also picks a banner and an
 * interstitial from the ads string resource, using counters shared through MainActivity.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;
import app.media.UrlUtils;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Screen that turns a pasted, typed or shared keek link into direct video and thumbnail URLs and
 * shows them in a download dialog. Each instance keeps its own flags.
 */
public class keek extends AppCompatActivity {

    TextView example;
    Button btnshow,paste;
    /**
     * Sent to the dialog as its "desc" argument, cut to 200 characters first.
     */
    String desc=""  ;
    EditText textField;
    String url= "" ;
    /**
     * These lists are the dialog's inputs. showDownloadDialog replaces each one with a filtered
     * copy, so any reference to the old list object goes stale.
     */
    ArrayList<String> videolist = new ArrayList<>();
    ArrayList<String> imagelist = new ArrayList<>();
    ArrayList<String> m3u8list = new ArrayList<>();
    static int counter = 5 ;
    /**
     * The paste and show buttons share this value, so a tap on either within 2000 ms of the last
     * accepted tap on either is ignored.
     */
    private long mLastClickTime = 0;
    ProgressDialog prgDialog;
  /**
   * True between onStart and onStop; it decides whether a result opens the dialog now or waits.
   */
  boolean active = false ;
    /**
     * Set when a result arrives while the activity is inactive; onResume clears it and shows the
     * dialog once.
     */
    boolean dialogPending  = false ;

    /**
     * Runs on the calling thread. Each caller shows the progress dialog first. The invalid-link
     * branch dismisses it here, and the valid branch leaves that to showDownloadDialog, which may
     * run later from onResume.
     */
    void asynReadyToRun (){

        // Hides the soft keyboard from whatever view holds focus; with no focused view there is
        // nothing to hide.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Reads the link from the text field again, as the callers took it.
        url = UrlUtils.extractUrl(textField.getText().toString()) ;


        if (AndroidUtils.findFirstMatch(url,"(http(s)?:\\/\\/[^\\s\"']+)").isEmpty()){

            if (prgDialog !=null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), "Please Check Url. if correct!", Toast.LENGTH_LONG).show();

        }else {

            // The pattern takes the text after /keek/ up to any '?'. For .../keek/abc?s=1 the id
            // is abc, which gives .../keek/video/abc.mp4 and .../keek/thumbnail/abc.
            String videoID = AndroidUtils.findFirstMatch(url, "/keek/([^\\?]+)");

            // Clearing first keeps an earlier link's results out of this one. With no id, both
            // lists stay empty and showDownloadDialog reports no result.
            videolist.clear();
              imagelist.clear();
            if (!videoID.isEmpty()) {
                videolist.add("https://keekugc.cachefly.net/keek/video/"+videoID+".mp4");
                imagelist.add("https://keekugc.cachefly.net/keek/thumbnail/"+videoID);
            }

            // When the activity is not started, the lists keep the result and dialogPending defers
            // the dialog to onResume.
            if (active){
                if (counter!=5)
                counter++;
                showDownloadDialog();
            }else
                dialogPending = true ;

            }







    }

    /**
     * Cleans the three lists and dismisses the progress dialog. Then it either shows a toast
     * saying nothing was found or passes the lists and description to newDownloadDialog in a
     * Bundle.
     */
    void showDownloadDialog (){


            // Arrays.asList(null, "") makes removeAll drop every null and empty entry, so the
            // toLowerCase calls below never see null.
            imagelist.removeAll(Arrays.asList(null, ""));
            videolist.removeAll(Arrays.asList(null, ""));
            m3u8list.removeAll(Arrays.asList(null, ""));


            ArrayList<String> temp = new ArrayList<String>();

            if (imagelist.size() > 0) {
                for (int i = 0; i < imagelist.size(); i++) {

                    // Keeps only entries that start with http in any letter case. Image URLs also
                    // pass through unescapeHtml, while video and m3u8 URLs are kept as they are.
                    if (imagelist.get(i).toLowerCase().startsWith("http"))
                        temp.add(AndroidUtils.unescapeHtml(imagelist.get(i)));

                }
            }
            imagelist = temp;


            ArrayList<String> videotemp = new ArrayList<String>();
            for (int i = 0; i < videolist.size(); i++) {
                if (videolist.get(i).toLowerCase().startsWith("http"))
                    videotemp.add(videolist.get(i));
            }
            videolist = videotemp;


        ArrayList<String> m3u8 = new ArrayList<String>();
        for (int i = 0; i < m3u8list.size(); i++) {
            if (m3u8list.get(i).toLowerCase().startsWith("http"))
                m3u8.add(m3u8list.get(i));
        }
        m3u8list = m3u8;

            if (prgDialog !=null && prgDialog.isShowing())
                prgDialog.dismiss();

            // If all three lists are empty, for example a link that passed the URL check but had
            // no /keek/ id, the user gets a toast and no dialog.
            if (videolist.size() <= 0 && imagelist.size() <= 0 && m3u8list.size() <= 0) {
                Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();

            } else {

                android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
                newDownloadDialog dialog = new newDownloadDialog();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("imagelist", imagelist);
                bundle.putStringArrayList("videolist", videolist);
                bundle.putStringArrayList("m3u8list", m3u8list);

                // Example: a 250-character description is cut to its first 200 characters before
                // it goes into the bundle.
                if (desc.length()>200)
                    desc = desc.substring(0,200) ;

                bundle.putString("desc", desc);
                dialog.setArguments(bundle);

                // If the first show throws, a second attempt runs after an empty
                // commitAllowingStateLoss. If that also throws, a toast is the only feedback.
                try {
                    dialog.show(fm, "fragment_info");
                } catch (Exception e) {
                    // Retry showing the dialog after a state-loss-tolerant commit
                    try {
                        fm.beginTransaction().commitAllowingStateLoss();

                        dialog.show(fm, "fragment_info");
                    }catch (Exception exception){
                        Toast.makeText(this,"something going wrong. please try again!",Toast.LENGTH_LONG).show();
                    }

                }

            }


    }

    /**
     * Active is still false while onCreate runs, so a shared link processed here only sets
     * dialogPending. onResume shows the dialog after onStart has set active.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.keek);

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_keek));
            getSupportActionBar().setHomeButtonEnabled(true);

            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.k)));
        }





        // The ads resource chooses the network: "1" loads a banner through AdLoader, "2" a
        // StartApp banner, and "3" a Facebook 320x50 banner. Any other value adds no banner.
        if(getResources().getString(R.string.ads).toLowerCase().equals("1") ) {


            try {
                // nextInt(2) gives 0 or 1 with equal chance. 0 always loads the default banner; 1
                // may load a 280x150 one.
                int random = new Random().nextInt(2);

                switch (random) {
                    case 0:



                        AdLoader.loadBanner(this , (LinearLayout)findViewById(R.id.unitads));

                        break;
                    case 1:
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int width = metrics.widthPixels;

                        if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            // Needs 70 dp beyond 280. For example, if pxToDp gives 360, then 360 -
                            // 70 = 290 passes; 340 gives 270 and falls back to the default banner.
                            if (AndroidUtils.pxToDp(width,this)-70>=280) {


                                AdLoader.loadBanner(this , (LinearLayout)findViewById(R.id.unitads),new AdSize(280,150));
                            } else {


                                AdLoader.loadBanner(this , (LinearLayout)findViewById(R.id.unitads));
                            }

                        } else {


                            AdLoader.loadBanner(this , (LinearLayout)findViewById(R.id.unitads));
                        }
                        break;


                }

            } catch (Exception e) {

                // If the random-choice path throws, one plain banner load is tried; if that fails
                // too, no banner is shown.
                try {





                    AdLoader.loadBanner(this , (LinearLayout)findViewById(R.id.unitads));
                }  catch (Exception ex){

                    ex.getStackTrace();

                }
            }

        }else if(getResources().getString(R.string.ads).toLowerCase().equals("2")) {

            try {
                StartAppSDK.init(this, StartAppIds.appId, true);

                (   (LinearLayout)findViewById(R.id.unitads)).addView(new Banner(  this));
            }catch (Exception e){
                e.getStackTrace();
            }



        }else if(getResources().getString(R.string.ads).toLowerCase().equals("3")){


            try {



                LinearLayout   adViewContainer = (LinearLayout) findViewById(R.id.unitads);
                AdView    adView = new AdView(keek.this, FacebookAdIds.bannerId, com.facebook.ads.AdSize.BANNER_320_50);
                adViewContainer.addView(adView);
                adView.loadAd();

            }catch (Exception e){
                e.getStackTrace();
            }




        }









        example = ( TextView ) findViewById(R.id.example);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // FROM_HTML_MODE_LEGACY exists from API 24, so older devices use the one-argument
            // fromHtml.
            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.k.to/keek/XXXXX",
                    Html.FROM_HTML_MODE_LEGACY));
        }else {

            example.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.k.to/keek/XXXXX"));

        }



        textField = (EditText) findViewById(R.id.webobo);
        paste = (Button) findViewById(R.id.btndl);
        btnshow =(Button)findViewById(R.id.btnshow) ;
        // Every entry point reuses this one progress dialog. The user cannot cancel it, so only
        // asynReadyToRun or showDownloadDialog close it.
        prgDialog = new ProgressDialog(this);
        prgDialog.setCancelable(false);




        // Acts only when the field is not empty and has no tap-delay check. Returning false leaves
        // the default editor-action handling in place.
        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                                          final KeyEvent keyEvent) {
                if (!v.getText().toString().isEmpty())
                {
                    url = UrlUtils.extractUrl(v.getText().toString()) ;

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
                // Example: a tap at 5000 ms after one accepted at 3500 ms is dropped, since 1500 <
                // 2000. A tap at 5600 ms passes and becomes the new mark.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();


                // The clipboard text is reduced to its link before it fills the field, because
                // asynReadyToRun reads the link back from the field.
                textField.setText(UrlUtils.extractUrl(AndroidUtils.getClipboardText(keek.this)));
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

                url = UrlUtils.extractUrl(textField.getText().toString()) ;

                prgDialog.setMessage("Loading...");
                prgDialog.show();

                asynReadyToRun();


            }
        });










        // Each visit advances MainActivity.counter. When the counter equals adsInterDisplay and
        // the ad is loaded, the ad is shown and the counter reset to 0. Otherwise a load is
        // requested and the counter stays equal, so the next visit tries again. Example: with
        // adsInterDisplay 3 and the counter at 0, the fourth visit shows the ad.
        if(getResources().getString(R.string.ads).toLowerCase().equals("1") ) {


            if (MainActivity.counter ==  MainActivity.adsInterDisplay){

                if (MainActivity.mInterstitialAd.isLoaded()) {
                    MainActivity.counter = 0 ;
                    MainActivity.mInterstitialAd.show();
                } else {

                    MainActivity.requestNewInterstitial();
                }


            }else {

                MainActivity.counter++ ;
            }


        }else if(getResources().getString(R.string.ads).toLowerCase().equals("2")) {


            // Same counting as the branch above, using the StartApp interstitial.
            if (MainActivity.counter ==  MainActivity.adsInterDisplay){

                if (MainActivity.startAppAd.isReady()) {
                    MainActivity.counter = 0;
                    // Show the ad when it's ready
                    MainActivity.startAppAd.showAd();

                } else {
                    // Load the ad
                    MainActivity.startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);

                }
            }else {

                MainActivity.counter++ ;
            }




        }else if(getResources().getString(R.string.ads).toLowerCase().equals("3")) {


            // Same counting again, using the Facebook interstitial.
            if (MainActivity.counter ==  MainActivity.adsInterDisplay){

                if (MainActivity.interstitialAdFB.isAdLoaded()) {
                    MainActivity.counter = 0 ;
                    MainActivity.interstitialAdFB.show();
                } else {

                    MainActivity.interstitialAdFB.loadAd();
                }


            }else {

                MainActivity.counter++ ;
            }



        }



        // The extra is removed after processing so that onResume, which follows onCreate, does not
        // process the same link again.
        if (getIntent().hasExtra("sharedurl")){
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
        getMenuInflater().inflate(R.menu.keek_menu, menu);
        return true ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean       status = true ;
        switch (item.getItemId()) {

            // The keyboard is hidden before finish so it does not stay open after this screen
            // closes.
            case android.R.id.home:
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();
                break;
            case R.id.go:
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // Opens the site in whatever app handles ACTION_VIEW for https; if no app can,
                // startActivity throws ActivityNotFoundException.
                intent.setData(Uri.parse("https://www.k.to"));
                startActivity(intent);

                break ;
            default:
                // Unhandled items go to the superclass, and its result is returned.
                status = super.onOptionsItemSelected(item);
                break;
        }

        return status;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        try {
            // Processes a "sharedurl" extra still on the intent. After onCreate has removed it,
            // this does nothing; the catch keeps any failure here from stopping the resume.
            if (getIntent().hasExtra("sharedurl")){
                textField.setText(UrlUtils.extractUrl(getIntent().getStringExtra("sharedurl")));
                url = textField.getText().toString();
                prgDialog.setMessage("Loading...");
                prgDialog.show();


                asynReadyToRun();


                getIntent().removeExtra("sharedurl");
            }
        }catch (Exception e){
            e.getStackTrace();
        }


        // On two booleans, & evaluates both sides but gives the same result as &&. Active is
        // already true here because onStart runs before onResume, so a deferred result is shown
        // now.
        if (active&dialogPending) {
            dialogPending = false;

            showDownloadDialog();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();

        // From here on, results open the dialog directly instead of being deferred.
        active = true ;
    }

    @Override
    protected void onStop() {
        super.onStop();


        // Results that arrive after this point are deferred through dialogPending until the next
        // onResume.
        active = false ;
    }

}
