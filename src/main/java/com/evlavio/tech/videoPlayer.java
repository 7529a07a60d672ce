/*
 * Plays one video, whose path arrives in the "vid" intent extra, in a VideoView with a
 * MediaController, behind a cancelable buffering dialog. onCreate sets up the Up button, adds a
 * banner chosen by the R.string.ads value, reads the extra, binds the view and creates the dialog,
 * and only then calls PlayVideo. Playback starts in the prepared callback. If setup throws, the
 * activity finishes and the path is passed to AndroidUtils.openFile instead.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;

import android.app.ProgressDialog;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import ads.AdLoader;
import ads.FacebookAdIds;
import ads.StartAppIds;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class videoPlayer extends AppCompatActivity {

    /**
     * Replaced in onCreate only when the intent carries a "vid" extra; PlayVideo parses whatever
     * value it holds at that point.
     */
    private String videoPath = "";
    /**
     * This screen's buffering dialog. The prepared listener and the error path both dismiss it.
     */
    private ProgressDialog progressDialog;
    VideoView videoView;

    /**
     * Wires the controller and URI to videoView and defers start() to the prepared callback, so
     * the buffering dialog stays up until the player can begin. An exception while wiring sends
     * control to the catch block, which closes the screen and hands the path elsewhere.
     */
    private void PlayVideo() {
        try{
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            Uri video = Uri.parse(videoPath);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(video);
            videoView.requestFocus();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    progressDialog.dismiss();
                    videoView.start();
                }
            });
        }catch (Exception e){
            progressDialog.dismiss();
            System.out.println("Video Play Error :"+e.toString());
            // finish() only schedules the close, so the activity is still usable as the context
            // passed to openFile below; a failure there is caught and ignored.
            finish();

            try{

                AndroidUtils.openFile(videoPath,videoPlayer.this);

            }catch (Exception d){
                d.getStackTrace();
            }

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoview);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        LinearLayout adsbox = (LinearLayout) findViewById(R.id.unitads);

        // The ads string selects the banner source: "1" uses AdLoader, "2" a StartApp banner, "3"
        // a Facebook 320x50 banner; any other value adds none.
        if (videoPlayer.this.getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            AdLoader.loadBanner(videoPlayer.this, adsbox);
        }
        else if (videoPlayer.this.getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                StartAppSDK.init(videoPlayer.this, StartAppIds.appId, true);
                Banner startAppBanner = new Banner(videoPlayer.this);
                adsbox.addView(startAppBanner);
            }catch (Exception e){e.getStackTrace();}
        }
        else if (videoPlayer.this.getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                AdView adView = new AdView(videoPlayer.this, FacebookAdIds.bannerId, AdSize.BANNER_320_50);
                adsbox.addView(adView);
                adView.loadAd();
            }catch (Exception e){e.getStackTrace();}
        }

        if (this.getIntent().hasExtra("vid")) {
            this.videoPath = getIntent().getStringExtra("vid");
        }

        videoView = (VideoView) findViewById(R.id.videoView);
        // Must exist before PlayVideo, because its prepared listener and its catch block both call
        // dismiss on this field.
        progressDialog = ProgressDialog.show(this, "", "Buffering video...", true);
        progressDialog.setCancelable(true);
        PlayVideo();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
