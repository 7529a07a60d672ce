/*
 * Checks the WhatsApp status screen reached from the home card: it lists the files in
 * WhatsApp/Media/.Statuses on external storage newest first, with video and gif badges, opens,
 * saves and shares them, and its go item opens WhatsApp or its store page. Before each test, setUp
 * grants storage, mounts external storage, has AppHost forget its FileProvider roots, starts home
 * and creates the empty folder. makeStatuses then writes three files whose modified times fix the
 * expected order. openWhatsapp clicks the card and keeps the new screen's list in a field that
 * row() lays out and reads.
 */
package com.evlavio.tech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Home card Whatsapp: the status files of <external storage>/WhatsApp/Media/.Statuses. */
@RunWith(RobolectricTestRunner.class)
public class WhatsappTest {
    Application app;
    MainActivity home;
    /**
     * The .Statuses folder on external storage, made in setUp; tests that need files call
     * makeStatuses first.
     */
    File statuses;
    /**
     * The three files written by makeStatuses, kept to compare paths and bytes later.
     */
    File photo, clip, gif;
    /**
     * The status screen's list, set by openWhatsapp and read by row.
     */
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.forgetFileProviderRoots();
        home = AppHost.start(MainActivity.class);
        statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        // mkdirs returns false when the folder is already there, so this also checks that each
        // test starts without it.
        assertTrue(statuses.mkdirs());
    }

    void makeStatuses() throws Exception {
        photo = new File(statuses, "old.jpg");
        // Real 8x8 images are written so the picture and gif rows have content to show, while the
        // mp4 is only three bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        clip = Files.write(new File(statuses, "clip.mp4").toPath(), new byte[]{1, 2, 3}).toFile();
        gif = new File(statuses, "fun.gif");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", gif);
        // The modified times make clip newest, gif next and photo oldest, which fixes rows 0, 1
        // and 2 in the newest-first list.
        photo.setLastModified(1_500_000_000_000L);
        clip.setLastModified(1_700_000_000_000L);
        gif.setLastModified(1_600_000_000_000L);
    }

    whatsappapi openWhatsapp() throws Exception {
        // The card list is laid out tall before its children are scanned, so the card whose texts
        // include "Whatsapp Downloader" is among the views found.
        RecyclerView cards = AppHost.layoutTall((RecyclerView) home.findViewById(R.id.my_recycler_view));
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (AppHost.texts(card).contains("Whatsapp Downloader")) card.findViewById(R.id.card_view).performClick();
        }
        whatsappapi w = AppHost.follow(home);
        list = w.findViewById(R.id.my_recycler_view);
        return w;
    }

    View row(int position) {
        // The list is laid out again before each lookup, as rows may have been rebound since the
        // last one.
        AppHost.layoutTall(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static boolean shows(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsStatusesNewestFirstWithThumbnailsAndBadges() throws Exception {
        makeStatuses();
        openWhatsapp();
        assertEquals(3, list.getAdapter().getItemCount());
        View video = row(0), animated = row(1), picture = row(2);   // clip.mp4, fun.gif, old.jpg
        assertTrue(shows(video, R.id.iconplayer) && !shows(video, R.id.iconplayergif));
        assertTrue(shows(animated, R.id.iconplayergif) && !shows(animated, R.id.iconplayer));
        assertTrue(!shows(picture, R.id.iconplayergif) && !shows(picture, R.id.iconplayer));
        assertNotNull(((ImageView) video.findViewById(R.id.thumbnail)).getDrawable());
        // The jpg's thumbnail may arrive later, so it is waited for with a limit of 10 rather than
        // checked at once like the video's.
        assertTrue(AppHost.waitFor(() -> ((ImageView) row(2).findViewById(R.id.thumbnail)).getDrawable() != null, 10));

        // scrolling binds the video's row views again for the picture: no play mark left on it
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(list.findViewHolderForAdapterPosition(0), 2);
        assertTrue(!shows(row(0), R.id.iconplayergif) && !shows(row(0), R.id.iconplayer));
    }

    @Test
    public void tappingACardOpensTheStatus() throws Exception {
        makeStatuses();
        whatsappapi w = openWhatsapp();
        row(1).findViewById(R.id.card_view).performClick();        // a GIF: the app's own viewer
        Intent viewer = shadowOf(w).getNextStartedActivity();
        assertEquals(imageview.class.getName(), viewer.getComponent().getClassName());
        assertEquals(gif.getAbsolutePath(), viewer.getStringExtra("src"));

        row(0).findViewById(R.id.card_view).performClick();        // anything else: another app
        Intent other = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        // The address goes through the provider's external_files root, relative to external
        // storage.
        assertEquals("content://com.evlavio.tech.provider/external_files/WhatsApp/Media/.Statuses/clip.mp4", other.getDataString());
    }

    @Test
    public void saveCopiesIntoTheDownloadFolderAndShareSendsTheFile() throws Exception {
        makeStatuses();
        whatsappapi w = openWhatsapp();
        // Save copies old.jpg byte for byte into the folder stored under pref_dir, and the
        // original stays in place.
        row(2).findViewById(R.id.save).performClick();
        File saved = new File(MainActivity.sharedPref.getString(w.getString(R.string.pref_dir), ""), "old.jpg");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(saved.toPath()));
        assertTrue(photo.exists());
        assertEquals("Saved Successful.", AppHost.lastToast());

        // The row's view button shares: a chooser wrapping ACTION_SEND with the file's content
        // address.
        row(1).findViewById(R.id.view).performClick();
        Intent chooser = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.evlavio.tech.provider/external_files/WhatsApp/Media/.Statuses/fun.gif",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void anEmptyFolderSaysSo() throws Exception {
        // Without makeStatuses the folder is empty: a toast is shown and no adapter is set.
        openWhatsapp();
        assertEquals("No items to display", AppHost.lastToast());
        assertNull(list.getAdapter());
    }

    @Test
    public void goOpensWhatsappOrItsStorePage() throws Exception {
        whatsappapi w = openWhatsapp();
        // With no WhatsApp activity known to the package manager, go opens the store page for
        // com.whatsapp.
        shadowOf(w).clickMenuItem(R.id.go);
        assertEquals(Uri.parse("market://details?id=com.whatsapp"), shadowOf(app).getNextStartedActivity().getData());

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        // Once an activity with a launcher filter is registered for com.whatsapp, go starts that
        // activity instead.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        shadowOf(w).clickMenuItem(R.id.go);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
