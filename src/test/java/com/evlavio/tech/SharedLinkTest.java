/*
 * Sends text to the app as another app's share action does and follows it through the screens it
 * starts: the activity that takes shared text, MainActivity, and the downloader picked by the
 * link's host. One test runs two links end to end up to the download dialog; the other calls
 * MainActivity's routing directly for each host, then checks that an unknown site and text without
 * a link start nothing after MainActivity.
 */
package com.evlavio.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Text shared from another app: the manifest's filter, sharedFile, MainActivity's routing, the downloader. */
@RunWith(RobolectricTestRunner.class)
public class SharedLinkTest {

    /** Delivers shared text as Android does: the PackageManager picks the activity of the app that takes it. */
    static Activity share(String text) throws Exception {
        // Restricted to this package, so resolution can pick only the app's own activities;
        // MATCH_DEFAULT_ONLY keeps only filters with the default category.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        send.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(send, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no activity takes shared text", target);
        assertEquals(sharedFile.class.getName(), target.activityInfo.name);
        // Resolving only finds the target; setting the class makes AppHost.start launch exactly
        // that activity.
        send.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return AppHost.start(send);
    }

    @Test
    public void aSharedLinkOpensItsDownloaderWithTheLink() throws Exception {
        StandIn.ensureStarted();
        // The first case buries the link between words: the downloader's field must hold the link
        // alone.
        String[][] cases = {
            {"Watch this: https://www.k.to/keek/abc12 it is great", "https://www.k.to/keek/abc12", "keek"},
            {"A pin https://pin.it/7003", "https://pin.it/7003", "pinterest"},
        };
        for (String[] c : cases) {
            // Cleared per case so a failure message shows this share's toast, not one left over.
            ShadowToast.reset();
            Activity main = AppHost.follow(share(c[0]));
            assertEquals(MainActivity.class, main.getClass());
            FragmentActivity downloader = AppHost.follow(main);
            assertEquals("com.evlavio.tech." + c[2], downloader.getClass().getName());
            assertEquals(c[1], ((EditText) downloader.findViewById(R.id.webobo)).getText().toString());
            newDownloadDialog dialog = AppHost.awaitDialog(downloader, 15);
            assertNotNull("no download dialog; toast: " + AppHost.lastToast(), dialog);
            // sharedFile.url must be empty again once the dialog is up, so the next case starts
            // with no link left from this one.
            assertEquals("", sharedFile.url);
        }
    }

    @Test
    public void eachSiteGoesToItsDownloaderAndTextWithoutLinkOpensNothing() throws Exception {
        // Some sites take two hosts: pin.it and pinterest.com both go to pinterest, dai.ly and
        // dailymotion.com to dailymotion.
        String[][] routes = {
            {"https://twitter.com/someone/status/2001", "tweetapi"},
            {"https://www.instagram.com/p/abc/", "instaapi"},
            {"https://www.pinterest.com/pin/123/", "pinterest"},
            {"https://pin.it/xyz", "pinterest"},
            {"https://www.dailymotion.com/video/x7a", "dailymotion"},
            {"https://dai.ly/x7a", "dailymotion"},
            {"https://www.keek.com/keek/abc12", "keek"},
            {"https://www.k.to/keek/abc12", "keek"},
            {"https://demo.tumblr.com/post/1", "tumblr"},
            {"https://vimeo.com/76979871", "vimeo"},
            {"https://vine.co/v/abc", "vine"},
        };
        MainActivity main = AppHost.start(MainActivity.class);
        for (String[] r : routes) {
            main.sharedURLTransfer(r[0]);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertNotNull(r[0], next);
            assertEquals(r[0], "com.evlavio.tech." + r[1], next.getComponent().getClassName());
            // The extra sharedurl must carry the whole link unchanged.
            assertEquals(r[0], r[0], next.getStringExtra("sharedurl"));
        }
        // A host outside the list starts no screen.
        main.sharedURLTransfer("https://example.com/some/page");
        assertNull(shadowOf(main).getNextStartedActivity());

        // Text without an address still reaches MainActivity, which then starts nothing further.
        Activity home = AppHost.follow(share("no address in this text"));
        assertEquals(MainActivity.class, home.getClass());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
