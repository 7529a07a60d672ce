/*
 * Hosts the app's home screen, with a navigation drawer, an options menu and a list of downloader
 * cards; each service is switched on by a string resource that reads "on". onCreate picks an ad
 * network from the ads resource ("1", "2" or "3"), writes first-run preferences, and prepares an
 * interstitial in static fields. It then forwards any URL waiting in sharedFile.url to a matching
 * downloader screen, and builds the card list last because loadMedia needs the RecyclerView it has
 * just set up. onResume repeats the URL forwarding, and onStart and onStop keep the static active
 * flag in step with visibility.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import ads.AdLoader;
import ads.FacebookAdIds;
import ads.StartAppIds;

import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Implements the drawer's item listener itself, so onCreate registers this activity as the
 * NavigationView's listener.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * True from onStart until onStop. Being static, it is shared by every instance and readable
     * anywhere in the package.
     */
    static boolean active = false;
    public static ArrayList<Long> downloadid = new ArrayList<>();

    /**
     * Package-visible static handles assigned in onCreate; they outlive this activity instance and
     * stay null for any ad network that was not chosen.
     */
    static SharedPreferences sharedPref;
    static int counter = 5, adsInterDisplay = 5;
    static InterstitialAd interstitialAdFB;
    static com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    /**
     * Loads a fresh AdMob interstitial into mInterstitialAd. That field is created only when the
     * ads resource is "1", so this must not be called under any other setting.
     */
    static void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }
    static StartAppAd startAppAd;

    FirebaseAnalytics mFirebaseAnalytics;
    private RecyclerView mRecyclerView;
    /**
     * Builds one card per enabled service and installs a new adapter over them. The RecyclerView
     * must already be found and given a layout manager, which onCreate does just before calling
     * this.
     */
    void loadMedia() {
        ArrayList<subLayoutMap> cards = new ArrayList<>();
        // A service is shown only when its flag reads "on" in any letter case, so "ON" also
        // enables it; any other value leaves the card out. The first constructor argument is a
        // fixed index from 0 to 11 that does not shift when earlier cards are skipped. For
        // example, with only Instagram and Twitter on, the list holds two cards, indexed 2 and 5.
        if (getResources().getString(R.string.service_facebook).toLowerCase().equals("on")) {
            subLayoutMap subform = new subLayoutMap(0,
                    ContextCompat.getDrawable(this, R.drawable.ic_file_download_white_24dp),
                    "Facebook Downloader",
                    ContextCompat.getColor(this, R.color.face));
            cards.add(subform);
        }

        if (getResources().getString(R.string.service_whatsapp).toLowerCase().equals("on")) {
            subLayoutMap subform = new subLayoutMap(1,
                    ContextCompat.getDrawable(this, R.drawable.ic_file_download_white_24dp),
                    "Whatsapp Downloader",
                    ContextCompat.getColor(this, R.color.whatsapp));
            cards.add(subform);
        }
        if (getResources().getString(R.string.service_instagram).toLowerCase().equals("on")) {
            subLayoutMap subform = new subLayoutMap(
                    2,
                    ContextCompat.getDrawable(
                            this, R.drawable.ic_file_download_white_24dp
                    ),
                    "Instagram Downloader",
                    ContextCompat.getColor(
                            this, R.color.insta)
            );
            cards.add(subform);
        }
        if (getResources().getString(R.string.service_instagramstory).toLowerCase().equals("on")) {
            subLayoutMap subform = new subLayoutMap(
                    3,
                    ContextCompat.getDrawable(
                            this, R.drawable.ic_file_download_white_24dp
                    ),
                    "Instagram Story Downloader",
                    ContextCompat.getColor(
                            this, R.color.insta)
            );
            cards.add(subform);
        }
        if (getResources().getString(R.string.service_instagramrepost).toLowerCase().equals("on")) {
            subLayoutMap subform = new subLayoutMap(
                    4,
                    ContextCompat.getDrawable(
                            this, R.drawable.ic_file_download_white_24dp
                    ),
                    "Instagram Repost",
                    ContextCompat.getColor(
                            this, R.color.insta)
            );
            cards.add(subform);
        }
        if (getResources().getString(R.string.service_twitter).toLowerCase().equals("on")) {
            subLayoutMap subform = new subLayoutMap(5,
                    ContextCompat.getDrawable(this, R.drawable.ic_file_download_white_24dp),
                    "Twitter Downloader",
                    ContextCompat.getColor(this, R.color.tweet));
            cards.add(subform);
        }
        if (getResources().getString(R.string.service_pinterest).toLowerCase().equals("on")) {
            subLayoutMap subform = new subLayoutMap(6,
                    ContextCompat.getDrawable(this, R.drawable.ic_file_download_white_24dp),
                    "Pinterest Downloader",
                    ContextCompat.getColor(this, R.color.pin));
            cards.add(subform);
        }

        if (getResources().getString(R.string.service_dailymotion).toLowerCase().equals("on")) {
            subLayoutMap subform = new subLayoutMap(7,
                    ContextCompat.getDrawable(this, R.drawable.ic_file_download_white_24dp),
                    "Dailymotion Downloader",
                    ContextCompat.getColor(this, R.color.daily));
            cards.add(subform);
        }

        if (getResources().getString(R.string.service_tumblr).toLowerCase().equals("on")) {
            subLayoutMap subform = new subLayoutMap(8,
                    ContextCompat.getDrawable(this, R.drawable.ic_file_download_white_24dp),
                    "Tumblr Downloader",
                    ContextCompat.getColor(this, R.color.tumb));
            cards.add(subform);
        }
        if (getResources().getString(R.string.service_vimeo).toLowerCase().equals("on")) {
            subLayoutMap subform = new subLayoutMap(9,
                    ContextCompat.getDrawable(this, R.drawable.ic_file_download_white_24dp),
                    "Vimeo Downloader",
                    ContextCompat.getColor(this, R.color.vim));
            cards.add(subform);
        }

        if (getResources().getString(R.string.service_vine).toLowerCase().equals("on")) {
            subLayoutMap subform = new subLayoutMap(10,
                    ContextCompat.getDrawable(this, R.drawable.ic_file_download_white_24dp),
                    "Vine Downloader",
                    ContextCompat.getColor(this, R.color.vin));
            cards.add(subform);
        }

        if (getResources().getString(R.string.service_keek).toLowerCase().equals("on")) {
            subLayoutMap subform = new subLayoutMap(11,
                    ContextCompat.getDrawable(this, R.drawable.ic_file_download_white_24dp),
                    "Keek Downloader",
                    ContextCompat.getColor(this, R.color.k));
            cards.add(subform);
        }

        // specify an adapter
        RecyclerView.Adapter mAdapter = new subLayoutClass(this, cards);
        // A brand-new adapter replaces any earlier one, so calling loadMedia again rebuilds the
        // list from the current flags.
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first Back press and only closes. Back reaches the StartApp
        // hook and the default handling, which finishes the activity, only once the drawer is
        // shut.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
                // startAppAd is assigned in onCreate under this same "2" setting, so it is set
                // whenever this line runs.
                startAppAd.onBackPressed();
            }
            super.onBackPressed();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Ads setting "1" goes through AdLoader, "2" through StartApp and "3" through Facebook
        // Audience Network; any other value shows no banner.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {
                // nextInt(2) yields 0 or 1 with equal odds: case 0 always loads the default
                // banner, and case 1 may ask for a larger 280 by 150 size.
                switch (new Random().nextInt(2)) {
                    case 0:
                        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.unitads));
                        break;
                    case 1: {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        // Starts from the screen width in pixels; the larger size is considered
                        // only when the admobNative resource reads "on".
                        int audienceNetworkAdWidth = displayMetrics.widthPixels;
                        if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            // The converted width less a 70 margin must reach 280. A converted
                            // width of 360 gives 290 and loads 280 by 150, while 320 gives 250 and
                            // falls back to the default banner.
                            audienceNetworkAdWidth = (int) (AndroidUtils.pxToDp(audienceNetworkAdWidth, this) - 70);
                            if (audienceNetworkAdWidth >= 280) {
                                AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.unitads), new AdSize(280, 150));
                            } else AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.unitads));
                        } else AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.unitads));

                        break;
                    }
                }
            } catch (Exception e) {
            // If the chosen path throws, the code retries once with the default banner, and a
            // second failure is swallowed so the rest of onCreate still runs.
            try {
                AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.unitads));
            }catch(Exception e1){
                e1.getStackTrace();
            }
        }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                // The SDK is initialised with the app id before a Banner view is created and added
                // to the ad container.
                StartAppSDK.init(this, StartAppIds.appId, true);
                LinearLayout layout = (LinearLayout) findViewById(R.id.unitads);
                layout.addView(new Banner(this));
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout layout = (LinearLayout) findViewById(R.id.unitads);
                // A 320 by 50 Facebook banner is added to the container first and then told to
                // load.
                AdView adView = new AdView(this, FacebookAdIds.bannerId, com.facebook.ads.AdSize.BANNER_320_50);
                layout.addView(adView);
                adView.loadAd();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // All app settings live in a private preferences file whose name comes from the
        // pref_appname resource.
        sharedPref = getSharedPreferences(
                getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);
        // The key defaults to true, so this block runs on a fresh install and then writes false,
        // which keeps it from running again.
        if(sharedPref.getBoolean("isFistTime", true)){
            String foldername = getResources().getString(R.string.foldername);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The download folder is created and recorded only on Android M or later. Below that,
            // pref_dir is not written here at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    String dir = Environment.getExternalStorageDirectory() + File.separator + foldername;
                    // mkdir creates only the last path segment, and its false result is ignored.
                    // An exception skips storing pref_dir, but the defaults below are still
                    // written.
                    if (!new File(dir).exists())
                        new File(dir).mkdir();
                    editor.putString(getResources().getString(R.string.pref_dir), dir);
                }catch (Exception e){
                    e.getMessage();
                }
            }
            // Seeds first-run defaults: the launch notification off, download notifications on,
            // the stored login and session fields blank, and the intro and saved-username flags
            // false.
            editor.putBoolean("isFistTime", false)
                    .putBoolean(getResources().getString(R.string.pref_notification), false)
                    .putBoolean(getResources().getString(R.string.pref_notificationdownloader), true)
                    .putString("user_id", "")
                    .putString("sessionID", "")
                    .putString("cookies", "")
                    .putString("csrf", "")
                    .putString("uname", "")
                    .putString("passwd", "")
                    .putBoolean("intro", false)
                    .putBoolean(getResources().getString(R.string.pref_usernamesaved), false);
            // apply writes asynchronously, but reads through sharedPref see the new values at
            // once, which the notification check below depends on.
            editor.apply();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // syncState draws the hamburger icon in step with the drawer's current open or closed
        // state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Creates the interstitial for the same network chosen for the banner; settings other than
        // "1", "2" or "3" leave all three handles null.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            mInterstitialAd.setAdUnitId(AdLoader.interstitialUnitId);
            // Each close requests the next ad, so one is normally loaded before it is next needed.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Load the next interstitial.
                    requestNewInterstitial();
                }
            });
            requestNewInterstitial();
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            startAppAd = new StartAppAd(this);
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            interstitialAdFB = new InterstitialAd(getApplicationContext(), FacebookAdIds.interstitialPlacementId);
            interstitialAdFB.loadAd();
        }
        // The true default applies only when the key is missing. The first-run block has already
        // stored false, so the notification shows only after the preference is switched on
        // elsewhere.
        if (sharedPref.getBoolean(getResources().getString(R.string.pref_notification), true)) {
            try {
                int icon = R.mipmap.ic_launcher;
                AndroidUtils.showNotification(getResources().getString(R.string.app_name), "Click here to start download video!", icon, this, MainActivity.class);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        try {
            // The pending URL is cleared before dispatch, so the onResume that follows onCreate
            // finds it empty and does not open the target screen a second time. A null url throws
            // here and is caught, so nothing is forwarded.
            if (!sharedFile.url.isEmpty()) {
                String url = sharedFile.url;
                sharedFile.url = "";
                sharedURLTransfer(url);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Must be found before loadMedia runs, because loadMedia sets its adapter.
        mRecyclerView = findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));


        // Runs last, after the RecyclerView has its fixed-size setting and its linear layout
        // manager.
        loadMedia();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Uses the same flags as loadMedia, so a service hidden from the card list is also hidden
        // from this menu; any value other than "on" hides it. The help item is never hidden here.
        if (!getResources().getString(R.string.service_facebook).toLowerCase()
                .equals("on")) {
            menu.findItem(R.id.gofacebook).setVisible(false);
        }
        if (!getResources().getString(R.string.service_whatsapp).toLowerCase()
                .equals("on")) {
            menu.findItem(R.id.gowhatsapp).setVisible(false);
        }
        if (!getResources().getString(R.string.service_instagram).toLowerCase()
                .equals("on")) {
            menu.findItem(R.id.goinstagram).setVisible(false);
        }
        if (!getResources().getString(R.string.service_instagramstory).toLowerCase()
                .equals("on")) {
            menu.findItem(R.id.goinstagrams).setVisible(false);
        }
        if (!getResources().getString(R.string.service_instagramrepost).toLowerCase()
                .equals("on")) {
            menu.findItem(R.id.goinstagramr).setVisible(false);
        }
        if (!getResources().getString(R.string.service_twitter).toLowerCase()
                .equals("on")) {
            menu.findItem(R.id.gotwitter).setVisible(false);
        }
        if (!getResources().getString(R.string.service_pinterest).toLowerCase()
                .equals("on")) {
            menu.findItem(R.id.gopinterest).setVisible(false);
        }
        if (!getResources().getString(R.string.service_dailymotion).toLowerCase()
                .equals("on")) {
            menu.findItem(R.id.godailymotion).setVisible(false);
        }
        if (!getResources().getString(R.string.service_tumblr).toLowerCase()
                .equals("on")) {
            menu.findItem(R.id.gotumblr).setVisible(false);
        }
        if (!getResources().getString(R.string.service_vimeo).toLowerCase()
                .equals("on")) {
            menu.findItem(R.id.govimeo).setVisible(false);
        }
        if (!getResources().getString(R.string.service_vine).toLowerCase()
                .equals("on")) {
            menu.findItem(R.id.govine).setVisible(false);
        }
        if (!getResources().getString(R.string.service_keek).toLowerCase()
                .equals("on")) {
            menu.findItem(R.id.gokeek).setVisible(false);
        }
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The first four items open in-app screens. The rest open outside apps or end the process,
        // and every branch falls through to close the drawer.
        if (id == R.id.queue) {
            startActivity(new Intent(this, queue.class));
        } else if (id == R.id.myvideo) {
            startActivity(new Intent(this, recyclerview.class));
        } else if (id == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.help) {
            startActivity(new Intent(this, guideapp.class));
        } else if (id == R.id.rateus) {
            // Tries the store app's market: scheme first. If no activity handles it,
            // ActivityNotFoundException leads to the same listing on the web.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(
                                "market://details?id=" + getPackageName()
                        )
                ));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())
                ));
            }
        } else if (id == R.id.sharethisapp) {
            // Shares a fixed promo text that carries the store link built from this package name.
            AndroidUtils.shareText(
                    "best tech for #androidapps #facebook" +
                            " \n https://play.google.com/store/apps/details?id=" + getPackageName() + " \n", this);
        } else if (id == R.id.moreapp) {
            // Searches the store for the publisher named in the developer resource, with the same
            // market-then-web fallback as rate us.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:" + getResources().getString(R.string.developer)
                        )));
            } catch (android.content.ActivityNotFoundException anfe) {

                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/search?q=pub:" +
                                getResources().getString(R.string.developer))));
            }
        } else if (id == R.id.quit) {
            // finish alone would leave the process alive; System.exit(0) ends it at once, along
            // with any other activities.
            finish();
            System.exit(0);
        } else if (id == R.id.privacy) {
            try {
                // Any failure to find a browser is caught, and the drawer still closes.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://apps.example/privacy"));
                startActivity(browserIntent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else if (id == R.id.feedback) {
            try {
                // ACTION_SENDTO with a mailto URI limits the choice to email apps. The URL-encoded
                // package name becomes the subject.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"
                        + "feedback" + "@" + "apps" + "."
                        + "example" + "?subject=" + Uri.encode(getPackageName())));
                startActivity(emailIntent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        // The drawer closes after every item, including ones that match no branch, and returning
        // true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.godailymotion:
                startActivity(new Intent(this, dailymotion.class));
                return true;
            case R.id.govine:
                startActivity(new Intent(this, vine.class));
                return true;
            case R.id.govimeo:
                startActivity(new Intent(this, vimeo.class));
                return true;
            case R.id.gotumblr:
                startActivity(new Intent(this, tumblr.class));
                return true;
            case R.id.gopinterest:
                startActivity(new Intent(this, pinterest.class));
                return true;
            case R.id.gotwitter:
                startActivity(new Intent(this, tweetapi.class));
                return true;
            case R.id.gohelp:
                startActivity(new Intent(this, guideapp.class));
                return true;
            case R.id.gokeek:
                startActivity(new Intent(this, keek.class));
                return true;
            case R.id.gofacebook:
                startActivity(new Intent(this, faceapi.class));
                return true;
            case R.id.gowhatsapp:
                startActivity(new Intent(this, whatsappapi.class));
                return true;
            case R.id.goinstagram:
                startActivity(new Intent(this, instaapi.class));
                return true;
            case R.id.goinstagrams:
                startActivity(new Intent(this, getaway.class));
                return true;
            case R.id.goinstagramr:
                startActivity(new Intent(this, instarepost_1.class));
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
        // Catches URLs placed in sharedFile.url while this activity was already running, which
        // onCreate alone would miss.
        super.onResume();
        try {
            if (!sharedFile.url.isEmpty()) {
                String url = sharedFile.url;
                sharedFile.url = "";
                sharedURLTransfer(url);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with onStop, so active is true only while the screen is visible.
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared when the screen is no longer visible.
        active = false;
    }

    /**
     * Sends the URL to the first downloader whose domain text appears in the lowercased URL,
     * passing it as the sharedurl extra. Order matters, because the first match wins. A URL that
     * matches nothing starts no screen, and Facebook and WhatsApp links are never routed here.
     */
    void sharedURLTransfer(String url) {
        if (url.toLowerCase().contains("twitter.com")) {
            Intent intent = new Intent(MainActivity.this, tweetapi.class);
            intent.putExtra("sharedurl", url);
            startActivity(intent);
        } else if (url.toLowerCase().contains("instagram.com")) {
            Intent intent = new Intent(MainActivity.this, instaapi.class);
            intent.putExtra("sharedurl", url);
            startActivity(intent);
        } else if (url.toLowerCase().contains("pinterest.com") ||
                url.toLowerCase().contains("pin.it")) {
            Intent intent = new Intent(MainActivity.this, pinterest.class);
            intent.putExtra("sharedurl", url);
            startActivity(intent);
        } else if (url.toLowerCase().contains("dailymotion.com") ||
                url.toLowerCase().contains("dai.ly")) {
            Intent intent = new Intent(MainActivity.this, dailymotion.class);
            intent.putExtra("sharedurl", url);
            startActivity(intent);
        } else if (url.toLowerCase().contains("keek.com") ||
                url.toLowerCase().contains("www.k.to")) {
            Intent intent = new Intent(MainActivity.this, keek.class);
            intent.putExtra("sharedurl", url);
            startActivity(intent);
        } else if (url.toLowerCase().contains("tumblr.com")) {
            Intent intent = new Intent(MainActivity.this, tumblr.class);
            intent.putExtra("sharedurl", url);
            startActivity(intent);
        } else if (url.toLowerCase().contains("vimeo.com")) {
            Intent intent = new Intent(MainActivity.this, vimeo.class);
            intent.putExtra("sharedurl", url);
            startActivity(intent);
        } else if (url.toLowerCase().contains("vine.co")) {
            Intent intent = new Intent(MainActivity.this, vine.class);
            intent.putExtra("sharedurl", url);
            startActivity(intent);
        }
    }

}
