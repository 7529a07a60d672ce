/*
 * Runs an in-app browser on the mobile Facebook site and turns the videos and images a user taps
 * into download offers. Scripts injected into each page make taps on media call getData through
 * the "mJava" bridge. That call, the onVSI and onVSSI bridge calls and the URL checks in the
 * WebViewClient fill the shared lists videolist, imagelist and m3u8list, which showDownloadDialog
 * filters and passes to a newDownloadDialog fragment. When a reported address is not a direct
 * video, sourceVideo fetches the page in the background, scrapes .mp4 links, retries once with a
 * desktop user agent and can fall back to reading an HLS playlist. The active and dialogPending
 * flags hold a result back until the activity is started again, and onCreate also sets up banner
 * and interstitial ads according to R.string.ads.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;
import app.media.UrlUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import ads.AdLoader;
import ads.FacebookAdIds;
import ads.StartAppIds;

import scripts.JsScripts;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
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

/**
 * One instance acts as the activity, as the page bridge and as the source of the download dialog.
 * The lint check is silenced because loadWebView registers this object with the WebView under two
 * names.
 */
@SuppressLint({"AddJavascriptInterface"})
public class faceapi extends AppCompatActivity {
    // True from onStart until onStop. Both network tasks and onResume read it to decide whether
    // the dialog can be shown now or must wait.
    boolean active = false;
    // Set when a lookup finishes while the activity is stopped. onResume clears it and shows the
    // dialog for the lists collected meanwhile.
    boolean dialogPending = false;
    // Body of the most recent response from either network task. Each task overwrites it in
    // onPostExecute before parsing it.
    String HTML;
    ImageButton back;
    LinearLayout bar;
    ImageButton exit;
    ImageButton home;
    // Range 0 to 100, matching the progress values WebChromeClient reports. It is hidden once a
    // page finishes.
    private ProgressBar mprogress;
    ImageButton next;
    // Non-cancelable "Loading ..." dialog shown while a lookup runs. Only code closes it:
    // showDownloadDialog or the not-found branches of the two tasks.
    ProgressDialog prgDialog;
    WebView webView;
    // Home address, set in loadWebView and reloaded by the home button.
    private String url = "";
    // Title handed to the dialog. showDownloadDialog cuts it to at most 200 characters.
    private String desc = "";
    // Address of the last runAsync lookup, kept so the desktop retry in async can fetch the same
    // page again.
    private String website = "";
    // Last direct video URL offered. sourceVideo ignores the same URL reported again, so one link
    // does not reopen the dialog.
    String saved = "";
    // Original page address of the last background lookup. A repeat of it starts no new fetch.
    String stored = "";
    String page = ""; // the address the WebView shows, set as each page starts
    // 0 means the desktop retry is still available for the current lookup; 1 means it has already
    // been started.
    int nextTry = 0;
    ArrayList<String> videolist = new ArrayList<>();
    ArrayList<String> imagelist = new ArrayList<>();
    ArrayList<String> m3u8list = new ArrayList<>();
    // Playlist address noted by sourceVideo when the reported URL contains ".m3u8", otherwise
    // empty. async falls back to it when no .mp4 links are found, and asyncm3u8 resolves relative
    // entries against it.
    String m3u8 = "";

    /**
     * Each report starts from new, empty lists and an empty title: the dialog already showing
     * keeps the lists it was handed.
     */
    void startReport() {
        this.imagelist = new ArrayList<>();
        this.videolist = new ArrayList<>();
        this.m3u8list = new ArrayList<>();
        this.desc = "";
    }

    /** Page code may call the bridge only while the WebView shows Facebook, not another site. */
    boolean onFacebook() {
        String host = Uri.parse(this.page).getHost();
        return host != null && (host.equals("facebook.com") || host.endsWith(".facebook.com"));
    }

    // Reached from the onClick handlers that the injected scripts attach. Bridge calls arrive off
    // the UI thread, so the work is posted to it, where page, the lists and the dialog are used.
    // Any src containing ".mp4" counts as video and anything else as an image. For example, a path
    // ending in v.mp4?x=1 goes to videolist and one ending in p.jpg goes to imagelist. A src that
    // does not start with http gets through here but is dropped by showDownloadDialog, which then
    // shows the "No result" toast.
    @JavascriptInterface
    public void getData(final String src) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check uses page as it is when the posted Runnable runs, so a tap reported
                // after leaving Facebook is dropped.
                if (!onFacebook()) {
                    return;
                }
                // Each tap reports only its own item; earlier items are not carried over.
                startReport();
                if (src.contains(".mp4")) {
                    faceapi.this.videolist.add(src);
                } else {
                    faceapi.this.imagelist.add(src);
                }
                showDownloadDialog();
            }
        });
    }


    // Configures the WebView, registers the bridge and both clients, then loads the home page. It
    // must run after onCreate has bound webView, mprogress, back and next, because the clients use
    // those fields.
    @SuppressLint({"SetJavaScriptEnabled"})
    public void loadWebView() {
        this.url = "https://m.facebook.com/";
        // On Android 4.2 and earlier, a fixed mobile user agent string replaces the WebView
        // default.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; Nexus 5 Build/LPX13D) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.102 Mobile Safari/537.36");
        }
        // JavaScript has to be on for the injected scripts to run and for page code to reach the
        // bridge.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        // No caching, so each visit loads the current page.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setAppCacheEnabled(false);
        // Below API 17 no bridge is added, so getData, onVSI and onVSSI cannot be reached there.
        // On those versions offers come only from the URL checks in the WebViewClient.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // before that, a page could reach any method of the bridge
            // Both names expose the same @JavascriptInterface methods of this activity. The
            // injected scripts call mJava.
            this.webView.addJavascriptInterface(this, "mJava");
            this.webView.addJavascriptInterface(this, "set");
        }
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The back and next buttons are refreshed on each progress step: alpha 1.0 when
                // history allows the move and 0.7 when it does not. setAlpha needs API 11, hence
                // the version guard.
                faceapi.this.mprogress.setProgress(newProgress);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (faceapi.this.webView.canGoBack()) {
                        faceapi.this.back.setAlpha(1.0f);
                    } else {
                        faceapi.this.back.setAlpha(0.7f);
                    }
                    if (faceapi.this.webView.canGoForward()) {
                        faceapi.this.next.setAlpha(1.0f);
                    } else {
                        faceapi.this.next.setAlpha(0.7f);
                    }
                }
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recorded when loading starts, not when it finishes, so onFacebook already judges
                // by the page being loaded.
                faceapi.this.page = url;
            }

            // Injects click handlers that hand video and image URLs to mJava.getData()
            @Override
            public void onLoadResource(WebView view, String url) {
                // Runs for every resource the page loads, so elements added later, for example
                // while scrolling, also get handlers. Inline-video divs lose data-sigil after
                // their first pass, so the div[data-sigil] query skips them next time, while image
                // and gif handlers are simply set again. For a gif, the background value
                // url("…?url=ENC&w=1") loses its url( and ) wrapper and its quotes. The text after
                // url= and before the first & is then decoded, and the handler goes on the nearest
                // SECTION ancestor, whose direct link children are removed.
                faceapi.this.webView.loadUrl("javascript:(function prepareVideo() { var el = document.querySelectorAll('div[data-sigil]');var s =  document.getElementsByClassName('_4fmw grouped aclb')[0];if(s){s.innerHTML=\"\";}for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;var jsonData = JSON.parse(el[i].dataset.store);el[i].setAttribute('onClick', 'mJava.getData(\"'+jsonData['src']+'\");');}}\n" +
                        "function getparent(parent){\n" +
                        "\tif(typeof(parent.parentNode) !== \"undefined\"){\n" +
                        "\t\tif(parent.parentNode.tagName == \"SECTION\"){\n" +
                        "    \t\treturn parent.parentNode;\n" +
                        "\t\t}else{\n" +
                        "\t\t\treturn getparent(parent.parentNode);\n" +
                        "\t\t}\n" +
                        "    }\n" +
                        "}\n" +
                        "\n" +
                        "function removeHref(parent){\n" +
                        "\n" +
                        "\tfor(i=0;i< parent.childNodes.length;i++){\n" +
                        "\t\tif(parent.childNodes[i].tagName == \"A\"){\n" +
                        "\t\t\tparent.removeChild(parent.childNodes[i]);\n" +
                        "\t\t}\n" +
                        "\t}\n" +
                        "}\n" +
                        "\n" +
                        "\tvar imglist = document.querySelectorAll('._i81 > img');\n" +
                        "\n" +
                        "\tfor(var i=0; i < imglist.length; i++){\n" +
                        "\timgsrc = imglist[i].getAttribute(\"src\");\n" +
                        "\timglist[i].parentNode.setAttribute('onClick', 'mJava.getData(\"'+imgsrc+'\");');\n" +
                        "\t}\n" +
                        "\n" +
                        "\tvar imgsrc_1 = document.querySelectorAll(\"i[data-sigil=\\\"photo-image\\\"]\");\n" +
                        "\tfor (var i = 0; i < imgsrc_1.length; i++) {\n" +
                        "\tvar obj = JSON.parse(imgsrc_1[i].getAttribute(\"data-store\"));\n" +
                        "\timgsrc_1[i].parentNode.setAttribute('onClick' , 'mJava.getData(\"'+obj.imgsrc+'\");');\n" +
                        "}var gif = document.querySelectorAll('._5s61 > ._4o54 > i');\n" +
                        "for (j=0;j<gif.length;j++){\n" +
                        "\tvar child = gif[j];\n" +
                        "\tif (typeof(child.parentNode) !== \"undefined\" \n" +
                        "\t&& typeof(child.parentNode.parentNode.parentNode.parentNode) !== \"undefined\") {\n" +
                        "\t\tvar parent = child.parentNode;\n" +
                        "        style = child.currentStyle || window.getComputedStyle(child, false);\n" +
                        "        bi = style.backgroundImage.slice(4, -1).replace(/\"/g, \"\");\n" +
                        "\n" +
                        "        if(typeof(bi.split(\"url=\")[1]) !== \"undefined\"){\n" +
                        "        \tvar parentGetFromFunction = getparent(parent);\n" +
                        "        \tparentGetFromFunction.setAttribute('onClick', 'mJava.getData(\"'+decodeURIComponent(bi.split(\"url=\")[1].split(\"&\")[0])+'\");');\n" +
                        "        \tremoveHref(parentGetFromFunction);\n" +
                        "        }\n" +
                        "\t}\n" +
                        "}\n" +
                        "})()");
                faceapi.this.webView.loadUrl("javascript:( window.onload=prepareVideo;)()");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                faceapi.this.mprogress.setVisibility(View.GONE);
                // The same handler script runs once more after loading ends, as an anonymous
                // function, to catch elements present only in the finished document.
                faceapi.this.webView.loadUrl("javascript:(function() { var el = document.querySelectorAll('div[data-sigil]');var s =  document.getElementsByClassName('_4fmw grouped aclb')[0];if(s){s.innerHTML=\"\";}for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;var jsonData = JSON.parse(el[i].dataset.store);el[i].setAttribute('onClick', 'mJava.getData(\"'+jsonData['src']+'\");');}}\n" +
                        "function getparent(parent){\n" +
                        "\tif(typeof(parent.parentNode) !== \"undefined\"){\n" +
                        "\t\tif(parent.parentNode.tagName == \"SECTION\"){\n" +
                        "    \t\treturn parent.parentNode;\n" +
                        "\t\t}else{\n" +
                        "\t\t\treturn getparent(parent.parentNode);\n" +
                        "\t\t}\n" +
                        "    }\n" +
                        "}\n" +
                        "\n" +
                        "function removeHref(parent){\n" +
                        "\n" +
                        "\tfor(i=0;i< parent.childNodes.length;i++){\n" +
                        "\t\tif(parent.childNodes[i].tagName == \"A\"){\n" +
                        "\t\t\tparent.removeChild(parent.childNodes[i]);\n" +
                        "\t\t}\n" +
                        "\t}\n" +
                        "}\n" +
                        "\n" +
                        "\tvar imglist = document.querySelectorAll('._i81 > img');\n" +
                        "\n" +
                        "\tfor(var i=0; i < imglist.length; i++){\n" +
                        "\timgsrc = imglist[i].getAttribute(\"src\");\n" +
                        "\timglist[i].parentNode.setAttribute('onClick', 'mJava.getData(\"'+imgsrc+'\");');\n" +
                        "\t}\n" +
                        "\tvar imgsrc_1 = document.querySelectorAll(\"i[data-sigil=\\\"photo-image\\\"]\");\n" +
                        "\tfor (var i = 0; i < imgsrc_1.length; i++) {\n" +
                        "\tvar obj = JSON.parse(imgsrc_1[i].getAttribute(\"data-store\"));\n" +
                        "\timgsrc_1[i].parentNode.setAttribute('onClick' , 'mJava.getData(\"'+obj.imgsrc+'\");');\n" +
                        "}\n" +
                        "var gif = document.querySelectorAll('._5s61 > ._4o54 > i');\n" +
                        "for (j=0;j<gif.length;j++){\n" +
                        "\tvar child = gif[j];\n" +
                        "\tif (typeof(child.parentNode) !== \"undefined\" \n" +
                        "\t&& typeof(child.parentNode.parentNode.parentNode.parentNode) !== \"undefined\") {\n" +
                        "\t\tvar parent = child.parentNode;\n" +
                        "        style = child.currentStyle || window.getComputedStyle(child, false);\n" +
                        "        bi = style.backgroundImage.slice(4, -1).replace(/\"/g, \"\");\n" +
                        "\n" +
                        "        if(typeof(bi.split(\"url=\")[1]) !== \"undefined\"){\n" +
                        "        \tvar parentGetFromFunction = getparent(parent);\n" +
                        "        \tparentGetFromFunction.setAttribute('onClick', 'mJava.getData(\"'+decodeURIComponent(bi.split(\"url=\")[1].split(\"&\")[0])+'\");');\n" +
                        "        \tremoveHref(parentGetFromFunction);\n" +
                        "        }\n" +
                        "\t}\n" +
                        "}\n" +
                        "\n" +
                        "})()");
                // A finished page whose own address counts as a video, and is not on youtube.com
                // or googlevideo.com, is offered directly. The title falls back to "Unknown" and
                // original_url is left empty.
                if (AndroidUtils.isVideoUrl(url) && !url.contains("youtube.com") && !url.contains("googlevideo.com")) {
                    ArrayList<downloadinfo> source = new ArrayList<downloadinfo>();
                    source.add(new downloadinfo(url, view.getTitle() != null ? view.getTitle() : "Unknown", ""));
                    faceapi.this.sourceVideo(source);
                }
                view.loadUrl(JsScripts.getPageScript());
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the address, and false lets it
                // load. The platform calls this overload on newer Android versions and the String
                // overload below on older ones, and both apply the same rules.
                super.shouldOverrideUrlLoading(view, request);
                // intent: links are swallowed, so nothing is loaded or launched for them.
                if (request.getUrl().toString().startsWith("intent:")) {
                    return true;
                }
                // A video address goes to sourceVideo instead of being opened.
                if (AndroidUtils.isVideoUrl(request.getUrl().toString()) && !request.getUrl().toString().contains("youtube.com") && !request.getUrl().toString().contains("googlevideo.com")) {
                    ArrayList<downloadinfo> source = new ArrayList<downloadinfo>();
                    source.add(new downloadinfo(request.getUrl().toString(), view.getTitle() != null ? view.getTitle() : "Unknown", ""));
                    faceapi.this.sourceVideo(source);
                    return true;
                } else if (request.getUrl().toString().contains("youtube.com") || request.getUrl().toString().contains("googlevideo.com")) {
                    // The current content is replaced by an inline notice, and the requested page
                    // is not loaded.
                    view.loadData("<html><head><title>We Don't Support Download From Youtube</title><body><h1>We Don't Support Download From Youtube</h1><p>We are sorry to inform you that youtube not supported due privacy policy and also Google play agreements \n try other websites and be happy . :)</p></body></head></html>", "text/html", "UTF-8");
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("intent:")) {
                    return true;
                }
                if (AndroidUtils.isVideoUrl(url) && !url.contains("youtube.com") && !url.contains("googlevideo.com")) {
                    ArrayList<downloadinfo> source = new ArrayList<downloadinfo>();
                    source.add(new downloadinfo(url, view.getTitle() != null ? view.getTitle() : "Unknown", ""));
                    faceapi.this.sourceVideo(source);
                    return true;
                } else if (url.contains("youtube.com") || url.contains("googlevideo.com")) {
                    view.loadData("<html><head><title>We Don't Support Download From Youtube</title><body><h1>We Don't Support Download From Youtube</h1><p>We are sorry to inform you that youtube not supported due privacy policy and also Google play agreements \n try other websites and be happy . :)</p></body></head></html>", "text/html", "UTF-8");
                    return true;
                } else {
                    return false;
                }
            }
        });
        this.webView.loadUrl(this.url);
    }

    void showDownloadDialog() {
        // removeAll with Arrays.asList(null, "") drops every null and every empty string, so the
        // toLowerCase calls below cannot hit a null.
        this.imagelist.removeAll(Arrays.asList(null, ""));
        this.videolist.removeAll(Arrays.asList(null, ""));
        this.m3u8list.removeAll(Arrays.asList(null, ""));
        ArrayList<String> imgs = new ArrayList<>();
        if (this.imagelist.size() > 0) {
            for (int i = 0; i < this.imagelist.size(); i++) {
                if (this.imagelist.get(i).toLowerCase().startsWith("http")) {
                    imgs.add(AndroidUtils.unescapeHtml(this.imagelist.get(i)));
                }
            }
        }
        this.imagelist = imgs;
        ArrayList<String> vids = new ArrayList<>();
        for (int i = 0; i < this.videolist.size(); i++) {
            if (this.videolist.get(i).toLowerCase().startsWith("http")) {
                vids.add(this.videolist.get(i));
            }
        }
        this.videolist = vids;
        ArrayList<String> m3u8s = new ArrayList<>();
        for (int i = 0; i < this.m3u8list.size(); i++) {
            if (this.m3u8list.get(i).toLowerCase().startsWith("http")) {
                m3u8s.add(this.m3u8list.get(i));
            }
        }
        this.m3u8list = m3u8s;
        // Closed before the outcome is known, so a lookup that reaches here leaves no loading
        // dialog behind, whether or not anything was found.
        if (this.prgDialog != null && this.prgDialog.isShowing()) {
            this.prgDialog.dismiss();
        }
        if (this.videolist.size() > 0 || this.imagelist.size() > 0 || this.m3u8list.size() > 0) {
            FragmentManager manager = getSupportFragmentManager();
            newDownloadDialog saveDialog = new newDownloadDialog();
            Bundle args = new Bundle();
            args.putStringArrayList("imagelist", this.imagelist);
            args.putStringArrayList("videolist", this.videolist);
            args.putStringArrayList("m3u8list", this.m3u8list);
            // A 250-character title keeps characters 0 to 199. Shorter titles pass unchanged.
            if (this.desc.length() > 200) {
                this.desc = this.desc.substring(0, 200);
            }
            args.putString("desc", this.desc);
            saveDialog.setArguments(args);
            // If show throws, an empty transaction is committed with state loss allowed and show
            // is tried once more. A second failure ends in a toast.
            try {
                saveDialog.show(manager, "fragment_info");
                // Returning here skips the "No result" toast at the end.
                return;
            } catch (Exception ex) {
                try {
                    manager.beginTransaction().commitAllowingStateLoss();
                    saveDialog.show(manager, "fragment_info");
                    return;
                } catch (Exception e) {
                    Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        // Reached only when all three lists are empty after filtering.
        Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The fullscreen flag is set before setContentView. A failure here is swallowed and
            // the screen keeps its normal window.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        setContentView(R.layout.faceapi);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_faceapi));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.face)));
        }
        LinearLayout adsLayout = (LinearLayout) findViewById(R.id.unitads);
        // R.string.ads picks the banner network: "1" goes through AdLoader, "2" through the
        // StartApp SDK and "3" through a 320x50 Facebook AdView. Any other value adds no banner.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            AdLoader.loadBanner(this, adsLayout);
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                // The SDK is initialised before its Banner view is created. A failure leaves the
                // ad area empty and the activity keeps running.
                StartAppSDK.init(this, StartAppIds.appId, true);
                adsLayout.addView(new Banner(this));
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                AdView adView = new AdView(this, FacebookAdIds.bannerId, AdSize.BANNER_320_50);
                adsLayout.addView(adView);
                adView.loadAd();
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        }
        this.bar = (LinearLayout) findViewById(R.id.bar);
        this.back = (ImageButton) findViewById(R.id.browserback);
        this.home = (ImageButton) findViewById(R.id.browserhome);
        this.next = (ImageButton) findViewById(R.id.browsernext);
        this.exit = (ImageButton) findViewById(R.id.barexit);
        // Both buttons start dimmed. onProgressChanged brightens them once the WebView has
        // history.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.back.setAlpha(0.7f);
            this.next.setAlpha(0.7f);
        }
        this.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (faceapi.this.webView.canGoBack()) {
                    faceapi.this.webView.goBack();
                }
            }
        });
        this.home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the home address set in loadWebView, not the page first opened in this
                // session.
                faceapi.this.webView.loadUrl(faceapi.this.url);
            }
        });
        this.next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (faceapi.this.webView.canGoForward()) {
                    faceapi.this.webView.goForward();
                }
            }
        });
        this.exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides only the button bar; the activity stays open.
                faceapi.this.bar.setVisibility(View.GONE);
            }
        });
        this.webView = (WebView) findViewById(R.id.webView);
        this.mprogress = (ProgressBar) findViewById(R.id.mprogress);
        this.mprogress.setProgress(0);
        this.mprogress.setMax(100);
        this.prgDialog = new ProgressDialog(this);
        // Not cancelable by the user, so a running lookup keeps its dialog until code closes it.
        this.prgDialog.setCancelable(false);
        // MainActivity.counter is shared across screens. Each opening raises it until it equals
        // adsInterDisplay. Then the interstitial is shown and the counter reset to 0 if the ad is
        // loaded; otherwise a new ad is requested and the counter stays, so the next opening tries
        // again. With adsInterDisplay 3, the openings at counts 0, 1 and 2 only increment, and the
        // fourth shows the ad.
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
        loadWebView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                View view = getCurrentFocus();
                if (view != null) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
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

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the dialog is shown, so a deferred result is shown once. The
        // dialog uses the lists as they are at resume time.
        if (active & dialogPending) {
            dialogPending = false;
            showDownloadDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop below, this marks the window in which the network tasks may show the
        // dialog at once.
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    @JavascriptInterface
    public void onVSI(final String url, final String c_title, final String original_url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The delay is on the worker thread, so neither the UI thread nor the bridge
                    // thread is blocked.
                    Thread.sleep((long) (500 + ((3000.0d - 500) * new Random().nextDouble())));
                    final ArrayList<downloadinfo> source = new ArrayList<>();
                    source.add(new downloadinfo(AndroidUtils.findFirstMatch(url, "(http[^\"]+)"), c_title, original_url));
                    faceapi.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the UI thread after the delay, so navigating away from
                            // Facebook meanwhile drops the result.
                            if (onFacebook()) {
                                faceapi.this.sourceVideo(source);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @JavascriptInterface
    public void onVSSI(final String url, final String c_title, final String original_url) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep((long) (500 + ((3000.0d - 500) * new Random().nextDouble())));
                    final ArrayList<downloadinfo> source = new ArrayList<>();
                    source.add(new downloadinfo(AndroidUtils.findFirstMatch(url, "(http[^\"]+)"), c_title, original_url));
                    faceapi.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (onFacebook()) {
                                faceapi.this.sourceVideo(source);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // Stores the address for a later desktop retry, then starts a new async task. An AsyncTask
    // instance runs only once, so each lookup needs a fresh one.
    public void runAsync(String address, String method, String user_agent) {
        this.website = address;
        new async().execute(new String[]{address, method, user_agent});
    }

    // Fetches a page off the UI thread, then on the UI thread scrapes .mp4 links and decides
    // between the dialog, a retry, the playlist fallback or a toast.
    private class async extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... data) {
            BufferedReader reader;
            HttpURLConnection connection = null;
            StringBuilder result = new StringBuilder("");
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            try {
                connection = (HttpURLConnection) new URL(data[0]).openConnection();
                connection.setRequestMethod(data[1].toUpperCase());
                // Both connect and read time out after 5500 ms.
                connection.setReadTimeout(5500);
                connection.setConnectTimeout(5500);
                connection.setRequestProperty("User-Agent", data[2]);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setFollowRedirects(true);
                int resCode = connection.getResponseCode();
                // Follow one redirect by hand
                if (resCode != HttpURLConnection.HTTP_OK) {
                    // With automatic following on, a 301, 302 or 303 that gets this far is
                    // typically one HttpURLConnection will not follow itself, such as a switch
                    // between http and https. The new request uses a fixed desktop agent instead
                    // of data[2]. Other non-200 codes fall through, and for error codes
                    // getInputStream throws, so the inner catch returns "".
                    if (resCode == HttpURLConnection.HTTP_MOVED_TEMP || resCode == HttpURLConnection.HTTP_MOVED_PERM || resCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        String newUrl = connection.getHeaderField("Location");
                        connection = (HttpURLConnection) new URL(newUrl).openConnection();
                        connection.setRequestMethod(data[1].toUpperCase());
                        connection.setReadTimeout(5500);
                        connection.setConnectTimeout(5500);
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                        connection.setUseCaches(false);
                        connection.setInstanceFollowRedirects(true);
                        connection.setFollowRedirects(true);
                    }
                }
                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        // Line breaks are kept between lines, so the scraping regex sees the
                        // body's lines as separate text.
                        result.append(line).append("\n");
                    }
                    reader.close();
                } catch (Exception e) {
                    return "";
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            faceapi.this.HTML = result;
            faceapi.this.videolist.clear();
            faceapi.this.videolist = AndroidUtils.findAllMatches(AndroidUtils.unescapeHtml(faceapi.this.HTML), "\"(http([^\"]+)?\\.mp4([^\"]+)?)\"");
            // Nothing found with the first user agent: retry once with a desktop one
            if (faceapi.this.nextTry == 0 && faceapi.this.videolist.size() == 0) {
                faceapi.this.nextTry = 1;
                // The retry goes through runAsync with the saved website and a fresh task. nextTry
                // set to 1 stops a third attempt.
                faceapi.this.runAsync(faceapi.this.website, "get", UrlUtils.getUserAgent("Desktop"));
            } else if (faceapi.this.videolist.size() > 0) {
                // Reset so the next lookup also gets its desktop retry.
                faceapi.this.nextTry = 0;
                if (faceapi.this.active) {
                    // The shared ad counter is bumped unless it is exactly 10.
                    if (MainActivity.counter != 10) {
                        MainActivity.counter++;
                    }
                    faceapi.this.showDownloadDialog();
                    return;
                }
                // Found while stopped: onResume will show the dialog for these lists.
                faceapi.this.dialogPending = true;
            } else if (!faceapi.this.m3u8.isEmpty()) {
                // The method is "get", so the third value is never written as a body. asyncm3u8
                // sets its own user agent.
                new asyncm3u8().execute(new String[]{faceapi.this.m3u8, "get", ""});
            } else {
                // Last branch after the retry, with no .mp4 links and no playlist address: the
                // loading dialog is closed and a toast shown.
                if (faceapi.this.prgDialog != null && faceapi.this.prgDialog.isShowing()) {
                    faceapi.this.prgDialog.dismiss();
                }
                Toast.makeText(faceapi.this, "We didn't found your videos. can you try other Link ?. ", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Fetches an HLS playlist with a fixed desktop user agent and turns its entries into the m3u8
    // offer list.
    private class asyncm3u8 extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... data) {
            BufferedReader reader;
            HttpURLConnection connection = null;
            StringBuilder result = new StringBuilder("");
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            try {
                connection = (HttpURLConnection) new URL(data[0]).openConnection();
                connection.setRequestMethod(data[1].toUpperCase());
                connection.setReadTimeout(5500);
                connection.setConnectTimeout(5500);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setFollowRedirects(true);
                int resCode = connection.getResponseCode();
                // Follow one redirect by hand
                if (resCode != HttpURLConnection.HTTP_OK) {
                    if (resCode == HttpURLConnection.HTTP_MOVED_TEMP || resCode == HttpURLConnection.HTTP_MOVED_PERM || resCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        String newUrl = connection.getHeaderField("Location");
                        connection = (HttpURLConnection) new URL(newUrl).openConnection();
                        connection.setRequestMethod(data[1].toUpperCase());
                        connection.setReadTimeout(5500);
                        connection.setConnectTimeout(5500);
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                        connection.setUseCaches(false);
                        connection.setInstanceFollowRedirects(true);
                        connection.setFollowRedirects(true);
                    }
                }
                String line;
                // For "post", data[2] is sent as the request body and response lines are joined
                // without separators. For any other method, each line keeps its "\n".
                if (data[1].toLowerCase().equals("post")) {
                    try {
                        connection.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.writeBytes(data[2]);
                        wr.flush();
                        wr.close();
                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            result.append(line);
                        }
                        reader.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    try {
                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            result.append(line).append("\n");
                        }
                        reader.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            faceapi.this.HTML = result;
            faceapi.this.m3u8list = UrlUtils.parsePlaylist(faceapi.this.HTML);
            int i;
            if (faceapi.this.m3u8list.size() > 0) {
                // Make relative playlist entries absolute against the playlist's own address
                for (i = 0; i < faceapi.this.m3u8list.size(); i++) {
                    if (!faceapi.this.m3u8list.get(i).startsWith("http")) {
                        try {
                            // Resolved with java.net.URL against m3u8. A playlist at
                            // /a/master.m3u8 with entry low/index.m3u8 gives /a/low/index.m3u8 on
                            // the same host. An entry that cannot be resolved stays as it was and
                            // is later dropped by the http filter in showDownloadDialog.
                            faceapi.this.m3u8list.set(i, new URL(new URL(faceapi.this.m3u8), faceapi.this.m3u8list.get(i)).toString());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Judged by the first entry only. If it is itself a playlist, the whole list of
                // variants is offered. Otherwise, for example when the entries are segment files,
                // the list is replaced by the single playlist address.
                if (faceapi.this.m3u8list.get(0).contains(".m3u8")) {
                    if (faceapi.this.active) {
                        if (MainActivity.counter != 10) {
                            MainActivity.counter++;
                        }
                        faceapi.this.showDownloadDialog();
                        return;
                    }
                    faceapi.this.dialogPending = true;
                    return;
                }
                faceapi.this.m3u8list.clear();
                faceapi.this.m3u8list.add(faceapi.this.m3u8);
                if (faceapi.this.active) {
                    if (MainActivity.counter != 10) {
                        MainActivity.counter++;
                    }
                    faceapi.this.showDownloadDialog();
                    return;
                }
                faceapi.this.dialogPending = true;
                return;
            }
            // Empty parse result: the loading dialog is closed before the toast.
            if (faceapi.this.prgDialog != null && faceapi.this.prgDialog.isShowing()) {
                faceapi.this.prgDialog.dismiss();
            }
            Toast.makeText(faceapi.this.getApplicationContext(), "Sorry to tell you that we are not able to find your Video. but you can try other URL. ", Toast.LENGTH_LONG).show();
        }
    }

    // Entry point for addresses from the bridge and from URL interception; only source.get(0) is
    // read. Empty or repeated URLs do nothing. A URL that counts as a video is offered at once.
    // Otherwise a background lookup of original_url starts, unless it equals stored, which
    // includes an empty original_url before any lookup has run.
    void sourceVideo(ArrayList<downloadinfo> source) {
        if (!this.saved.equals(source.get(0).getUrl()) && !source.get(0).getUrl().isEmpty()) {
            if (AndroidUtils.isVideoUrl(source.get(0).getUrl())) {
                // saved changes only for direct videos, so a repeated non-video URL still reaches
                // the stored check below.
                this.saved = source.get(0).getUrl();
                this.m3u8 = "";
                startReport();
                this.videolist.add(this.saved);
                this.desc = source.get(0).getTitle();
                if (MainActivity.counter != 10) {
                    MainActivity.counter++;
                }
                showDownloadDialog();
            } else if (!this.stored.equals(source.get(0).getOriginal_url())) {
                this.stored = source.get(0).getOriginal_url();
                startReport();
                // A playlist address is kept as the fallback for when the page yields no .mp4
                // links.
                if (source.get(0).getUrl().contains(".m3u8")) {
                    this.m3u8 = source.get(0).getUrl();
                } else {
                    this.m3u8 = "";
                }

                try {
                    this.prgDialog.setMessage("Loading ...");
                    this.prgDialog.show();
                    this.nextTry = 0; // a new lookup gets its desktop retry too
                    // The page fetched is original_url, not the reported URL, and it uses a mobile
                    // agent first. async retries with a desktop agent if needed.
                    runAsync(this.stored, "get", UrlUtils.getUserAgent("mobile"));
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            }
        }
    }
}
