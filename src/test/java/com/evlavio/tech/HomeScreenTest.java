/*
 * Robolectric tests of the launch activity MainActivity. They start it, read its toolbar,
 * navigation drawer, card list and options menu, and check that each tap starts the expected
 * activity class. TITLES and COLOURS are parallel tables indexed by card position, so card i must
 * show TITLES.get(i) on background COLOURS[i]. One test installs the TwoServicesOff shadow of
 * Resources so that two service switches read "off", then checks that their cards and menu items
 * go away. Other tests check that the first start writes default preferences and a later start
 * keeps changed ones, and that two runs of the Firebase instance-ID service log one identical
 * token.
 */
package com.evlavio.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The start: the home screen's cards, toolbar, drawer and options menu, the first-run defaults, Firebase. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Expected card titles in on-screen order. The card tests compare the whole list, so both the
     * order and the count of twelve matter, and the switched-off test removes entries from a copy.
     */
    static final List<String> TITLES = Arrays.asList("Facebook Downloader", "Whatsapp Downloader",
            "Instagram Downloader", "Instagram Story Downloader", "Instagram Repost", "Twitter Downloader",
            "Pinterest Downloader", "Dailymotion Downloader", "Tumblr Downloader", "Vimeo Downloader",
            "Vine Downloader", "Keek Downloader");
    /**
     * Colour resources parallel to TITLES: index i is the background of card i, so the three
     * Instagram cards at indexes 2 to 4 all use R.color.insta. A new service needs an entry at the
     * same index in both tables.
     */
    static final int[] COLOURS = {R.color.face, R.color.whatsapp, R.color.insta, R.color.insta, R.color.insta,
            R.color.tweet, R.color.pin, R.color.daily, R.color.tumb, R.color.vim, R.color.vin, R.color.k};

    /** The home cards, every one bound (the list is laid out tall enough for all). */
    static List<CardView> cards(MainActivity main) {
        // A RecyclerView only has children for rows that are laid out, so the list is first given
        // a tall layout; otherwise getChildCount would count only the cards that fit.
        RecyclerView rv = AppHost.layoutTall((RecyclerView) main.findViewById(R.id.my_recycler_view));
        List<CardView> out = new ArrayList<>();
        // Child order is taken as card order, and the index comparisons against TITLES and COLOURS
        // depend on that.
        for (int i = 0; i < rv.getChildCount(); i++) out.add((CardView) rv.getChildAt(i));
        return out;
    }

    static List<String> titles(List<CardView> cards) {
        List<String> out = new ArrayList<>();
        // Each title is read from the card's R.id.title view; a card without that view throws a
        // NullPointerException here.
        for (CardView c : cards) out.add(((TextView) c.findViewById(R.id.title)).getText().toString());
        return out;
    }

    static String opened(Activity from) {
        // Takes the next recorded started-activity intent and returns its target class name. Each
        // call consumes one intent, so every click must be matched by one call, in order. When
        // nothing was started, the getComponent chain throws.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Checks that the toolbar shows the app name, the drawer menu has ten entries and starts
     * closed, the toolbar's navigation button opens the drawer, and every card has its title,
     * colour and download icon. Cards 0, 3, 4 and 11 are clicked to check their targets.
     */
    @Test
    public void homeShowsToolbarDrawerAndOneColouredCardPerServiceThatOpensItsScreen() throws Exception {
        MainActivity main = AppHost.start(MainActivity.class);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(AppHost.texts(toolbar).contains(main.getString(R.string.app_name)));
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals(10, nav.getMenu().size());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        // The navigation button is found by its content description, not an id. If that text
        // changes, no click happens and the drawer assertion fails.
        for (int i = 0; i < toolbar.getChildCount(); i++) {   // the hamburger button opens the drawer
            View v = toolbar.getChildAt(i);
            if (v instanceof ImageView && "Open navigation drawer".contentEquals(v.getContentDescription())) v.performClick();
        }
        // The drawer slides over several frames driven by computeScroll, so the condition steps it
        // once each time it is checked.
        AppHost.waitFor(() -> {                                // frames: the slide runs from computeScroll
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 3);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        List<CardView> cards = cards(main);
        assertEquals(TITLES, titles(cards));
        for (int i = 0; i < cards.size(); i++) {
            CardView c = cards.get(i);
            // The title is the assertion message, so a failure names the card. ContextCompat
            // resolves the resource so that both sides are ARGB ints.
            assertEquals(TITLES.get(i), ContextCompat.getColor(main, COLOURS[i]), c.getCardBackgroundColor().getDefaultColor());
            ImageView icon = c.findViewById(R.id.imageView);
            // getCreatedFromResId gives the resource the drawable was made from, so this checks
            // which icon is used, not its pixels.
            assertEquals(R.drawable.ic_file_download_white_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Each click is checked right away because opened pops the next queued intent; two clicks
        // before one check would compare the wrong target.
        cards.get(0).performClick();
        assertEquals(faceapi.class.getName(), opened(main));
        cards.get(3).performClick();
        assertEquals(getaway.class.getName(), opened(main));
        cards.get(4).performClick();
        assertEquals(instarepost_1.class.getName(), opened(main));
        cards.get(11).performClick();
        assertEquals(keek.class.getName(), opened(main));
    }

    /**
     * Clicks every toolbar menu item through performIdentifierAction and checks its target.
     * LinkedHashMap keeps insertion order, so the clicks and the calls to opened stay in step.
     */
    @Test
    public void everyOptionsMenuItemOpensItsScreen() throws Exception {
        Map<Integer, Class<?>> targets = new LinkedHashMap<>();
        targets.put(R.id.gofacebook, faceapi.class);
        targets.put(R.id.gowhatsapp, whatsappapi.class);
        targets.put(R.id.goinstagram, instaapi.class);
        targets.put(R.id.goinstagrams, getaway.class);
        targets.put(R.id.goinstagramr, instarepost_1.class);
        targets.put(R.id.gotwitter, tweetapi.class);
        targets.put(R.id.gopinterest, pinterest.class);
        targets.put(R.id.godailymotion, dailymotion.class);
        targets.put(R.id.gotumblr, tumblr.class);
        targets.put(R.id.govimeo, vimeo.class);
        targets.put(R.id.govine, vine.class);
        targets.put(R.id.gokeek, keek.class);
        targets.put(R.id.gohelp, guideapp.class);
        MainActivity main = AppHost.start(MainActivity.class);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The map holds thirteen ids, so a menu with an extra or a missing item fails here before
        // any click.
        assertEquals(targets.size(), menu.size());
        for (Map.Entry<Integer, Class<?>> t : targets.entrySet()) {
            String name = t.getValue().getSimpleName();
            // The simple class name is the message, so a failure says which item it was.
            assertTrue(name, menu.findItem(t.getKey()).isVisible());
            // performIdentifierAction returns true only when the item was handled; false means the
            // activity ignored that id.
            assertTrue(name, menu.performIdentifierAction(t.getKey(), 0));
            assertEquals(name, t.getValue().getName(), opened(main));
        }
    }

    /** Answers "off" for the service switches of Instagram Story and Keek, like a build with them turned off. */
    @Implements(Resources.class)
    public static class TwoServicesOff extends ShadowResources {
        /**
         * The real Resources being shadowed, needed so that every other id can reach the normal
         * getString.
         */
        @RealObject Resources self;

        @Implementation
        protected String getString(int id) {
            // Only these two switch strings are replaced. Every other id, including the other
            // service switches, goes to the real implementation, so those services stay as built.
            if (id == R.string.service_instagramstory || id == R.string.service_keek) return "off";
            // The @Direct reflector method calls the original Resources.getString past this
            // shadow. Calling self.getString would come back here and recurse without end.
            return reflector(ResourcesDirect.class, self).getString(id);
        }

        @ForType(Resources.class)
        interface ResourcesDirect {
            @Direct
            String getString(int id);
        }
    }

    /**
     * With TwoServicesOff installed, the story and Keek cards must be absent and their menu items
     * hidden, while the neighbouring entries remain.
     */
    @Test
    @Config(shadows = TwoServicesOff.class)
    public void aServiceThatIsNotOnHasNoCardAndNoMenuItem() throws Exception {
        MainActivity main = AppHost.start(MainActivity.class);
        List<String> expected = new ArrayList<>(TITLES);
        // Ten titles remain, in the same relative order as TITLES.
        expected.removeAll(Arrays.asList("Instagram Story Downloader", "Keek Downloader"));
        List<CardView> cards = cards(main);
        assertEquals(expected, titles(cards));
        // The filtered list has ten cards, so the last one is index 9. In the full list index 9
        // was Vimeo, so this proves that click targets follow the filtered list.
        cards.get(cards.size() - 1).performClick();          // the last card is now Vine's
        assertEquals(vine.class.getName(), opened(main));
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Switched-off items stay in the menu but are invisible, so findItem still returns an item
        // rather than null.
        assertFalse(menu.findItem(R.id.goinstagrams).isVisible());
        assertFalse(menu.findItem(R.id.gokeek).isVisible());
        // The Instagram entries next to the hidden story item stay visible, as do Vine (next to
        // Keek) and help.
        for (int id : new int[] {R.id.goinstagram, R.id.goinstagramr, R.id.govine, R.id.gohelp}) {
            assertTrue(menu.findItem(id).isVisible());
        }
    }

    /**
     * Checks that the first start creates the download folder and writes the default preferences,
     * and that a second start keeps values changed in between.
     */
    @Test
    public void firstRunWritesDefaultsAndMakesTheFolderOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.foldername));
        // The folder must be missing beforehand, or the test could not tell that the start created
        // it.
        assertFalse(folder.exists());
        AppHost.start(MainActivity.class);
        SharedPreferences p = app.getSharedPreferences(app.getString(R.string.pref_appname), Context.MODE_PRIVATE);
        assertTrue(folder.isDirectory());
        assertEquals(folder.getPath(), p.getString(app.getString(R.string.pref_dir), null));
        // Each default is read with the opposite fallback, so an assertion passes only when the
        // key was stored with that value, not when it is merely absent.
        assertFalse(p.getBoolean("isFistTime", true));
        assertFalse(p.getBoolean(app.getString(R.string.pref_notification), true));
        assertTrue(p.getBoolean(app.getString(R.string.pref_notificationdownloader), false));
        assertFalse(p.getBoolean(app.getString(R.string.pref_usernamesaved), true));
        assertFalse(p.getBoolean("intro", true));
        // The login-related keys must be stored as empty strings; the null fallback makes a
        // missing key fail.
        for (String key : new String[] {"user_id", "sessionID", "cookies", "csrf", "uname", "passwd"}) {
            assertEquals(key, "", p.getString(key, null));
        }

        // Sets three values away from their defaults. commit writes synchronously, so the second
        // start sees them.
        p.edit().putBoolean(app.getString(R.string.pref_notificationdownloader), false)
                .putString(app.getString(R.string.pref_dir), "/sdcard/Elsewhere").putString("uname", "ann").commit();
        AppHost.start(MainActivity.class);
        // With a fallback of true, false can only come from the stored value, which shows the
        // second start did not rewrite it.
        assertFalse(p.getBoolean(app.getString(R.string.pref_notificationdownloader), true));
        assertEquals("/sdcard/Elsewhere", p.getString(app.getString(R.string.pref_dir), null));
        assertEquals("ann", p.getString("uname", null));
    }

    /**
     * Creates and starts the service twice, as two separate instances; both log lines under the
     * service's tag must carry one token.
     */
    @Test
    public void firebaseTokenRefreshLogsTheSameTokenEachTime() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 2);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MyFirebaseIIDService");
        // One entry per startCommand, so any other logging under this tag fails the test.
        assertEquals(2, logs.size());
        // The prefix is stripped to leave the token. If the prefix is missing, the whole message
        // remains and the checks below still run on it.
        String token = logs.get(0).msg.replace("Refreshed token: ", "");
        assertNotNull(token);
        // A token longer than eight characters that is not the word null rules out a null token
        // written into the message.
        assertTrue(logs.get(0).msg, token.length() > 8 && !token.equals("null"));
        assertEquals(logs.get(0).msg, logs.get(1).msg);
    }
}
