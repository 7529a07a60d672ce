/*
 * Walks the Instagram story feature from the home screen under Robolectric. The home card leads
 * through getaway and the intro to LoginPage, a sign-in opens userlist, a row opens userData, and
 * the logout menu item returns to LoginPage. The helpers chain in that order, signInPage feeding
 * type and signIn, because each screen is reached only by following the activity the previous one
 * started. Tests read shared state on both sides: MainActivity.sharedPref for intro, sessionID and
 * user_id, the static fields of instagram, and userlist.mRecyclerView. The last test calls the
 * instagram methods directly and checks their return values without any screen.
 */
package com.evlavio.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** The story feature: intro, sign-in, the accounts with stories, one story's grid, logout (accounts.txt). */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    /**
     * Common prefix of story media addresses; with an account name and a file name added, it is
     * compared against queued downloads and the extras passed to the viewers.
     */
    static final String STORIES = "https://scontent.cdninstagram.com/stories/";

    @Before
    public void standIn() {
        StandIn.ensureStarted();
    }

    /** Home card, the intro of the first visit, its Continue: the sign-in screen. */
    private static LoginPage signInPage() throws Exception {
        MainActivity home = NetHost.home();
        NetHost.card(home, "Instagram Story Downloader");
        IntroActivity intro = AppHost.follow(AppHost.follow(home)); // through getaway
        // Continue is what leaves the intro; the activity it starts is followed as the sign-in
        // page.
        intro.findViewById(R.id.btncontinue).performClick();
        return AppHost.follow(intro);
    }

    private static void type(LoginPage p, String user, String password) throws Exception {
        // Clears earlier toasts so the wait below stops on this sign-in's answer and not on a
        // leftover toast.
        ShadowToast.reset();
        ((EditText) p.findViewById(R.id.username)).setText(user);
        ((EditText) p.findViewById(R.id.password)).setText(password);
        p.findViewById(R.id.btnlogin).performClick();
        // Waits, with a limit of 30, for either outcome: a good sign-in finishes the page, while a
        // refused one leaves it open with a toast.
        AppHost.waitFor(() -> p.isFinishing() || AppHost.lastToast() != null, 30);
    }

    /** Signs in from the home screen and waits for the account list. */
    private static userlist signIn(String user, String password) throws Exception {
        LoginPage p = signInPage();
        type(p, user, password);
        // Following the finished LoginPage gives the account list screen it started.
        userlist l = AppHost.follow(p);
        // A non-null adapter marks that the account list is ready, so rows are read only after it
        // is set.
        AppHost.waitFor(() -> userlist.mRecyclerView.getAdapter() != null, 30);
        return l;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void signInFromHomeListsAccountsWithStories() throws Exception {
        // ben.video signs in with user id 6; the two rows expected below are the accounts with
        // stories for that user.
        userlist l = signIn("ben.video", "ben-pass");
        assertEquals("@ben.video", l.getSupportActionBar().getTitle());
        // Going through the intro stores intro=true, which later entries through getaway read.
        assertTrue(MainActivity.sharedPref.getBoolean("intro", false));
        assertFalse(MainActivity.sharedPref.getString("sessionID", "").isEmpty());
        assertEquals("6", MainActivity.sharedPref.getString("user_id", ""));

        List<View> rows = NetHost.rows(userlist.mRecyclerView);
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("anna.story", "Anna Story"), Arrays.asList(text(rows.get(0), R.id.uname), text(rows.get(0), R.id.fname)));
        // Only the first row's R.id.verfiy view is visible; the second row's is gone.
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.verfiy).getVisibility());
        assertEquals(Arrays.asList("cara.quiet", "Cara Quiet"), Arrays.asList(text(rows.get(1), R.id.uname), text(rows.get(1), R.id.fname)));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.verfiy).getVisibility());

        // scrolling binds the verified account's row views again for the other one: no badge left
        ((RecyclerView.Adapter) userlist.mRecyclerView.getAdapter()).onBindViewHolder(userlist.mRecyclerView.findViewHolderForAdapterPosition(0), 1);
        // Row 0's views now hold row 1's data, so its badge must be gone; binding that only ever
        // shows the badge fails here.
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.verfiy).getVisibility());
    }

    @Test
    public void storyGridOpensAndQueuesItsItems() throws Exception {
        userlist l = signIn("ben.video", "ben-pass");
        NetHost.rows(userlist.mRecyclerView).get(0).findViewById(R.id.card_view).performClick(); // anna.story: a picture, then a video
        // The click fetches the story before starting the next screen, so the test waits for that
        // start.
        AppHost.waitFor(() -> shadowOf(l).peekNextStartedActivity() != null, 30);
        userData d = AppHost.follow(l);
        assertEquals("@anna.story", d.getSupportActionBar().getTitle());
        List<View> cells = NetHost.rows((RecyclerView) d.findViewById(R.id.userdata));
        assertEquals(2, cells.size());
        // iconplayer marks videos: it is hidden on the picture cell and shown on the video cell.
        assertEquals(View.GONE, cells.get(0).findViewById(R.id.iconplayer).getVisibility());
        assertEquals(View.VISIBLE, cells.get(1).findViewById(R.id.iconplayer).getVisibility());

        // Pattern.quote makes the folder path and the story prefix literal; a run of digits and
        // underscores must come before the media file name, e.g. <folder>/123_2.mp4 matches.
        String folder = Pattern.quote(NetHost.folder()) + "/[0-9_]+", story = Pattern.quote(STORIES + "anna.story/");
        // A single cell's download queues at once, as one "source -> target" entry.
        cells.get(1).findViewById(R.id.download).performClick();
        List<String> q = NetHost.queued();
        assertEquals(1, q.size());
        assertTrue(q.get(0), q.get(0).matches(story + "2\\.mp4 -> " + folder + "2\\.mp4"));
        // With storage denied, download-all stops at the permission request, so the queue stays at
        // one entry.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.findViewById(R.id.downloadall).performClick(); // asks for storage first, then queues every item
        assertEquals(1, NetHost.queued().size());
        String[] storage = shadowOf(d).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Answering the same request code with a granted result lets download-all go on: it queues
        // both items, picture first, making three entries in all.
        d.onRequestPermissionsResult(shadowOf(d).getLastRequestedPermission().requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        q = NetHost.queued();
        assertEquals(3, q.size());
        assertTrue(q.get(1), q.get(1).matches(story + "1\\.jpg -> " + folder + "1\\.jpg"));
        assertTrue(q.get(2), q.get(2).matches(story + "2\\.mp4 -> " + folder + "2\\.mp4"));

        // A picture cell opens imageview with its address in src; a video cell opens videoPlayer
        // with it in vid.
        cells.get(0).findViewById(R.id.framelayout).performClick();
        Intent open = shadowOf(d).getNextStartedActivity();
        assertEquals(imageview.class.getName(), open.getComponent().getClassName());
        assertEquals(STORIES + "anna.story/1.jpg", open.getStringExtra("src"));
        cells.get(1).findViewById(R.id.framelayout).performClick();
        open = shadowOf(d).getNextStartedActivity();
        assertEquals(videoPlayer.class.getName(), open.getComponent().getClassName());
        assertEquals(STORIES + "anna.story/2.mp4", open.getStringExtra("vid"));

        // scrolling binds the video's cell views again for the picture: no play mark left on it
        ((RecyclerView.Adapter) ((RecyclerView) d.findViewById(R.id.userdata)).getAdapter()).onBindViewHolder(
                ((RecyclerView) d.findViewById(R.id.userdata)).findViewHolderForAdapterPosition(1), 0);
        assertEquals(View.GONE, cells.get(1).findViewById(R.id.iconplayer).getVisibility());
    }

    @Test
    public void accountWithEmptyStorySaysSo() throws Exception {
        userlist l = signIn("anna.story", "anna-pass");
        // Signed in as anna.story, the second row is cara.quiet, whose story is empty.
        NetHost.rows(userlist.mRecyclerView).get(1).findViewById(R.id.card_view).performClick(); // cara.quiet
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("This user has empty story.", message.getText().toString());
        // The dialog takes the place of navigation: no userData screen is started.
        assertNull(shadowOf(l).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginPage p = signInPage();
        // A refused password must keep the page open, start nothing and store no session.
        type(p, "anna.story", "not-her-password");
        assertEquals("The password you entered is incorrect. Please try again.", AppHost.lastToast());
        assertFalse(p.isFinishing());
        assertNull(shadowOf(p).getNextStartedActivity());
        assertEquals("", MainActivity.sharedPref.getString("sessionID", ""));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToSignIn() throws Exception {
        userlist l = signIn("anna.story", "anna-pass");
        // Logout must blank every listed key; the default x makes a missing key fail as well as a
        // wrong value, since only a stored empty string passes.
        shadowOf(l).clickMenuItem(R.id.action_logout);
        for (String key : new String[]{"sessionID", "user_id", "cookies", "uname", "passwd"}) {
            assertEquals(key, "", MainActivity.sharedPref.getString(key, "x"));
        }
        // The session held in instagram is cleared too, not only the stored copy.
        assertEquals("", instagram.sessionID);
        assertEquals(LoginPage.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        assertTrue(l.isFinishing());
    }

    @Test
    public void storyEntryRoutesByIntroAndStoredSession() throws Exception {
        // Home is opened first, as the routing below is driven by MainActivity.sharedPref.
        NetHost.home();
        // With no intro flag stored, getaway goes to the intro.
        assertEquals(IntroActivity.class, next(AppHost.start(getaway.class)));
        MainActivity.sharedPref.edit().putBoolean("intro", true).commit();
        // Intro seen but no session stored: sign-in.
        assertEquals(LoginPage.class, next(AppHost.start(getaway.class)));
        MainActivity.sharedPref.edit().putString("sessionID", "s-1").putString("user_id", "5").commit();
        // A stored session and user id lead straight to the account list, with both values loaded
        // into instagram.
        assertEquals(userlist.class, next(AppHost.start(getaway.class)));
        assertEquals("s-1", instagram.sessionID);
        assertEquals("5", instagram.userID);
    }

    /**
     * getaway only routes: it must be finishing, and the class of the screen it started is
     * returned for comparison.
     */
    private static Class<?> next(Activity a) throws Exception {
        assertTrue(a.isFinishing());
        return Class.forName(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storyApiReadings() {
        // login returns null on success; the reels tray request then fills userList with the two
        // accounts.
        assertNull(instagram.login("anna.story", "anna-pass"));
        assertTrue(instagram.getUserList("https://i.instagram.com/api/v1/feed/reels_tray/"));
        assertEquals(2, instagram.userList.size());
        // An account without stories still counts as a success and leaves userResults empty; an
        // unknown id returns false.
        assertTrue(instagram.getUserData("7")); // cara.quiet: no story
        assertEquals(0, instagram.userResults.size());
        assertFalse(instagram.getUserData("999")); // no such account
        instagram.setSessionID("expired");
        // With an invalid session the tray request answers 401, getUserList returns false, and the
        // earlier userList of two is left as it was.
        assertFalse(instagram.getUserList("https://i.instagram.com/api/v1/feed/reels_tray/")); // 401
        assertEquals(2, instagram.userList.size());
        assertFalse(instagram.getUserData("5"));
    }
}
