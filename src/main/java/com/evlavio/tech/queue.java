/*
 * Shows a full-screen list with a banner on top and a RecyclerView whose rows come from a
 * queueAdapter built over MainActivity.downloadid. onCreate sets the fullscreen flag before
 * setContentView, places a banner chosen by the ads string resource, then attaches a vertical
 * LinearLayoutManager and the adapter. The home button finishes the activity.
 */
package com.evlavio.tech;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.media.AndroidUtils;

import ads.AdLoader;
import ads.FacebookAdIds;
import ads.StartAppIds;

import com.google.android.gms.ads.AdSize;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.Random;

public class queue extends AppCompatActivity {
    RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The flag is set before setContentView; if it fails the screen still opens, just not
            // full screen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.getStackTrace();
        }
        setContentView(R.layout.recycler_queue);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_queue));
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // "1" picks at random between the default AdLoader banner and, with admobNative "on" and
        // width in dp minus 70 at least 280, a 280x150 one; "2" uses StartApp and "3" Facebook;
        // other values show no banner.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {
                switch (new Random().nextInt(2)) {
                    case 1:
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int width = displayMetrics.widthPixels;
                        if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            if (((AndroidUtils.pxToDp(width, this)) - 70) >= 280)
                                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads), new AdSize(280, 150));
                            else
                                AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        } else {
                            AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        }
                        break;
                    case 0:
                        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        break;
                }
            } catch (Exception e) {
                // Any failure in the random choice falls back to the default banner, and a second
                // failure is ignored.
                try {
                    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                } catch (Exception ee) {
                    ee.getStackTrace();
                }
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                StartAppSDK.init(this, StartAppIds.appId, true);
                LinearLayout layout = (LinearLayout) findViewById(R.id.unitads);
                layout.addView(new Banner(this));
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout layout = (LinearLayout) findViewById(R.id.unitads);
                com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this, FacebookAdIds.bannerId, com.facebook.ads.AdSize.BANNER_320_50);
                layout.addView(adView);
                adView.loadAd();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_queue);
        // Tells the RecyclerView that changes to the adapter's items do not change its own size,
        // so it can skip measuring itself again.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The rows come from the static MainActivity.downloadid, so the list reflects that shared
        // state as it is when the screen opens.
        mAdapter = new queueAdapter(this, MainActivity.downloadid);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
