/*
 * Robolectric tests of the Instagram post downloader instaapi and the repost screen instarepost_1.
 * StandIn.ensureStarted runs before every test. Every expected media address is MEDIA plus the
 * post code from the link plus an extension, so the assertions depend on the code carried in each
 * link. The repost helper builds the screen's starting state: home, the user-strip setting
 * optionally switched on, the clipboard filled, then the screen started and awaited until it shows
 * a post or raises a toast. The repost tests then press paste, save, copy caption and repost, and
 * check toasts, queued downloads, the clipboard and files in the download folder.
 */
package com.evlavio.tech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** The Instagram post downloader (instaapi) and the repost screen (instarepost_1). */
@RunWith(RobolectricTestRunner.class)
public class InstagramTest {
    /**
     * Prefix of every expected media address; for example, post code Bvideo1 gives MEDIA +
     * "Bvideo1.jpg" and MEDIA + "Bvideo1.mp4".
     */
    static final String MEDIA = "https://scontent.cdninstagram.com/p/";

    @Before
    public void standIn() {
        StandIn.ensureStarted();
    }

    /**
     * The link sits inside other words, so this also checks that it is found within a sentence. A
     * video post yields one picture address and one video address.
     */
    @Test
    public void postLinkGivesPicturesVideoAndCaption() throws Exception {
        instaapi a = NetHost.show(instaapi.class, "look https://www.instagram.com/p/Bvideo1/ now");
        assertEquals(Arrays.asList(MEDIA + "Bvideo1.jpg"), NetHost.list(a, "imagelist"));
        assertEquals(Arrays.asList(MEDIA + "Bvideo1.mp4"), NetHost.list(a, "videolist"));
        assertEquals("Caption of post Bvideo1", NetHost.desc(a));
    }

    /**
     * First the screen turns while a slow fetch runs, and no toast may come from the old screen.
     * Then a stalled fetch must end in the no-result toast, not a dialog.
     */
    @Test
    public void aTurnDuringTheFetchLeavesTheOldScreenSilentAndAStalledSiteIsLeft() throws Exception {
        NetHost.turnWhileFetching(instaapi.class, "https://www.instagram.com/p/Bslow1/");
        assertNull(AppHost.lastToast()); // the old screen's answer is not shown through it

        instaapi a = NetHost.show(instaapi.class, "https://www.instagram.com/p/Bstall1/");
        // A null downloadDialog means no result dialog was built for the stalled post.
        assertNull(AppHost.downloadDialog(a));
        assertEquals("There is No result to show. please try Other Link!", AppHost.lastToast());
    }

    /**
     * Text shared to sharedFile must lead to instaapi showing the post. The query string after the
     * post code must not become part of the code.
     */
    @Test
    public void sharedInstagramLinkOpensThePost() throws Exception {
        NetHost.home();
        android.app.Activity a = AppHost.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "See this https://www.instagram.com/p/Bphoto2/?igshid=x")
                .setClassName(RuntimeEnvironment.getApplication(), sharedFile.class.getName()));
        // The post screen is the second activity started from the shared one, not the first, hence
        // the two follow calls.
        instaapi post = AppHost.follow(AppHost.follow(a));
        AppHost.awaitDialog(post, 30);
        assertEquals(Arrays.asList(MEDIA + "Bphoto2.jpg"), NetHost.list(post, "imagelist"));
        // A photo post gives an empty video list, not a null one.
        assertEquals(Collections.emptyList(), NetHost.list(post, "videolist"));
        assertEquals("Caption of post Bphoto2", NetHost.desc(post));
    }

    /**
     * A profile link holds no post code and gets the no-result toast; text with no link at all is
     * refused with a different toast.
     */
    @Test
    public void unknownPostOrNoLinkIsRefused() throws Exception {
        instaapi a = NetHost.show(instaapi.class, "https://www.instagram.com/someone/");
        assertNull(AppHost.downloadDialog(a));
        assertEquals("There is No result to show. please try Other Link!", AppHost.lastToast());
        a = NetHost.show(instaapi.class, "no link here");
        assertNull(AppHost.downloadDialog(a));
        assertEquals("Please Check Url. if correct!", AppHost.lastToast());
    }

    // ---- repost ----

    /** Home, the settings switch for the user strip when asked, the link copied, then the repost screen. */
    private instarepost_1 repost(boolean userStrip, String clipboard) throws Exception {
        NetHost.home();
        if (userStrip) {
            // The switch is clicked once, so this relies on the user-strip setting being off by
            // default, which firstRunWritesDefaultsAndMakesTheFolderOnce asserts.
            AppHost.start(SettingsActivity.class).findViewById(R.id.switch_usernamesaved).performClick();
        }
        NetHost.copy(clipboard);
        // Toasts raised before the screen opens are cleared, so the wait below sees only the
        // screen's own.
        ShadowToast.reset();
        instarepost_1 a = AppHost.start(instarepost_1.class);
        // A filled clipboard is loaded when the screen starts, so the wait ends when the post
        // frame shows or a toast appears. An empty clipboard loads nothing and returns at once.
        if (!clipboard.isEmpty()) AppHost.waitFor(() -> shown(a) || AppHost.lastToast() != null, 30);
        return a;
    }

    private static boolean shown(instarepost_1 a) {
        // A post counts as shown when the frame layout holding it is visible.
        return a.findViewById(R.id.framelayout).getVisibility() == View.VISIBLE;
    }

    private static String text(instarepost_1 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * With the user strip on, a video post shows the player icon, the caption, the user frame with
     * @ before the name, and the profile picture address, and then empties the clipboard.
     */
    @Test
    public void repostLoadsCopiedVideoPostWithUserStrip() throws Exception {
        instarepost_1 a = repost(true, "https://www.instagram.com/p/Cvideo1/?utm=copy");
        assertTrue(shown(a));
        assertEquals(View.GONE, a.findViewById(R.id.guide).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.playericon).getVisibility());
        assertEquals("Caption of post Cvideo1", text(a, R.id.textview));
        assertEquals(View.VISIBLE, a.findViewById(R.id.screenframe).getVisibility());
        assertEquals("@user_Cvideo1", text(a, R.id.userprofilen));
        assertEquals("https://scontent.cdninstagram.com/profile/user_Cvideo1.jpg", a.userimg);
        assertEquals("", NetHost.clip()); // so that coming back does not load it again
    }

    @Test
    public void repostTypedPhotoLinkSavesAndCopiesCaption() throws Exception {
        // The clipboard is empty, so the screen starts idle and the link is typed and pasted by
        // hand.
        instarepost_1 a = repost(false, "");
        NetHost.settle();
        ((EditText) a.findViewById(R.id.edittext)).setText("https://www.instagram.com/p/Cphoto2/");
        a.findViewById(R.id.paste).performClick();
        AppHost.waitFor(() -> shown(a), 30);
        assertEquals(View.GONE, a.findViewById(R.id.playericon).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.screenframe).getVisibility());

        a.findViewById(R.id.save).performClick();
        List<String> q = NetHost.queued();
        assertEquals(1, q.size());
        // A queued entry reads source, arrow, destination. Pattern.quote keeps the dots and
        // slashes literal, and only the file name may vary, as digits and underscores in front of
        // Cphoto2.jpg inside the download folder.
        assertTrue(q.get(0), q.get(0).matches(Pattern.quote(MEDIA + "Cphoto2.jpg -> " + NetHost.folder()) + "/[0-9_]+Cphoto2\\.jpg"));
        assertEquals("Download started ...", AppHost.lastToast());

        // Copy caption puts the caption text on the clipboard and confirms with a toast.
        a.findViewById(R.id.copycaption).performClick();
        assertEquals("Caption of post Cphoto2", NetHost.clip());
        assertEquals("Text Copied!", AppHost.lastToast());
    }

    /**
     * With the user strip on, saving bypasses the download queue: the screen fetches and writes
     * the picture itself, then reports success.
     */
    @Test
    public void repostSaveWithUserStripStampsThePicture() throws Exception {
        instarepost_1 a = repost(true, "https://www.instagram.com/p/Cphoto3/");
        ShadowToast.reset();
        a.findViewById(R.id.save).performClick();
        // Waits past any toast starting with Download for the final message.
        AppHost.waitFor(() -> AppHost.lastToast() != null && !AppHost.lastToast().startsWith("Download"), 30);
        assertEquals("Saved successful.", AppHost.lastToast());
        assertEquals(0, NetHost.queued().size()); // fetched by the screen itself, not the DownloadManager
        // The name prefix varies, but one save must produce exactly one file ending in
        // Cphoto3.jpg.
        File[] saved = new File(NetHost.folder()).listFiles((d, n) -> n.endsWith("Cphoto3.jpg"));
        assertEquals(1, saved.length);
        byte[] served;
        try (InputStream in = new URL(MEDIA + "Cphoto3.jpg").openStream()) {
            served = in.readAllBytes();
        }
        byte[] stored = Files.readAllBytes(saved[0].toPath());
        assertTrue(stored.length > 0);
        // The stamp is checked only as a difference from the served bytes, so any change to the
        // saved image passes.
        assertFalse("the picture was stored unchanged", Arrays.equals(served, stored));
    }

    /**
     * With no Instagram share activity installed, repost must show the install hint. After one is
     * registered, repost must send the picture to it through the file provider.
     */
    @Test
    public void repostSharesToInstagramOrAsksToInstallIt() throws Exception {
        instarepost_1 a = repost(false, "https://www.instagram.com/p/Cphoto4/");
        // checkActivities(true) makes startActivity throw when no activity matches, which is how
        // the missing app shows up.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.repost).performClick();
        AppHost.waitFor(() -> AppHost.lastToast() != null, 30);
        assertEquals("please make sure you have instagram in your phone.", AppHost.lastToast());

        ComponentName ig = new ComponentName("com.instagram.android", "com.instagram.share.ShareHandlerActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(ig);
        // The filter matches SEND of an image type in the default category, which lets the share
        // intent resolve to the registered activity.
        IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(ig, f);
        ShadowToast.reset();
        NetHost.settle();
        a.findViewById(R.id.repost).performClick();
        AppHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 30);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's provider authority, not a file path.
        assertEquals("com.evlavio.tech.provider", stream.getAuthority());
        // The shared file is a temporary copy whose name starts with tempfile@ followed by digits,
        // underscores and the post code.
        assertTrue(stream.getPath(), stream.getPath().matches(".*/tempfile@[0-9_]+Cphoto4\\.jpg"));
        // The URI's last segment is used as a file name in the download folder. Its bytes must
        // equal the served picture exactly, so no stamp is added without the user strip.
        File temp = new File(NetHost.folder(), Uri.parse(stream.getPath()).getLastPathSegment());
        try (InputStream in = new URL(MEDIA + "Cphoto4.jpg").openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(temp.toPath()));
        }
    }

    /**
     * Three refusals with three toasts: non-link clipboard text on start, non-link typed text on
     * paste, and a profile link the fetch cannot resolve, which leaves the post frame hidden.
     */
    @Test
    public void repostRefusesTextWithoutLinkAndUnknownPost() throws Exception {
        instarepost_1 a = repost(false, "hello there");
        assertEquals("PLease Check URL is Correct.", AppHost.lastToast());
        NetHost.settle();
        ((EditText) a.findViewById(R.id.edittext)).setText("hello there");
        a.findViewById(R.id.paste).performClick();
        assertEquals("Incorrect URL. please try to type Correct URL", AppHost.lastToast());
        NetHost.settle();
        // Reset so that the wait below ends on the third attempt's toast, not an earlier one.
        ShadowToast.reset();
        ((EditText) a.findViewById(R.id.edittext)).setText("https://www.instagram.com/someone/");
        a.findViewById(R.id.paste).performClick();
        AppHost.waitFor(() -> AppHost.lastToast() != null, 30);
        assertEquals("please try again!", AppHost.lastToast());
        assertFalse(shown(a));
    }
}
