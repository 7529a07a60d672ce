/*
 * Drives six site screens (pinterest, tumblr, vimeo, vine, keek, dailymotion) with a typed text
 * under Robolectric and checks what their download dialog receives. The picture and video address
 * lists are read by key through NetHost.list, and the description through NetHost.desc.
 * StandIn.ensureStarted runs before every test, so each NetHost.show call meets the same setup.
 * Texts that match no readable page, or hold no link at all, must open no dialog and show one of
 * two toasts; the shared refused helper checks both. dailymotion.videoId is also checked on its
 * own, as a static rule needing no screen.
 */
package com.evlavio.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.FragmentActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/** Pinterest, Tumblr, Vimeo, Vine, Keek and Dailymotion: a link typed into the screen, the download dialog. */
@RunWith(RobolectricTestRunner.class)
public class SiteDownloadersTest {
    /**
     * Toast expected when a link is present but names no page the screen can read; refused
     * compares it word for word, capitals included.
     */
    static final String NO_RESULT = "There is No result to show. please try Other Link!";
    /**
     * Toast for a text with no link on pinterest, vimeo, vine, keek and dailymotion; tumblr uses
     * its own wording, written inline at its case.
     */
    static final String CHECK = "Please Check Url. if correct!";

    /**
     * Runs before each test, so no test relies on another having started StandIn first.
     */
    @Before
    public void standIn() {
        StandIn.ensureStarted();
    }

    @Test
    public void pinGivesItsPictureGifAndDescription() throws Exception {
        // The pin id ends in gif, and the expected order puts the .gif original ahead of the .jpg
        // one; videolist must stay empty for this pin.
        pinterest a = NetHost.show(pinterest.class, "https://www.pinterest.com/pin/7001gif/");
        assertEquals(Arrays.asList("https://i.pinimg.com/originals/7001gif.gif", "https://i.pinimg.com/originals/7001gif.jpg"),
                NetHost.list(a, "imagelist"));
        assertEquals(Collections.emptyList(), NetHost.list(a, "videolist"));
        assertEquals("Pin 7001gif description", NetHost.desc(a));

        a = NetHost.show(pinterest.class, "https://pin.it/7002"); // a short link, redirected to its pin
        // For this pin only the .jpg original is expected, with no .gif entry.
        assertEquals(Arrays.asList("https://i.pinimg.com/originals/7002.jpg"), NetHost.list(a, "imagelist"));
    }

    @Test
    public void tumblrPostGivesPicturesVideoAndDescription() throws Exception {
        // The _500 address is expected ahead of the _1280 one, each with the scheme shown, so a
        // change of order or scheme fails the check.
        tumblr a = NetHost.show(tumblr.class, "https://demo.tumblr.com/post/100/a-photo");
        assertEquals(Arrays.asList("http://66.media.tumblr.com/100/tumblr_100_500.jpg", "https://66.media.tumblr.com/100/tumblr_100_1280.jpg"),
                NetHost.list(a, "imagelist"));
        assertEquals(Collections.emptyList(), NetHost.list(a, "videolist"));
        assertEquals("Tumblr post 100", NetHost.desc(a));

        // A post whose id ends in ogvideo must fill both lists: its mp4 as video and a _frame1
        // still as picture.
        a = NetHost.show(tumblr.class, "https://demo.tumblr.com/post/200ogvideo");
        assertEquals(Arrays.asList("https://vt.tumblr.com/tumblr_200ogvideo.mp4"), NetHost.list(a, "videolist"));
        assertEquals(Arrays.asList("https://66.media.tumblr.com/200ogvideo/tumblr_200ogvideo_frame1.jpg"), NetHost.list(a, "imagelist"));

        // A /stream post is expected to give one mp4 with _480 in its name.
        a = NetHost.show(tumblr.class, "https://demo.tumblr.com/post/300/stream");
        assertEquals(Arrays.asList("https://vt.tumblr.com/tumblr_300_480.mp4"), NetHost.list(a, "videolist"));
    }

    @Test
    public void tumblrPostWithPlayerGoesOnToThePlayersPage() throws Exception {
        // Each row is a post id followed by the video addresses expected from it, in order; the
        // ids name the player page each post leads to, so one loop covers Instagram, Vimeo,
        // Dailymotion, Vine and tumblr's own video.
        String[][] cases = {
                {"401instagram", "https://scontent.cdninstagram.com/p/T401instagramvideo.mp4"},
                {"402vimeo", "https://vod-progressive.akamaized.net/402vimeo/360p.mp4", "https://vod-progressive.akamaized.net/402vimeo/720p.mp4"},
                {"403dailymotionasvideo", "https://s1.dmcdn.net/video/403dailymotionasvideo/380.mp4", "https://s1.dmcdn.net/video/403dailymotionasvideo/720.mp4"},
                {"404vine", "https://vine.co/r/404vine.mp4"},
                {"405videopost", "https://vt.tumblr.com/tumblr_405videopost.mp4"},
                {"406videolink", "https://vt.tumblr.com/tumblr_406videolink.mp4"},
        };
        for (String[] c : cases) {
            tumblr a = NetHost.show(tumblr.class, "https://demo.tumblr.com/post/" + c[0]);
            // The post id is the assertion message, so a failure names its row; subList(1, length)
            // drops the id and leaves the expected addresses, e.g. the 402vimeo row expects [360p,
            // 720p].
            assertEquals(c[0], Arrays.asList(c).subList(1, c.length), NetHost.list(a, "videolist"));
        }
        // a video post with no video page to read, or a picture from elsewhere: its picture is offered
        tumblr a = NetHost.show(tumblr.class, "https://demo.tumblr.com/post/407videopostnolink");
        assertEquals(Arrays.asList("https://66.media.tumblr.com/407videopostnolink/tumblr_407videopostnolink_frame1.jpg"), NetHost.list(a, "imagelist"));
        a = NetHost.show(tumblr.class, "https://demo.tumblr.com/post/408videopostelsewhere");
        assertEquals(Arrays.asList("https://i.vimeocdn.com/video/408videopostelsewhere.jpg"), NetHost.list(a, "imagelist"));
    }

    @Test
    public void vimeoLinkGivesEveryProgressiveMp4() throws Exception {
        // The ?share=copy query must not reach the video id: every expected address holds just
        // 76979871.
        vimeo a = NetHost.show(vimeo.class, "https://vimeo.com/76979871?share=copy");
        assertEquals(Arrays.asList("https://vod-progressive.akamaized.net/76979871/360p.mp4", "https://vod-progressive.akamaized.net/76979871/720p.mp4"),
                NetHost.list(a, "videolist"));
        assertEquals(Arrays.asList("https://i.vimeocdn.com/video/76979871_640.jpg"), NetHost.list(a, "imagelist"));
        assertEquals("Vimeo video 76979871 description", NetHost.desc(a));

        a = NetHost.show(vimeo.class, "https://vimeo.com/55noconfig"); // no player config: the page's mp4s
        assertEquals(Arrays.asList("https://vod-progressive.akamaized.net/55noconfig/540p.mp4"), NetHost.list(a, "videolist"));
    }

    @Test
    public void vineLinkGivesVideoThumbnailAndDescription() throws Exception {
        // The ?x=1 query is dropped: the id iXidJjBOD5r alone builds both the .mp4 and the .jpg
        // under vine.co/r/.
        vine a = NetHost.show(vine.class, "https://vine.co/v/iXidJjBOD5r?x=1");
        assertEquals(Arrays.asList("https://vine.co/r/iXidJjBOD5r.mp4"), NetHost.list(a, "videolist"));
        assertEquals(Arrays.asList("https://vine.co/r/iXidJjBOD5r.jpg"), NetHost.list(a, "imagelist"));
        assertEquals("Vine post iXidJjBOD5r", NetHost.desc(a));
        a = NetHost.show(vine.class, "look https://vine.co/v/iXidJjBOD5s\nshared from the app"); // words around the link
        assertEquals(Arrays.asList("https://vine.co/r/iXidJjBOD5s.mp4"), NetHost.list(a, "videolist"));

        // The slow5 link keeps the fetch running while the screen turns, which the next check
        // relies on.
        NetHost.turnWhileFetching(vine.class, "https://vine.co/v/slow5");
        assertNull(AppHost.lastToast()); // the old screen's answer is not shown through it
    }

    @Test
    public void keekLinkGivesAddressesBuiltFromItsId() throws Exception {
        // The ?s=1 query is dropped; the id aBc12 goes into fixed video and thumbnail address
        // patterns, the video ending in .mp4, the thumbnail with no extension.
        keek a = NetHost.show(keek.class, "https://www.keek.com/keek/aBc12?s=1");
        assertEquals(Arrays.asList("https://keekugc.cachefly.net/keek/video/aBc12.mp4"), NetHost.list(a, "videolist"));
        assertEquals(Arrays.asList("https://keekugc.cachefly.net/keek/thumbnail/aBc12"), NetHost.list(a, "imagelist"));
        a = NetHost.show(keek.class, "look https://www.keek.com/keek/aBc13 now"); // words around the link
        assertEquals(Arrays.asList("https://keekugc.cachefly.net/keek/video/aBc13.mp4"), NetHost.list(a, "videolist"));
    }

    @Test
    public void dailymotionLinkGivesEmbedPagesMp4s() throws Exception {
        // The _some-title suffix is cut off, leaving x7abc for the video and thumb addresses.
        dailymotion a = NetHost.show(dailymotion.class, "https://www.dailymotion.com/video/x7abc_some-title");
        assertEquals(Arrays.asList("https://s1.dmcdn.net/video/x7abc/380.mp4", "https://s1.dmcdn.net/video/x7abc/720.mp4"),
                NetHost.list(a, "videolist"));
        assertEquals(Arrays.asList("https://s1.dmcdn.net/thumb/x7abc.jpg"), NetHost.list(a, "imagelist"));
        assertEquals("Dailymotion video x7abc description", NetHost.desc(a));

        // The dai.ly short form yields the id x8noconfig the same way, here with a single 480 mp4.
        a = NetHost.show(dailymotion.class, "https://dai.ly/x8noconfig");
        assertEquals(Arrays.asList("https://s1.dmcdn.net/video/x8noconfig/480.mp4"), NetHost.list(a, "videolist"));
    }

    @Test
    public void dailymotionIdRule() {
        // The id ends before the underscore, so the title, the ?start=3 query and the #t fragment
        // are all left out.
        assertEquals("x7abc", dailymotion.videoId("https://www.dailymotion.com/video/x7abc_some-title?start=3#t"));
        // A trailing slash is not part of the id.
        assertEquals("x8", dailymotion.videoId("https://dai.ly/x8/"));
        // An underscore right after video/ gives an empty id, not _x or x.
        assertEquals("", dailymotion.videoId("https://www.dailymotion.com/video/_x"));
    }

    @Test
    public void unknownLinksAndTextsWithoutLinkAreRefused() throws Exception {
        // Each pair covers one screen: a link of the right site with no readable page gets
        // NO_RESULT, and plain words get the no-link toast.
        refused(pinterest.class, "https://www.pinterest.com/someone/", NO_RESULT);
        refused(pinterest.class, "no link", CHECK);
        refused(tumblr.class, "https://demo.tumblr.com/tagged/cats", NO_RESULT);
        refused(tumblr.class, "no link", "Please Check your URL if Correct!");
        refused(vimeo.class, "https://vimeo.com/channels/", NO_RESULT);
        refused(vimeo.class, "no link", CHECK);
        refused(vimeo.class, "https://vimeo.com/77stall", NO_RESULT); // the site stalls: given up after 5.5 s
        refused(vine.class, "https://vine.co/u/someone", NO_RESULT);
        refused(vine.class, "no link", CHECK);
        refused(keek.class, "https://www.keek.com/profile/someone", NO_RESULT);
        refused(keek.class, "no link", CHECK);
        refused(dailymotion.class, "https://dai.ly/x9%zz", NO_RESULT); // the site refuses the address
        refused(dailymotion.class, "no link", CHECK);
    }

    /**
     * Checks one refusal: no download dialog opens and the last toast equals the expected one; the
     * typed text is the message of both assertions, so a failure shows which case broke.
     */
    private static void refused(Class<? extends FragmentActivity> screen, String text, String toast) throws Exception {
        FragmentActivity a = NetHost.show(screen, text);
        assertNull(text, AppHost.downloadDialog(a));
        assertEquals(text, toast, AppHost.lastToast());
    }
}
