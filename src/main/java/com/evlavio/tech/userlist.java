/*
 * Lists accounts from a background fetch of the reels tray, and each one can be opened to see its
 * media. onCreate places a banner ad and creates a static progress dialog and a static list view,
 * then starts userlistData. That task calls instagram.getUserList off the main thread and, on
 * success, binds userlista over instagram.userList in the static list view. The options menu
 * reopens the intro screen, logs out by blanking the stored credentials, or closes the screen.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import ads.AdLoader;
import ads.FacebookAdIds;
import ads.StartAppIds;

import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdSize;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.lang.ref.WeakReference;
import java.util.Random;

public class userlist extends AppCompatActivity {

    /**
     * Static so the static task can reach it; each onCreate overwrites it with the newest screen's
     * list.
     */
    static RecyclerView mRecyclerView;
    /**
     * Shared with the task, which dismisses it only when it is showing.
     */
    static ProgressDialog prgDialog;

    void loadUserList() {
        // The task receives only a weak reference, so it does not keep this activity alive.
        userlistData task = new userlistData(new WeakReference<Activity>(userlist.this));
        task.execute();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.userlist);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("@" + MainActivity.sharedPref.getString("uname", ""));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor
                    (userlist.this, R.color
                            .insta)));
        }
        // The banner choice works as in userData: "1" picks at random between the standard size
        // and 280 by 150, which needs a screen at least 350 dp wide, "2" uses StartApp and "3"
        // uses Facebook.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {

                Random r = new Random();
                // Case 0 and case 1 are equally likely.
                switch (r.nextInt(2)) {
                    case 0:
                        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        break;
                    case 1:
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int screenWidthPx = displayMetrics.widthPixels;
                        if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            if (AndroidUtils.pxToDp(screenWidthPx, userlist.this) - 70 >= 280) {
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
                // A failure in the chosen path falls back to one standard banner attempt.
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
        // Not cancelable, so once shown it stays until the task dismisses it.
        prgDialog = new ProgressDialog(this);
        prgDialog.setCancelable(false);
        mRecyclerView = (RecyclerView) findViewById(R.id.userlist);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts only after mRecyclerView is assigned, because onPostExecute writes into it.
        loadUserList();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_instastory, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        // Settings closes this screen and opens the intro screen.
        if (id == R.id.action_settings) {
            finish();
            Intent i = new Intent(userlist.this, IntroActivity.class);
            startActivity(i);
            result = true;
        } else if (id == R.id.action_logout) {
            // Logout blanks every stored credential key and the in-memory user and session ids,
            // then opens the login screen and closes this one.
            MainActivity.sharedPref.edit().putString("user_id", "").putString("sessionID", "")
                    .putString("cookies", "").putString("csrf", "").putString("uname", "")
                    .putString("passwd", "").apply();
            instagram.setUserID("");
            instagram.setSessionID("");
            Intent intent = new Intent(userlist.this, LoginPage.class);
            startActivity(intent);
            finish();
            result = super.onOptionsItemSelected(item);
        } else if (id == android.R.id.home) {
            // Hides the soft keyboard, if some view has focus, before closing.
            View view = getCurrentFocus();
            if (view != null) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            finish();
            return true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * A static nested class holds no implicit reference to the activity, so it reaches the views
     * through the static fields and the activity through the weak reference.
     */
    public static class userlistData extends AsyncTask<String, String, Boolean> {

        private WeakReference<Activity> mWeakContext;

        userlistData(WeakReference<Activity> mWeakContext) {
            this.mWeakContext = mWeakContext;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on a worker thread, and the Boolean result is passed to onPostExecute on the
            // main thread.
            return instagram.getUserList("https://i.instagram.com/api/v1/feed/reels_tray/");
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // In both branches the dialog is dismissed if it is showing, so the message set just
            // before is not left on screen.
            if (success) {
                if (prgDialog != null && prgDialog.isShowing()) {
                    prgDialog.setMessage("Success");
                    prgDialog.dismiss();
                }

                // The adapter reads instagram.userList, which getUserList filled. The activity
                // from the weak reference is passed on as is, for image loading and for the next
                // fetch.
                userlista adapter = new userlista(mWeakContext.get(), instagram.userList);
                mRecyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else { // if failure
                if (prgDialog != null && prgDialog.isShowing()) {
                    prgDialog.setMessage("fail");
                    prgDialog.dismiss();
                }
            }

        }
    }

}
