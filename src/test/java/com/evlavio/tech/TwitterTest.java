/*
 * Checks the Twitter screen, tweetapi, on typed tweet links: which video, picture and m3u8
 * playlist addresses reach the download dialog as the lookup moves from the API answer to the
 * tweet page, the player, savedeo and playlists. TwitterAPI.getTweetId is tested alone as the id
 * rule. The later tests press the dialog's m3u8 row buttons and inspect the file written in the
 * download folder: segments are fetched and joined in order, stop removes the partial file, and
 * one missing segment fails the whole download. m3u8Dialog builds that dialog straight from a
 * Bundle with the four keys the other tests read, so a playlist can be tested without a tweet.
 */
package com.evlavio.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** The Twitter downloader (tweetapi, TwitterAPI, ThirdPartSupportTwitter) and the dialog's m3u8 download. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    /**
     * Prefix of tweet video addresses; each expected address adds the tweet id and a file path.
     */
    static final String VIDEO = "https://video.twimg.com/ext_tw_video/";

    @Before
    public void standIn() {
        StandIn.ensureStarted();
    }

    @Test
    public void tweetLinkGivesVideoAndTextThroughTheApi() throws Exception {
        // The mobile. host and the ?s=20 query don't change the id, so 1001 builds the video path;
        // with an API mp4 there is no m3u8 entry.
        tweetapi a = NetHost.show(tweetapi.class, "https://mobile.twitter.com/someone/status/1001?s=20");
        assertEquals(Arrays.asList(VIDEO + "1001/pu/vid/1280x720/1001.mp4"), NetHost.list(a, "videolist"));
        assertEquals(Collections.emptyList(), NetHost.list(a, "m3u8list"));
        assertEquals("Tweet 1001 text", NetHost.desc(a));
    }

    @Test
    public void withoutApiVideoThePageGivesPicturesOrGif() throws Exception {
        tweetapi a = NetHost.show(tweetapi.class, "https://twitter.com/someone/status/2001"); // API: photos only
        assertEquals(Arrays.asList("https://pbs.twimg.com/media/2001.jpg"), NetHost.list(a, "imagelist"));
        assertEquals(Collections.emptyList(), NetHost.list(a, "videolist"));
        assertEquals("Tweet 2001 text", NetHost.desc(a));

        a = NetHost.show(tweetapi.class, "https://twitter.com/gif/status/3001"); // API: unknown
        assertEquals(Arrays.asList("https://pbs.twimg.com/tweet_video/3001.mp4"), NetHost.list(a, "videolist"));
        // Only containment is checked, so the picture list may hold other entries besides this
        // thumbnail.
        assertTrue(NetHost.list(a, "imagelist").contains("https://pbs.twimg.com/tweet_video_thumb/3001.jpg"));
    }

    @Test
    public void videoTweetGoesThroughPlayerSavedeoAndPlaylist() throws Exception {
        // A player that names its mp4 gives one video plus its thumbnail.
        tweetapi a = NetHost.show(tweetapi.class, "https://twitter.com/videomp4/status/3003");
        assertEquals(Arrays.asList(VIDEO + "3003/pu/vid/1280x720/3003.mp4"), NetHost.list(a, "videolist"));
        assertEquals(Arrays.asList("https://pbs.twimg.com/ext_tw_video_thumb/3003/pu/img/3003.jpg"), NetHost.list(a, "imagelist"));

        a = NetHost.show(tweetapi.class, "https://twitter.com/videosaved/status/3004"); // no address in the player
        assertEquals(Arrays.asList(VIDEO + "3004/pu/vid/1280x720/3004.mp4", VIDEO + "3004/pu/vid/640x360/3004.mp4"),
                NetHost.list(a, "videolist"));

        // An HLS tweet yields its playlists ordered 360 then 720, and with two playlists the
        // dialog's second m3u8 row is visible.
        a = NetHost.show(tweetapi.class, "https://twitter.com/videohls/status/3005");
        assertEquals(Arrays.asList(VIDEO + "3005/pu/pl/3005-360.m3u8", VIDEO + "3005/pu/pl/3005-720.m3u8"),
                NetHost.list(a, "m3u8list"));
        assertEquals(View.VISIBLE, AppHost.downloadDialog(a).getView().findViewById(R.id.linearm3u82).getVisibility());

        a = NetHost.show(tweetapi.class, "https://twitter.com/videovmap/status/3006");
        assertEquals(Arrays.asList(VIDEO + "3006/pu/pl/3006-360.m3u8", VIDEO + "3006/pu/pl/3006-720.m3u8"),
                NetHost.list(a, "m3u8list"));

        a = NetHost.show(tweetapi.class, "https://twitter.com/videovmaprel/status/3014"); // variants named by file alone
        // The file-only names are resolved against the playlist's folder, giving full addresses
        // under /rel/pl/.
        assertEquals(Arrays.asList(VIDEO + "3014/pu/rel/pl/3014-360.m3u8", VIDEO + "3014/pu/rel/pl/3014-720.m3u8"),
                NetHost.list(a, "m3u8list"));
    }

    @Test
    public void secondVideoTweetInOneScreenOffersOnlyItsOwnStreams() throws Exception {
        // Two more tweets are typed into this same screen; closing the dialog between them lets
        // the next one open fresh.
        tweetapi a = NetHost.show(tweetapi.class, "https://twitter.com/videovmap/status/3011");
        NetHost.closeDialog(a);
        NetHost.type(a, "https://twitter.com/videohls/status/3012");
        // Only 3012's playlists may be listed, none carried over from 3011.
        assertEquals(Arrays.asList(VIDEO + "3012/pu/pl/3012-360.m3u8", VIDEO + "3012/pu/pl/3012-720.m3u8"),
                NetHost.list(a, "m3u8list"));
        NetHost.closeDialog(a);
        NetHost.type(a, "https://twitter.com/video/status/3013"); // no address in the player, none at savedeo
        // The third tweet has no playlist, so the list must be empty and not still hold 3012's.
        assertEquals(Collections.emptyList(), NetHost.list(a, "m3u8list"));
    }

    @Test
    public void unknownTweetOrNoLinkIsRefused() throws Exception {
        // A profile link has no status id: no dialog and the no-result toast, while plain words
        // get tweetapi's own no-link wording.
        tweetapi a = NetHost.show(tweetapi.class, "https://twitter.com/someone");
        assertNull(AppHost.downloadDialog(a));
        assertEquals("There is No result to show. please try Other Link!", AppHost.lastToast());
        a = NetHost.show(tweetapi.class, "just words");
        assertNull(AppHost.downloadDialog(a));
        assertEquals("Please Check your URL if Correct ?.", AppHost.lastToast());
    }

    @Test
    public void tweetIdRule() {
        // The id is the digits after status/ or statuses/, cut before a query or any further path.
        assertEquals("123", TwitterAPI.getTweetId("https://twitter.com/a/status/123?s=19"));
        assertEquals("456", TwitterAPI.getTweetId("https://twitter.com/a/statuses/456/photo/1"));
        // A link with no status part, or null, gives an empty id rather than null.
        assertEquals("", TwitterAPI.getTweetId("https://twitter.com/a/likes"));
        assertEquals("", TwitterAPI.getTweetId(null));
    }

    @Test
    public void m3u8RowDownloadsEverySegmentThenOpensSharesDeletes() throws Exception {
        // Tapping the first m3u8 row shows its progress line, which on completion gives way to the
        // finished line with the bar at 100.
        tweetapi a = NetHost.show(tweetapi.class, "https://twitter.com/videohls/status/3007");
        View d = AppHost.downloadDialog(a).getView();
        d.findViewById(R.id.m3u81).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.progressleanerm3u81).getVisibility());
        AppHost.waitFor(() -> d.findViewById(R.id.finalleanerm3u81).getVisibility() == View.VISIBLE, 30);
        assertEquals(View.GONE, d.findViewById(R.id.progressleanerm3u81).getVisibility());
        assertEquals(100, ((ProgressBar) d.findViewById(R.id.progressbar1)).getProgress());
        assertEquals("Downloaded Successful.", AppHost.lastToast());
        // Exactly one mp4 must land in the folder.
        File[] files = new File(NetHost.folder()).listFiles((dir, n) -> n.endsWith(".mp4"));
        assertEquals(1, files.length);
        byte[] b = Files.readAllBytes(files[0].toPath());
        // Each segment served is 376 bytes, so 752 shows both were appended; 0x47 is the MPEG-TS
        // sync byte that opens the first packet.
        assertEquals(2 * 376, b.length); // both segments, one after the other
        assertEquals(0x47, b[0]);
        // The segment name sits in each segment's bytes from offset 4, so reading at 4 and at
        // 376+4 shows that -0.ts came before -1.ts.
        assertTrue(new String(b, 4, 60, "ISO-8859-1").contains("-0.ts"));
        assertTrue(new String(b, 376 + 4, 60, "ISO-8859-1").contains("-1.ts"));

        // Open hands the file to a viewer as video/mp4; share puts an ACTION_SEND carrying the
        // same file inside a chooser.
        d.findViewById(R.id.openm3u81).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/mp4", open.getType());
        assertEquals(files[0].getName(), open.getData().getLastPathSegment());
        d.findViewById(R.id.sharem3u81).performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(files[0].getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // Delete removes the file from disk, hides the row and shows a toast.
        d.findViewById(R.id.deletem3u81).performClick();
        assertFalse(files[0].exists());
        assertEquals(View.GONE, d.findViewById(R.id.linearm3u81).getVisibility());
        assertEquals("File has been deleted!", AppHost.lastToast());
    }

    @Test
    public void m3u8StopCancelsAndRemovesThePartialFile() throws Exception {
        tweetapi a = NetHost.show(tweetapi.class, "https://twitter.com/videohls/status/3008");
        View d = AppHost.downloadDialog(a).getView();
        // Stop is pressed right after start; the sleep and idle let the cancelled work and its UI
        // updates settle before checking.
        d.findViewById(R.id.m3u82).performClick();
        d.findViewById(R.id.m3u8stop2).performClick();
        Thread.sleep(500);
        AppHost.idle();
        assertEquals(View.GONE, d.findViewById(R.id.linearm3u82).getVisibility());
        List<String> left = Arrays.asList(new File(NetHost.folder()).list((dir, n) -> n.endsWith(".mp4")));
        // No .mp4 may remain, and the untouched first row stays visible.
        assertEquals(Collections.emptyList(), left);
        assertEquals(View.VISIBLE, d.findViewById(R.id.linearm3u81).getVisibility());
    }

    /** The download dialog with one m3u8 row, for this playlist. */
    static View m3u8Dialog(String playlist) throws Exception {
        NetHost.home();
        tweetapi a = AppHost.start(tweetapi.class);
        // Empty picture and video lists and an empty description leave the m3u8 row as the
        // dialog's only content; putStringArrayList takes an ArrayList, hence the wrapping.
        Bundle b = new Bundle();
        b.putStringArrayList("imagelist", new ArrayList<String>());
        b.putStringArrayList("videolist", new ArrayList<String>());
        b.putStringArrayList("m3u8list", new ArrayList<>(Arrays.asList(playlist)));
        b.putString("desc", "");
        newDownloadDialog d = new newDownloadDialog();
        d.setArguments(b);
        // The dialog is shown in tweetapi's fragment manager and the main looper idled so its view
        // exists before getView; toasts are reset so each test sees only its own.
        d.show(a.getSupportFragmentManager(), "fragment_info");
        AppHost.idle();
        ShadowToast.reset();
        return d.getView();
    }

    @Test
    public void m3u8SegmentsNamedByTheirPlaylistFolderAreFetchedAndALostOneFailsTheDownload() throws Exception {
        // Under rel/3020, segment names are resolved against the playlist's folder, as the full
        // path stored inside the file shows.
        View d = m3u8Dialog(VIDEO + "rel/3020/3020-360.m3u8");
        d.findViewById(R.id.m3u81).performClick();
        AppHost.waitFor(() -> d.findViewById(R.id.finalleanerm3u81).getVisibility() == View.VISIBLE, 30);
        assertEquals("Downloaded Successful.", AppHost.lastToast());
        File[] files = new File(NetHost.folder()).listFiles((dir, n) -> n.endsWith(".mp4"));
        byte[] b = Files.readAllBytes(files[0].toPath());
        assertTrue(new String(b, 4, 80, "ISO-8859-1").contains("/ext_tw_video/rel/3020/3020-360-0.ts"));

        View gone = m3u8Dialog(VIDEO + "rel/gone/3021-360.m3u8");
        gone.findViewById(R.id.m3u81).performClick();
        // Waits for a toast holding lowercase download, which the failure wording has; it must be
        // the failure toast, and the finished line stays hidden.
        AppHost.waitFor(() -> AppHost.lastToast() != null && AppHost.lastToast().contains("download"), 30);
        assertEquals("failed download.", AppHost.lastToast());
        assertEquals(View.GONE, gone.findViewById(R.id.finalleanerm3u81).getVisibility());
    }
}
