/*
 * Shows the media items of one user, taken from instagram.userResults as left by an earlier fetch,
 * in a three-column grid and lets them be saved through the download queue. onCreate places a
 * banner ad chosen by the ads string resource and advances the interstitial counter shared on
 * MainActivity. It then sets the title from the first item, binds userDataa to the static grid and
 * wires the download-all button. Each download asks for storage write permission through a
 * PermissionRequester kept in mPermission, and onRequestPermissionsResult hands the system's
 * answer to whichever requester was stored last. Target folders come from mBaseFolderPath, which
 * reads or fills a shared preference.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;
import app.media.DownloadUtils;
import app.media.PermissionRequester;
import app.media.UrlUtils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import ads.AdLoader;
import ads.FacebookAdIds;
import ads.StartAppIds;

import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdSize;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class userData extends AppCompatActivity {

    /**
     * Static, so each onCreate overwrites it and loadUserData always targets the grid of the most
     * recently created screen.
     */
    static RecyclerView mRecyclerView;
    LinearLayout downloadall;
    /**
     * Refers to the same list object as instagram.userResults rather than a copy; the title, the
     * grid and download-all all read it.
     */
    ArrayList<instagram.usermapdata> userdataarr;
    /**
     * Set by a download-all tap here or by a cell's download tap in userDataa, so only the latest
     * requester receives the permission result.
     */
    PermissionRequester mPermission;
    /**
     * Shared with userDataa so that this activity's result handler recognises storage requests
     * made from either place.
     */
    static int CODE_REQUEST_PERMISSION_STORAGE = 1213;

    /**
     * Builds a fresh adapter over the given list and attaches it to the static grid, so onCreate
     * must have assigned mRecyclerView before this runs.
     */
    void loadUserData(Activity act, ArrayList<instagram.usermapdata> usermapdata) {
        userDataa adapter = new userDataa(act, usermapdata);
        mRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the save folder: the path stored under the pref_dir key if it is anything but the
     * "DEFAULT" fallback, otherwise a path built from external storage. In both branches the
     * folder is created when missing; mkdir makes only the last level, so its parent must already
     * exist.
     */
    String mBaseFolderPath() {
        String path;
        if (!MainActivity.sharedPref.getString(getResources().getString(R.string.pref_dir), "DEFAULT")
                .equals("DEFAULT")) {
            path = MainActivity.sharedPref.getString(getResources().getString(R.string.pref_dir),
                    "DEFAULT");
            File pathfile = new File(path);
            if (!pathfile.exists()) {
                pathfile.mkdir();
            }
        } else {
            // For example, a foldername resource of Stories gives the Stories folder directly
            // under the external storage root.
            path = Environment.getExternalStorageDirectory() + File.separator + (getResources()
                    .getString(R.string.foldername));
            File pathfile = new File(path);
            //folder not exit ? create it
            if (!pathfile.exists()) {
                pathfile.mkdir();
            }
            // Storing the built default means later calls take the first branch and read it back.
            SharedPreferences.Editor editor = MainActivity.sharedPref.edit();
            editor.putString(getResources().getString(R.string.pref_dir), path);
            editor.apply();
        }
        return path;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.userdata);

        // The ads resource selects the banner network. "1" loads through AdLoader, "2" initialises
        // StartApp and adds its banner, and "3" adds and loads a Facebook banner of 320 by 50; any
        // other value shows no banner.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {

                Random r = new Random();
                // Two cases with equal chance: case 0 always loads the standard banner, and case 1
                // may ask for a 280 by 150 size.
                switch (r.nextInt(2)) {
                    case 0:
                        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        break;
                    case 1:
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        // pxToDp converts the width for the check below.
                        int screenWidthPx = displayMetrics.widthPixels;
                        if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            // The larger size is used only when the width in dp, less 70, is at
                            // least 280. A 360 dp screen gives 290 and qualifies, while a 320 dp
                            // screen gives 250 and falls back to the standard banner.
                            if (AndroidUtils.pxToDp(screenWidthPx, userData.this) - 70 >= 280) {
                                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads),
                                        new AdSize(280, 150));
                            } else {
                                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                            }
                        } else {
                            AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        }
                        break;

                }
            } catch (Exception e) {
                // If the chosen path throws, the standard banner is tried once more, and a second
                // failure is dropped.
                try {
                    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                StartAppSDK.init(this, StartAppIds.appId, true);
                LinearLayout layout = (LinearLayout) findViewById(R.id.unitads);
                Banner startAppBanner = new Banner(this);
                layout.addView(startAppBanner);
            } catch (Exception e) {
                e.getStackTrace();
            }

        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout layout = (LinearLayout) findViewById(R.id.unitads);
                AdView adView = new AdView(this, FacebookAdIds.bannerId, com.facebook.ads.AdSize.BANNER_320_50);
                layout.addView(adView);
                adView.loadAd();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        // Interstitial pacing uses the same network choice. MainActivity.counter rises by one per
        // opening until it equals adsInterDisplay; then a ready ad is shown and the counter reset
        // to 0. An ad that is not ready is requested instead and the counter is kept, so the next
        // opening tries again. With adsInterDisplay at 3 and the counter at 0, three openings
        // raise it to 3 and the fourth shows the ad.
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
        // The results of the preceding fetch must already be in place, since size() is called on
        // this list below.
        userdataarr = instagram.userResults;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title is the first item's username after an @; with no items it is a bare @.
            if (userdataarr.size() > 0) {
                getSupportActionBar().setTitle("@" + userdataarr.get(0).getUsername());
            } else {
                getSupportActionBar().setTitle("@");
            }
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        downloadall = (LinearLayout) findViewById(R.id.downloadall);
        mRecyclerView = (RecyclerView) findViewById(R.id.userdata);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);


        // An empty result still opens the screen, but it shows a cancellable notice in place of
        // the grid.
        if (userdataarr.size() > 0) {
            loadUserData(userData.this, userdataarr);
        } else {
            new AlertDialog.Builder(userData.this).setCancelable(true).setMessage("Please Try Other Users.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }

        downloadall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Queues one download per item. Each pass builds its own runnable around that
                // item's link; one requester then runs them all once the permission is held.
                if (userdataarr.size() > 0) {
                    final ArrayList<Runnable> downloads = new ArrayList<>();
                    for (final instagram.usermapdata d : userdataarr) {
                        // Final so the runnable below can capture it; each pass of the loop gets
                        // its own link.
                        final String downloadLink;

                        // Videos save their video URL and every other item saves its picture URL.
                        if (d.getIsVideo()) {
                            downloadLink = d.getVideo();
                        } else {
                            downloadLink = d.getPicture();
                        }
                        Runnable onPermissionGranted = new Runnable() {
                            @Override
                            public void run() {
                                // The folder and name are computed only when the runnable runs
                                // after permission. Each item gets a fresh newFileName prefix
                                // before the name taken from its URL, and the returned download id
                                // is added to MainActivity.downloadid.
                                String destFileName = mBaseFolderPath() + File.separator
                                        + AndroidUtils.newFileName() + UrlUtils.getFileName(downloadLink);
                                MainActivity.downloadid.add(DownloadUtils.enqueueDownload(userData.this,
                                        downloadLink, destFileName, true));
                                Toast.makeText(userData.this, "Download started ...",
                                        Toast.LENGTH_LONG).show();

                            }
                        };
                        downloads.add(onPermissionGranted);
                    }


                    // One requester covers the whole batch, so a single grant starts every queued
                    // download in list order; it replaces any earlier requester held in
                    // mPermission.
                    mPermission = new PermissionRequester(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            new Runnable() {
                                @Override
                                public void run() {
                                    for (Runnable download : downloads) download.run();
                                }
                            },
                            CODE_REQUEST_PERMISSION_STORAGE
                    );


                    mPermission.request(userData.this);
                }

            }
        });
    }

    /** Hands the storage answer to the requester of the last download tap (here or in a cell). */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with another request code, or arriving when no download has been tapped, are
        // ignored. Only grantResults[0] is checked, matching the single permission asked for, and
        // an empty array counts as a denial.
        if (requestCode == CODE_REQUEST_PERMISSION_STORAGE && mPermission != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mPermission.onGranted(this);
            } else {
                mPermission.onDenied(this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow closes this screen and returns to whatever opened it.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
