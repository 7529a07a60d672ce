/*
 * Lists the files in WhatsApp's hidden status folder on external storage, newest first, and shows
 * ads chosen by the R.string.ads setting. onCreate sets up the action bar, a banner, the
 * RecyclerView and a PermissionRequester for write storage access, with loadMedia as the action to
 * run after. onResume builds a new requester and asks again. When the system reports the result, a
 * grant restarts the activity after half a second and a denial goes to the requester's onDenied.
 * Interstitial timing uses the static counter kept in MainActivity.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;
import app.media.PermissionRequester;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

public class whatsappapi extends AppCompatActivity {

    /**
     * Replaced on every onResume, so the denial path in onRequestPermissionsResult calls onDenied
     * on the most recent requester.
     */
    PermissionRequester mPermission;

    private RecyclerView mRecyclerView;

    /**
     * Set by loadMedia, then sorted in place and handed to the adapter. It is not cleared at the
     * start of loadMedia, so an earlier listing stays if a later listFiles call is skipped.
     */
    File[] whatsappStatusFiles;
    File whatsappStatusFile;
    Uri whatsappStatusUri;
    String whatsappStatus;
    File file;

    /**
     * Must match the case label in onRequestPermissionsResult, or the result of the request is not
     * handled there.
     */
    final int CODE_REQUEST_PERMISSION_STORAGE = 123;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.whatsappapi);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_whatsappapi));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.whatsapp)));
        }


        // Each ads mode puts its banner into the same unitads container; a value other than "1",
        // "2" or "3" adds no banner and no interstitial.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {
                Random r = new Random();
                // nextInt(2) returns 0 or 1, so each banner path is taken about half the time.
                int chooseAds = r.nextInt(2);

                switch (chooseAds) {
                    case 0:
                        LinearLayout adContainer = (LinearLayout) findViewById(R.id.unitads);
                        AdLoader.loadBanner(this, adContainer);
                        break;

                    case 1:
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        WindowManager windowManager = getWindowManager();
                        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                        int widthPixels = displayMetrics.widthPixels;

                        if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            float dpValue = AndroidUtils.pxToDp(widthPixels, this);

                            // The screen width in pixels goes through AndroidUtils.pxToDp, and 70
                            // is subtracted. For example, a result of 360 gives 290, which is at
                            // least 280, so the 280x150 size is requested. A result of 320 gives
                            // 250, so the default banner is loaded.
                            if (dpValue - 70 >= 280) {
                                LinearLayout adContainerG = (LinearLayout) findViewById(R.id.unitads);
                                AdLoader.loadBanner(this, adContainerG, new AdSize(280, 150));
                            } else {
                                LinearLayout adContainerG = (LinearLayout) findViewById(R.id.unitads);
                                AdLoader.loadBanner(this, adContainerG);
                            }
                        } else {
                            LinearLayout adContainerG = (LinearLayout) findViewById(R.id.unitads);
                            AdLoader.loadBanner(this, adContainerG);
                        }

                        break;
                }
            } catch (Exception e) {
                // Any exception in the random path falls back to the plain banner. If that also
                // fails, the error is dropped and the screen carries on without an ad.
                try {
                    LinearLayout adContainerG = (LinearLayout) findViewById(R.id.unitads);
                    AdLoader.loadBanner(this, adContainerG);
                } catch (Exception errorLoadingBanner) {
                    errorLoadingBanner.getStackTrace();
                }

            }


        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                // The SDK is initialised with the app id before the Banner view is created and
                // added to the container.
                StartAppSDK.init(this, StartAppIds.appId, true);
                LinearLayout startAppBannerLL;
                Banner startAppBanner;

                startAppBannerLL = (LinearLayout) findViewById(R.id.unitads);

                startAppBanner = new Banner(this);

                startAppBannerLL.addView(startAppBanner);
            } catch (Exception e) {
                e.getStackTrace();
            }

        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout adContainerFacebook = (LinearLayout) findViewById(R.id.unitads);

                // This mode uses a fixed 320x50 banner built with the configured banner id.
                AdView adView = new AdView(this, FacebookAdIds.bannerId, com.facebook.ads.AdSize.BANNER_320_50);
                adContainerFacebook.addView(adView);

                //load the ad
                adView.loadAd();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }


        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // The list's own size does not change with its item contents, so the RecyclerView can skip
        // re-measuring itself.
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);


        /** PERMISSION HANDLE **/
        Runnable actionAfter = new Runnable() {
            @Override
            public void run() {
                loadMedia();
            }
        };
        // Only WRITE_EXTERNAL_STORAGE is requested, which is why onRequestPermissionsResult checks
        // only grantResults[0].
        mPermission = new PermissionRequester(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                actionAfter,
                CODE_REQUEST_PERMISSION_STORAGE);

        mPermission.request(this);
        /** PERMISSION HANDLE END **/


        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            // Each opening of this screen either advances the shared counter or, once it equals
            // adsInterDisplay, tries to show the interstitial and resets to 0. For example, with
            // adsInterDisplay 3 the counter goes 0, 1, 2, 3 over four openings, and the fifth
            // shows the ad. If the ad is not ready, a load is started and the counter stays put,
            // so the next opening tries again.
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
            // Same counter rule, using the StartApp interstitial's ready state.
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
            // Same counter rule, using the Facebook interstitial's loaded state.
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
        getMenuInflater().inflate(R.menu.whatsapp_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Hides the soft keyboard, if a view has focus, before the activity closes.
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();
                return true;

            case R.id.go:
                // Opens the app with this package name, going by the helper's name, or sends the
                // user to install it.
                AndroidUtils.launchOrInstallApp("com.whatsapp", getApplicationContext());
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    void loadMedia() {
        // The hidden .Statuses folder sits under WhatsApp/Media at the root of primary external
        // storage.
        whatsappStatus = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses";
        whatsappStatusFile = new File(whatsappStatus);
        whatsappStatusUri = Uri.fromFile(whatsappStatusFile);

        String state = Environment.getExternalStorageState();
        ArrayList list = new ArrayList();

        // Files are read only when storage is mounted and the path is a directory. listFiles
        // returns null on an I/O error, so that case is checked before looping.
        if (Environment.MEDIA_MOUNTED.equals(state) && whatsappStatusFile.isDirectory()) {
            whatsappStatusFiles = whatsappStatusFile.listFiles();
            if (whatsappStatusFiles != null) {
                for (File aFile : whatsappStatusFiles) {
                    file = aFile;
                    String name = file.getName();
                    list.add(name);
                }
            }
        }


        // The same checks are repeated so that sorting and binding are skipped when no listing
        // could be read.
        if (whatsappStatusFiles != null && Environment.MEDIA_MOUNTED.equals(state) && whatsappStatusFile.isDirectory()) {
            // newest first
            Arrays.sort(whatsappStatusFiles, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // Sorts by descending modification time, comparing directly instead of
                    // subtracting longs. For example, a file stamped 2000 ms against one stamped
                    // 1000 ms returns -1, so the 2000 ms file comes first. Equal times return 0
                    // and keep their relative order.
                    if (o1.lastModified() > o2.lastModified()) {
                        return -1;
                    } else if (o1.lastModified() < o2.lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });


            // An empty folder only shows a toast, and no new adapter is set.
            if ((whatsappStatusFiles.length <= 0)) {
                Toast.makeText(this, "No items to display", Toast.LENGTH_LONG).show();
            } else {
                // The adapter receives the sorted array itself, so its order is newest first.
                RecyclerView.Adapter<whatsappAdapter.ViewHolder> adapter = new whatsappAdapter(this, whatsappStatusFiles);
                mRecyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case CODE_REQUEST_PERMISSION_STORAGE: {
                // An empty grantResults, as when the request is interrupted, falls to the denied
                // branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Finishing and starting the same intent recreates the activity, so
                            // onCreate runs again with the permission now held and the list is
                            // loaded. The 500 ms delay lets the permission dialog close first.
                            finish();
                            startActivity(getIntent());
                        }
                    }, 500);
                } else {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // whatsappapi.this is needed because inside the Runnable, this refers
                            // to the Runnable.
                            mPermission.onDenied(whatsappapi.this);
                        }
                    }, 500);
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so the request is made twice on first launch.
        // It is made again after every return to this screen, which reloads the list each time the
        // permission is already held.
        super.onResume();

        /** PERMISSION HANDLE **/
        Runnable actionAfter = new Runnable() {
            @Override
            public void run() {
                loadMedia();
            }
        };
        mPermission = new PermissionRequester(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                actionAfter,
                CODE_REQUEST_PERMISSION_STORAGE);

        mPermission.request(this);
        /** PERMISSION HANDLE END **/
    }


}
