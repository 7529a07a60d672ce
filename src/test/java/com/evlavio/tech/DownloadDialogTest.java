/*
 * Opens newDownloadDialog over a vimeo screen with a fixed argument bundle and drives its buttons
 * under Robolectric. The tests then check the DownloadManager requests, the ids collected in
 * MainActivity.downloadid, the viewer intents and the clipboard. openDialog clears downloadid and
 * starts MainActivity before the vimeo screen, so MainActivity.sharedPref exists before the tests
 * edit it. ShadowDownloadManager only records requests, so nothing is downloaded.
 */
package com.evlavio.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** The download dialog as the downloaders open it (vimeo's way), with made-up addresses: nothing is fetched. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {
    /**
     * The ?w=640 query must not reach the saved name: the destination ends in .jpg.
     */
    static final String IMG = "https://i.example.com/a/pic.jpg?w=640";
    static final String GIF = "https://i.example.com/b/anim.gif";
    /**
     * Query and fragment follow .mp4, so the saved name becomes clip.mp4.
     */
    static final String VID = "https://v.example.com/clip.mp4?token=1#t=2";

    vimeo screen;
    newDownloadDialog dialog;
    List<String> images;

    @Before
    public void openDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front because the download buttons write under external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // downloadid is static and outlives each test, so it is cleared to make indices 0, 1 and 2
        // below match this test's requests.
        MainActivity.downloadid.clear();
        AppHost.start(MainActivity.class);          // the home screen sets up the preferences
        screen = AppHost.start(vimeo.class);
        // IMG is passed twice but the set keeps two distinct addresses, so rows 1 and 2 show and
        // row 3 stays gone. The HashSet order tells which row holds each address.
        images = new ArrayList<>(new HashSet<>(Arrays.asList(IMG, GIF, IMG)));   // the dialog's own row order
        Bundle b = new Bundle();
        b.putStringArrayList("imagelist", new ArrayList<>(Arrays.asList(IMG, GIF, IMG)));
        b.putStringArrayList("videolist", new ArrayList<>(Arrays.asList(VID)));
        b.putStringArrayList("m3u8list", new ArrayList<String>());
        b.putString("desc", "Sunset over the bay");
        newDownloadDialog d = new newDownloadDialog();
        d.setArguments(b);
        d.show(screen.getSupportFragmentManager(), "fragment_info");
        AppHost.idle();
        // Null if the dialog did not show, which makes the first find fail.
        dialog = AppHost.downloadDialog(screen);
    }

    View find(int id) {
        return dialog.getView().findViewById(id);
    }

    DownloadManager.Request request(long id) {
        // The shadow hands back the request it recorded for an id the dialog enqueued.
        ShadowDownloadManager dm = shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE));
        return dm.getRequest(id);
    }

    @Test
    public void downloadButtonsEnqueueIntoTheDownloadFolder() throws Exception {
        assertEquals(View.VISIBLE, find(R.id.linearimage2).getVisibility());   // duplicate address shown once
        assertEquals(View.GONE, find(R.id.linearimage3).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.linearvideo1).getVisibility());

        // a chosen folder (pref_dir): the typed name plus the address's extension
        File custom = new File(Environment.getExternalStorageDirectory(), "Chosen");
        MainActivity.sharedPref.edit().putString(screen.getString(R.string.pref_dir), custom.getPath()).commit();
        // row is 0 or 1 depending on the HashSet order. The edit, button and line arrays are
        // indexed by it, so the same assertions hold in either order.
        int row = images.indexOf(IMG);
        int[] edit = {R.id.editimage1, R.id.editimage2}, button = {R.id.image1, R.id.image2}, line = {R.id.linearimage1, R.id.linearimage2};
        ((EditText) find(edit[row])).setText("holiday");
        // The typed name holiday plus .jpg from IMG gives Chosen/holiday.jpg, and the Chosen
        // folder is created on the way.
        find(button[row]).performClick();
        AppHost.idle();
        assertEquals("Download started ...", AppHost.lastToast());
        // A row hides itself once its download is enqueued.
        assertEquals(View.GONE, find(line[row]).getVisibility());
        assertEquals(1, MainActivity.downloadid.size());
        DownloadManager.Request r = request(MainActivity.downloadid.get(0));
        assertEquals(IMG, shadowOf(r).getUri().toString());
        assertEquals(new File(custom, "holiday.jpg").getPath(), shadowOf(r).getDestination().getPath());
        assertTrue(custom.isDirectory());

        // no folder chosen yet: external storage/foldername, which becomes pref_dir; an empty field gets a new name
        MainActivity.sharedPref.edit().remove(screen.getString(R.string.pref_dir)).commit();
        File standard = new File(Environment.getExternalStorageDirectory(), screen.getString(R.string.foldername));
        ((EditText) find(edit[1 - row])).setText("");
        find(button[1 - row]).performClick();
        AppHost.idle();
        // Each click appends one id, so index 1 is the GIF's request.
        File gif = new File(shadowOf(request(MainActivity.downloadid.get(1))).getDestination().getPath());
        assertEquals(standard, gif.getParentFile());
        // The generated name is three digit groups of 8, 6 and 3 joined by underscores, followed
        // by the .gif extension of the address.
        assertTrue(gif.getName(), gif.getName().matches("\\d{8}_\\d{6}_\\d{3}\\.gif"));
        // The default folder is stored in pref_dir.
        assertEquals(standard.getPath(), MainActivity.sharedPref.getString(screen.getString(R.string.pref_dir), ""));

        // the video row; the last download closes the dialog
        ((EditText) find(R.id.editvideo1)).setText("clip");
        find(R.id.video1).performClick();
        AppHost.idle();
        DownloadManager.Request v = request(MainActivity.downloadid.get(2));
        assertEquals(new File(standard, "clip.mp4").getPath(), shadowOf(v).getDestination().getPath());
        // After three clicks no visible row is left, and downloadDialog finds no showing dialog.
        assertNull(AppHost.downloadDialog(screen));
    }

    @Test
    public void viewAndWatchOpenTheViewers() throws Exception {
        int[] view = {R.id.view1, R.id.view2};
        // The view button of the GIF's row starts imageview with the address in the src extra.
        find(view[images.indexOf(GIF)]).performClick();
        Intent shown = shadowOf(screen).getNextStartedActivity();
        assertEquals(imageview.class.getName(), shown.getComponent().getClassName());
        assertEquals(GIF, shown.getStringExtra("src"));

        // The watch button passes the full address, query and fragment included, to videoPlayer as
        // vid.
        find(R.id.watch1).performClick();
        Intent played = shadowOf(screen).getNextStartedActivity();
        assertEquals(videoPlayer.class.getName(), played.getComponent().getClassName());
        assertEquals(VID, played.getStringExtra("vid"));
    }

    @Test
    public void copyTextCopiesTheDescriptionAndCancelCloses() throws Exception {
        // The copy button puts the desc argument on the clipboard.
        find(R.id.btncopytext).performClick();
        ClipboardManager cm = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Sunset over the bay", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text Copied!", AppHost.lastToast());

        find(R.id.cancel).performClick();
        AppHost.idle();
        assertNull(AppHost.downloadDialog(screen));
        // Cancelling enqueues nothing.
        assertTrue(MainActivity.downloadid.isEmpty());
    }
}
