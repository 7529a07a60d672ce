/*
 * Drives the navigation drawer of MainActivity by firing menu items through the NavigationView
 * menu and reading the intent the home screen started. Where a screen should open, that intent is
 * then started with AppHost. Share, privacy and feedback are checked by intent action and data.
 * Rate and more-apps are checked with and without an app for market: addresses. Quit is checked by
 * catching System.exit with a SecurityManager.
 */
package com.evlavio.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The side drawer of the home screen: the app's own screens, the store, share, privacy and feedback. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** Selects the drawer item as a tap on it does, and returns what the home screen asked to start. */
    static Intent select(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction returns true only when the item was found and its action ran, so
        // an item missing from the menu fails here.
        assertTrue(nav.getMenu().performIdentifierAction(id, 0));
        AppHost.idle();
        // Returns null when nothing was started. Reading the intent removes it from the shadow, so
        // each call sees only the intent from its own item.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void queueFilesAndSettingsOpenTheirScreens() throws Exception {
        MainActivity main = AppHost.start(MainActivity.class);
        int[] items = {R.id.queue, R.id.myvideo, R.id.settings};
        Class<?>[] screens = {queue.class, recyclerview.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each recorded intent is started as a real activity, and that activity must not
            // finish during start-up.
            Activity screen = AppHost.start(select(main, items[i]));
            assertEquals(screens[i], screen.getClass());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void helpOpensTheHelpText() throws Exception {
        MainActivity main = AppHost.start(MainActivity.class);
        AppCompatActivity help = AppHost.start(select(main, R.id.help));
        assertEquals(guideapp.class, help.getClass());
        assertEquals("Help", help.getSupportActionBar().getTitle().toString());
        TextView text = help.findViewById(R.id.guide_text);
        assertEquals(help.getString(R.string.help_text), text.getText().toString());
        // texts walks only visible views, so this shows that the help text is on screen and not
        // just set.
        assertTrue(AppHost.texts(help.getWindow().getDecorView()).contains(text.getText().toString()));
    }

    @Test
    public void shareSendsTextAndPrivacyAndFeedbackOpenBrowserAndMail() throws Exception {
        MainActivity main = AppHost.start(MainActivity.class);
        // The share item wraps an ACTION_SEND text intent in a chooser, and the inner intent is
        // read from EXTRA_INTENT.
        Intent chooser = select(main, R.id.sharethisapp);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The sent text doubles as the failure message.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT),
                share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.evlavio.tech"));

        Intent privacy = select(main, R.id.privacy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://apps.example/privacy", privacy.getDataString());

        Intent mail = select(main, R.id.feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("mailto:feedback@apps.example?subject=com.evlavio.tech", mail.getDataString());
    }

    @Test
    public void rateAndMoreAppsOpenTheMarketOrElseTheWebStore() throws Exception {
        MainActivity main = AppHost.start(MainActivity.class);
        // Robolectric does not yet check that any activity resolves an intent, so the market:
        // intents are recorded as they are.
        assertEquals("market://details?id=com.evlavio.tech", select(main, R.id.rateus).getDataString());
        assertEquals("market://search?q=pub:Evlavio Tech", select(main, R.id.moreapp).getDataString());

        // No app handles market: addresses, only a browser handles https: ones.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);
        // From here on, starting an intent that no registered activity resolves fails. The market:
        // intents therefore fail, and the home screen takes its web store fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        Intent rate = select(main, R.id.rateus);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.evlavio.tech", rate.getDataString());
        Intent more = select(main, R.id.moreapp);
        assertEquals("https://play.google.com/store/search?q=pub:Evlavio Tech", more.getDataString());
        // Each item left only one recorded intent: the refused market: one is not kept.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings("removal")
    public void quitFinishesTheScreenAndEndsTheApp() throws Exception {
        MainActivity main = AppHost.start(MainActivity.class);
        // -1 remains if exit is never called, which tells a missing exit apart from status 0.
        final int[] exitStatus = {-1};
        SecurityManager before = System.getSecurityManager();
        // The app ends the process: catch that exit instead of letting it end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing stops the exit. The exception travels up through select and is caught
                // below.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            select(main, R.id.quit);
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally so that later tests in the same JVM run without this manager.
            System.setSecurityManager(before);
        }
        assertTrue(main.isFinishing());
        assertEquals(0, exitStatus[0]);
    }
}
