/*
 * Checks the settings screen's three switches against the stored preferences and against what each
 * one controls: the notification setting of a Keek download request, the notification posted when
 * the app starts, and the stored username credit flag. The helpers open settings from a running
 * MainActivity, read the app's preference file directly and read the switches in a fixed order.
 * Each click is then compared with both the stored value and what a screen shows. The download
 * helper goes through the home screen's last card, the Keek screen and its dialog.
 */
package com.evlavio.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.widget.EditText;
import android.widget.Switch;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The settings screen's three switches and what follows them: downloads, the launch notification, reposts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Hands what DrawerTest.select gives for the drawer's settings item to AppHost.start, so each
     * call yields a newly started settings screen.
     */
    static SettingsActivity openSettings(MainActivity main) throws Exception {
        return AppHost.start(DrawerTest.select(main, R.id.settings));
    }

    /**
     * The file the app keeps its choices in, named by the pref_appname string; reading it apart
     * from any screen shows what a click actually stored.
     */
    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.pref_appname), Context.MODE_PRIVATE);
    }

    /**
     * An absent key reads as false, so this alone cannot tell a stored false from no value.
     */
    static boolean pref(int keyId) {
        return prefs().getBoolean(RuntimeEnvironment.getApplication().getString(keyId), false);
    }

    /**
     * Fixed order: launch notification, downloader notification, username credit; the asserted
     * strings such as [false, true, false] follow it.
     */
    static boolean[] shown(SettingsActivity s) {
        return new boolean[] {((Switch) s.findViewById(R.id.switch_notification)).isChecked(),
            ((Switch) s.findViewById(R.id.switch_notificationdownloader)).isChecked(),
            ((Switch) s.findViewById(R.id.switch_usernamesaved)).isChecked()};
    }

    @Test
    public void eachSwitchShowsTheStoredValueAndStoresItsChange() throws Exception {
        MainActivity main = AppHost.start(MainActivity.class);
        SettingsActivity settings = openSettings(main);
        assertEquals("[false, true, false]", Arrays.toString(shown(settings)));   // the first-run values
        settings.findViewById(R.id.switch_notification).performClick();
        settings.findViewById(R.id.switch_notificationdownloader).performClick();
        settings.findViewById(R.id.switch_usernamesaved).performClick();
        assertTrue(pref(R.string.pref_notification));
        // A default of true means this passes only if false was actually written, not merely left
        // unset.
        assertFalse(prefs().getBoolean(settings.getString(R.string.pref_notificationdownloader), true));
        assertTrue(pref(R.string.pref_usernamesaved));   // the key instarepost_1 reads for the @username credit
        // A second settings screen must show the flipped values, so they are read back from
        // storage and not kept by the first screen.
        assertEquals("[true, false, true]", Arrays.toString(shown(openSettings(main))));

        settings.findViewById(R.id.switch_usernamesaved).performClick();
        assertFalse(pref(R.string.pref_usernamesaved));
    }

    /** Opens Keek from the home card, shows a link and taps the video's Download button; returns the request. */
    static DownloadManager.Request downloadFromKeek(MainActivity main) throws Exception {
        // The last home card is taken as Keek: AppHost.follow must then yield a keek screen.
        List<CardView> cards = HomeScreenTest.cards(main);
        cards.get(cards.size() - 1).performClick();
        keek k = AppHost.follow(main);
        ((EditText) k.findViewById(R.id.webobo)).setText("https://www.k.to/keek/abc12");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // the screen ignores taps in its first 2 s
        k.findViewById(R.id.btnshow).performClick();
        newDownloadDialog dialog = AppHost.awaitDialog(k, 5);
        assertNotNull("no download dialog; toast: " + AppHost.lastToast(), dialog);
        dialog.getDialog().findViewById(R.id.video1).performClick();
        AppHost.idle();
        // The newest download id is the last one added to downloadid, the video the dialog's first
        // button queued.
        long id = MainActivity.downloadid.get(MainActivity.downloadid.size() - 1);
        DownloadManager dm = (DownloadManager) k.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        // The link's code abc12 reappears as the file abc12.mp4 on the video host, so the request
        // must carry that address, not the typed page link.
        assertEquals("https://keekugc.cachefly.net/keek/video/abc12.mp4", shadowOf(request).getUri().toString());
        return request;
    }

    @Test
    public void downloadsShowTheirNotificationOnlyWhileTheSettingIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = AppHost.start(MainActivity.class);
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                shadowOf(downloadFromKeek(main)).getNotificationVisibility());

        // One tap turns the downloader notification off; the same MainActivity then queues a
        // second request, which must be hidden, while the first kept notify-on-completion.
        openSettings(main).findViewById(R.id.switch_notificationdownloader).performClick();
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN,
                shadowOf(downloadFromKeek(main)).getNotificationVisibility());
    }

    @Test
    public void theLaunchNotificationIsPostedOnlyWhenSwitchedOnAndOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        MainActivity main = AppHost.start(MainActivity.class);
        assertEquals(0, nm.size());                      // off on the first run

        openSettings(main).findViewById(R.id.switch_notification).performClick();
        // The click posts nothing itself: the notification appears only when MainActivity starts
        // again.
        AppHost.start(MainActivity.class);               // the next time the app is opened
        assertEquals(1, nm.size());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("Evlavio Tech", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Click here to start download video!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the notification's content intent must start MainActivity, which is how it opens
        // the app.
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
