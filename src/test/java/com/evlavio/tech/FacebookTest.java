/*
 * Exercises faceapi, reached through the home screen's card, by calling its WebViewClient
 * callbacks and its mJava interface directly. Each test then reads the arguments of the download
 * dialog that opens. openBrowser starts StandIn, follows the card to the browser and reports the
 * start of the home page. The tests rely on that reported page: after onPageStarted with another
 * site, the bridge opens nothing. fromPage makes the bridge calls from a second thread, then waits
 * for the dialog.
 */
package com.evlavio.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import scripts.JsScripts;
import standin.StandIn;

/**
 * The Facebook browser (faceapi). Robolectric's WebView runs no JavaScript and loads no page, so the test
 * calls the WebViewClient and the "mJava" interface as the WebView and the injected page code would.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * FB is the site's video path. CDN prefixes the media addresses that the tests compare against
     * the dialog's lists.
     */
    static final String FB = "https://m.facebook.com/demo/videos/";
    static final String CDN = "https://video.xx.fbcdn.net/";

    private faceapi browser;
    private WebView web;

    @Before
    public void openBrowser() throws Exception {
        StandIn.ensureStarted();
        MainActivity home = NetHost.home();
        NetHost.card(home, "Facebook Downloader");
        browser = AppHost.follow(home);
        web = browser.findViewById(R.id.webView);
        page().getWebViewClient().onPageStarted(web, "https://m.facebook.com/", null); // the WebView starts the home page
    }

    private ShadowWebView page() {
        return shadowOf(web);
    }

    /** The JavaScript bridge calls the interface on a thread of its own. */
    private void fromPage(Runnable call) throws Exception {
        // join waits up to 10 s for the call. awaitDialog then runs the main looper for up to 30
        // s, until the dialog or a toast shows.
        Thread t = new Thread(call);
        t.start();
        t.join(10000);
        AppHost.awaitDialog(browser, 30);
    }

    private static WebResourceRequest link(String url) {
        // A main-frame GET with a gesture and no redirect, like the request a tapped link makes.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void browserOpensFacebookWithItsBar() {
        // Starting the browser loads the home page.
        assertEquals("https://m.facebook.com/", page().getLastLoadedUrl());
        page().getWebViewClient().onPageFinished(web, "https://m.facebook.com/");
        // Once a page finishes, the page script is loaded as a javascript: address, so it becomes
        // the last loaded URL.
        assertEquals(JsScripts.getPageScript(), page().getLastLoadedUrl()); // the page's videos get reported

        // Two history entries give back and forward somewhere to go.
        page().pushEntryToHistory("https://m.facebook.com/");
        page().pushEntryToHistory(FB + "page1/");
        browser.findViewById(R.id.browserback).performClick();
        assertEquals(1, page().getGoBackInvocations());
        browser.findViewById(R.id.browsernext).performClick();
        assertEquals(1, page().getGoForwardInvocations());
        browser.findViewById(R.id.browserhome).performClick();
        // The home button loads the home page again.
        assertEquals("https://m.facebook.com/", page().getLastLoadedUrl());
        browser.findViewById(R.id.barexit).performClick();
        assertEquals(View.GONE, browser.findViewById(R.id.bar).getVisibility());
    }

    @Test
    public void followedVideoLinkOpensDialogAndYoutubeIsNotSupported() throws Exception {
        WebViewClient client = page().getWebViewClient();
        // A .mp4 link is intercepted and opens the dialog with that address as the only video.
        assertTrue(client.shouldOverrideUrlLoading(web, link(CDN + "v/clip9.mp4?oh=1")));
        AppHost.awaitDialog(browser, 30);
        assertEquals(Arrays.asList(CDN + "v/clip9.mp4?oh=1"), NetHost.list(browser, "videolist"));
        NetHost.closeDialog(browser);

        // A youtube link is intercepted too, but a notice page is loaded as data instead of a
        // dialog.
        assertTrue(client.shouldOverrideUrlLoading(web, link("https://m.youtube.com/watch?v=abc")));
        assertTrue(page().getLastLoadData().data.contains("We Don't Support Download From Youtube"));
        assertFalse(client.shouldOverrideUrlLoading(web, link(FB + "page1/"))); // an ordinary page loads in place
        AppHost.idle();
        assertNull(AppHost.downloadDialog(browser));
    }

    @Test
    public void tappedFeedItemReportedByPageCodeOpensDialog() throws Exception {
        faceapi js = (faceapi) page().getJavascriptInterface("mJava");
        // The object registered under mJava is the activity itself.
        assertSame(browser, js);
        // getData sorts by type: the .mp4 goes to videolist, and the .jpg below goes to imagelist.
        fromPage(() -> js.getData(CDN + "v/feed-1.mp4"));
        assertEquals(Arrays.asList(CDN + "v/feed-1.mp4"), NetHost.list(browser, "videolist"));
        assertEquals(Collections.emptyList(), NetHost.list(browser, "imagelist"));
        NetHost.closeDialog(browser);
        fromPage(() -> js.getData("https://scontent.xx.fbcdn.net/feed-3.jpg"));
        assertEquals(Arrays.asList("https://scontent.xx.fbcdn.net/feed-3.jpg"), NetHost.list(browser, "imagelist"));
    }

    @Test
    public void anotherSitesPageGetsNoAnswerFromTheBridge() throws Exception {
        faceapi js = (faceapi) page().getJavascriptInterface("mJava");
        page().getWebViewClient().onPageStarted(web, "https://example.org/", null); // the user followed a link away
        Thread t = new Thread(() -> {
            // Both getData and onVSI are called while the other site is the current page.
            js.getData(CDN + "v/feed-2.mp4");
            js.onVSI(CDN + "v/direct2.mp4", "Direct video", "https://example.org/");
        });
        t.start();
        t.join(10000);
        Thread.sleep(3500); // onVSI answers within 3 s
        AppHost.idle();
        assertNull(AppHost.downloadDialog(browser));
    }

    @Test
    public void itemsReportedInOneSessionEachOpenDialogWithOnlyTheirOwnRowsAndTitle() throws Exception {
        faceapi js = (faceapi) page().getJavascriptInterface("mJava");
        // For a direct video, the address reaches videolist and the title reaches desc.
        fromPage(() -> js.onVSI(CDN + "v/direct1.mp4", "Direct video", FB + "direct1/"));
        assertEquals(Arrays.asList(CDN + "v/direct1.mp4"), NetHost.list(browser, "videolist"));
        assertEquals("Direct video", NetHost.desc(browser));
        NetHost.closeDialog(browser);

        fromPage(() -> js.onVSI("blob:https://m.facebook.com/page1", "Page video", FB + "page1/")); // its page is read
        // For a blob: address, the list holds the hd and sd addresses read from the page in the
        // third argument, and desc is empty.
        assertEquals(Arrays.asList(CDN + "v/page1_hd.mp4", CDN + "v/page1_sd.mp4"), NetHost.list(browser, "videolist"));
        assertEquals("", NetHost.desc(browser));
        NetHost.closeDialog(browser);

        fromPage(() -> js.onVSI(CDN + "hls/hls1.m3u8", "Stream", FB + "hls1/")); // its playlist's variants
        // The master playlist is replaced by its variant playlists.
        assertEquals(Arrays.asList(CDN + "hls/hls1-360.m3u8", CDN + "hls/hls1-720.m3u8"), NetHost.list(browser, "m3u8list"));
        NetHost.closeDialog(browser);

        fromPage(() -> js.onVSI(CDN + "rel/hls/hls2.m3u8", "Stream", FB + "hls2/")); // variants named by file alone
        // Bare file names resolve against the playlist's folder, so hls2-360.m3u8 becomes
        // rel/hls/hls2-360.m3u8 under CDN.
        assertEquals(Arrays.asList(CDN + "rel/hls/hls2-360.m3u8", CDN + "rel/hls/hls2-720.m3u8"), NetHost.list(browser, "m3u8list"));
        NetHost.closeDialog(browser);

        fromPage(() -> js.getData("https://scontent.xx.fbcdn.net/feed-4.gif"));
        assertEquals(Arrays.asList("https://scontent.xx.fbcdn.net/feed-4.gif"), NetHost.list(browser, "imagelist"));
        // The stream variants reported earlier are gone, and this dialog gets an empty m3u8list.
        assertEquals(Collections.emptyList(), NetHost.list(browser, "m3u8list"));
        NetHost.closeDialog(browser);

        assertTrue(JsScripts.getPageScript().contains("mJava.onVSSI(sources[0].src")); // a <video> with a <source> only
        // onVSSI fills the same rows as onVSI: the video, no images, and the title as desc.
        fromPage(() -> js.onVSSI(CDN + "v/source1.mp4", "Source video", FB + "source1/"));
        assertEquals(Arrays.asList(CDN + "v/source1.mp4"), NetHost.list(browser, "videolist"));
        assertEquals(Collections.emptyList(), NetHost.list(browser, "imagelist"));
        assertEquals("Source video", NetHost.desc(browser));
    }
}
