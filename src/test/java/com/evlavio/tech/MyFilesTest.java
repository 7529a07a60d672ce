/*
 * Robolectric tests of the My files screen reached from MainActivity's drawer, run against six
 * files written into the download folder before each test. The screen under test is kept in files
 * and its list in list. Helpers read rows by adapter position after a tall layout, look rows up by
 * title, open a row's popup menu and click an item by title, and drive the folder picker through
 * to its result. The tests cover listing order and search, opening, playing, sharing, deleting,
 * renaming and moving files, and choosing another download folder.
 */
package com.evlavio.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.macao.directorypicker.directoryPicker;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Drawer's My files: the media files of the download folder. */
@RunWith(RobolectricTestRunner.class)
public class MyFilesTest {
    /**
     * Home screen, started fresh for each test; its preferences give the download folder.
     */
    MainActivity home;
    /**
     * Set by openMyFiles; it stays null in a test that never calls it.
     */
    recyclerview files;
    /**
     * The files screen's list, set together with files by openMyFiles.
     */
    RecyclerView list;
    File folder;

    /**
     * Writes size zero bytes under name in the download folder, then sets the modification time
     * that the list's order depends on.
     */
    File make(String name, int size, long modified) throws Exception {
        File f = Files.write(new File(folder, name).toPath(), new byte[size]).toFile();
        f.setLastModified(modified);
        return f;
    }

    @Before
    public void setUp() throws Exception {
        // Permission granted and storage mounted before home starts, so that first-run setup can
        // create the download folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.forgetFileProviderRoots();
        // filepath is static in recyclerview and carries over between tests, so it is cleared
        // before each one.
        recyclerview.filepath = "";
        home = AppHost.start(MainActivity.class);
        // The folder is read from what home's first run stored in the shared preferences.
        folder = new File(MainActivity.sharedPref.getString(home.getString(R.string.pref_dir), ""));
        // Epoch-millisecond times order the media files as video, song, anim, photo, doc.
        // notes.txt falls between the video and the song but is not a media file and must not be
        // listed.
        make("holiday_video_from_the_beach.mp4", 3000, 1_700_000_000_000L);
        make("song.mp3", 10, 1_690_000_000_000L);
        make("anim.gif", 10, 1_680_000_000_000L);
        make("notes.txt", 10, 1_695_000_000_000L);
        make("photo.jpg", 10, 1_670_000_000_000L);
        make("doc.pdf", 10, 1_660_000_000_000L);
    }

    void openMyFiles() throws Exception {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.myvideo, 0);
        // The files screen is the activity that the drawer action started from home.
        files = AppHost.follow(home);
        list = files.findViewById(R.id.my_recycler_view);
    }

    View row(int position) {
        // Rows exist only once laid out, so every lookup lays the list out tall first. A position
        // with no row gives a null holder and fails here.
        AppHost.layoutTall(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    List<String> titles() {
        List<String> out = new ArrayList<>();
        // Counts from the adapter, not the children, so the current search filter decides which
        // titles are read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        return out;
    }

    View rowTitled(String title) {
        // indexOf gives -1 for a missing title, and row(-1) then fails on the null holder.
        return row(titles().indexOf(title));
    }

    /** Opens the row's popup menu (its menu button) and clicks the item with this title. */
    void popup(String row, String item) {
        // After the click is processed, the popup is taken as the latest PopupWindow the app
        // created.
        rowTitled(row).findViewById(R.id.menu).performClick();
        AppHost.idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) find(window.getContentView(), v -> v instanceof ListView);
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Titles must match exactly, case included; position i is passed as both position and
            // id.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(item)) menu.performItemClick(null, i, i);
        }
        AppHost.idle();
    }

    /**
     * Depth-first search of the view tree, root included, that returns the first match or null
     * when none matches.
     */
    static View find(View root, Predicate<View> p) {
        if (p.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), p);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Runs the folder picker that {@code from} started for a result: opens the named folder, Select, result back. */
    void pick(Activity from, String name) throws Exception {
        // Takes the next start-for-result recorded on from, which must be the picker's request.
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        directoryPicker picker = AppHost.start(asked.intent);
        View root = picker.getWindow().getDecorView();
        ListView folders = (ListView) find(root, v -> v instanceof ListView);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            // Clicking the entry opens that folder in the picker; Select then returns it as the
            // result.
            if (folders.getAdapter().getItem(i).equals(name)) folders.performItemClick(null, i, i);
        }
        find(root, v -> v instanceof Button && ((Button) v).getText().toString().equals("Select")).performClick();
        // The picker's result is delivered to from by hand, as the system would do once the picker
        // finishes.
        shadowOf(from).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.idle();
    }

    /**
     * Titles lose their extension and are cut to twenty characters, so
     * holiday_video_from_the_beach becomes holiday_video_from_t. notes.txt is left out.
     */
    @Test
    public void listsMediaNewestFirstWithNameSizeAndDate() throws Exception {
        openMyFiles();
        assertEquals(Arrays.asList("holiday_video_from_t", "song", "anim", "photo", "doc"), titles());
        List<String> first = AppHost.texts(row(0));
        // The size uses the platform's short formatter, here for 3000 bytes, so its text follows
        // the locale.
        assertTrue(first.toString(), first.contains(Formatter.formatShortFileSize(files, 3000)));
        // Formatted in the default locale and time zone, as the row shows it.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(1_700_000_000_000L));
        assertTrue(first.toString(), first.contains(date));

        // scrolling binds a row's views again for another file: the video's play mark goes
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.iconplayer).getVisibility());
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(list.findViewHolderForAdapterPosition(0), 1);
        // Binding position 1, the song, onto row 0's holder must hide the play mark. A bind that
        // only ever set it visible would leave it shown.
        assertEquals(View.GONE, row(0).findViewById(R.id.iconplayer).getVisibility());
    }

    /**
     * Search matches the whole file name, extension included, ignoring case; an empty query brings
     * back all five rows.
     */
    @Test
    public void searchFiltersByTitleAsYouType() throws Exception {
        openMyFiles();
        Toolbar bar = files.findViewById(R.id.action_bar);
        MenuItem search = bar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        EditText field = ((SearchView) search.getActionView()).findViewById(R.id.search_src_text);
        field.setText("o");
        // The query "o" keeps every file whose name contains an o; anim.gif has none and drops
        // out.
        assertEquals(Arrays.asList("holiday_video_from_t", "song", "photo", "doc"), titles());
        field.setText("SO");                                  // any case
        assertEquals(Arrays.asList("song"), titles());
        field.setText(".pdf");                                // the whole file name counts
        assertEquals(Arrays.asList("doc"), titles());
        field.setText("");
        assertEquals(5, titles().size());
    }

    /**
     * A GIF opens in the app's own imageview with its absolute path as src; a PDF goes out as
     * ACTION_VIEW with its provider URI.
     */
    @Test
    public void aCardOpensItsFile() throws Exception {
        openMyFiles();
        rowTitled("anim").findViewById(R.id.card_view).performClick();
        Intent gif = shadowOf(files).getNextStartedActivity();
        assertEquals(imageview.class.getName(), gif.getComponent().getClassName());
        assertEquals(new File(folder, "anim.gif").getAbsolutePath(), gif.getStringExtra("src"));

        rowTitled("doc").findViewById(R.id.card_view).performClick();
        Intent pdf = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("content://com.evlavio.tech.provider/external_files/EvlavioTech/doc.pdf", pdf.getDataString());
    }

    @Test
    public void popupPlaysSharesAndDeletes() throws Exception {
        openMyFiles();
        assertTrue(rowTitled("song").findViewById(R.id.card_view).performLongClick()); // used: no click (open) follows
        // Play on an audio file starts ACTION_VIEW on its content URI.
        popup("song", "Play");
        Intent play = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getDataString(), play.getDataString().endsWith("/EvlavioTech/song.mp3"));

        popup("photo", "Share");
        // Share wraps the SEND intent in a chooser, so the SEND is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(files).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/EvlavioTech/photo.jpg"));

        popup("anim", "Delete");
        assertFalse(new File(folder, "anim.gif").exists());
        // Delete removes both the file and its row.
        assertEquals(Arrays.asList("holiday_video_from_t", "song", "photo", "doc"), titles());
    }

    /**
     * The rename field shows the title without its extension. Blank input and a taken name are
     * each refused with a toast, and both files stay as they were.
     */
    @Test
    public void renameKeepsTheExtensionAndRefusesATakenName() throws Exception {
        File trip = make("trip.jpg", 20, 1_650_000_000_000L);
        openMyFiles();
        popup("photo", "Rename");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText name = dialog.findViewById(R.id.rename_name);
        assertEquals("photo", name.getText().toString());
        name.setText("  ");
        dialog.findViewById(R.id.rename_ok).performClick();
        assertEquals("Please enter a file name.", AppHost.lastToast());
        assertTrue(new File(folder, "photo.jpg").exists());
        name.setText("trip");
        dialog.findViewById(R.id.rename_ok).performClick();
        assertEquals("Sorry we can't rename file. try other name!", AppHost.lastToast());
        assertTrue(new File(folder, "photo.jpg").exists());
        // trip.jpg still has its 20 bytes, so the refused rename did not overwrite it.
        assertEquals(20, trip.length());

        // A dot inside the new name is kept and the old extension is appended: my.trip becomes
        // my.trip.jpg.
        name.setText("my.trip");
        dialog.findViewById(R.id.rename_ok).performClick();
        AppHost.idle();
        assertTrue(new File(folder, "my.trip.jpg").exists());
        assertFalse(new File(folder, "photo.jpg").exists());
        assertTrue(titles().contains("my.trip"));
    }

    /**
     * Moving song.mp3 to Music must move the file, report success, ask the media scanner to scan
     * both the old path and the new folder, and drop the row.
     */
    @Test
    public void moveTakesTheFileToThePickedFolder() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // mkdir returns false when Music already exists, so this guarantees the test starts from a
        // new, empty folder.
        assertTrue(music.mkdir());
        openMyFiles();
        popup("song", "Move");
        pick(files, "Music");
        assertTrue(new File(music, "song.mp3").exists());
        assertFalse(new File(folder, "song.mp3").exists());
        assertEquals("Moved Successful.", AppHost.lastToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(Arrays.asList(
                new File(folder, "song.mp3").getAbsolutePath(), music.getAbsolutePath())));
        assertFalse(titles().contains("song"));
    }

    /**
     * The folder button shows the current folder. Picking Other must store its absolute path as
     * the download folder, relabel the button and list only clip.mp4, the one file there.
     */
    @Test
    public void folderButtonPicksAnotherDownloadFolder() throws Exception {
        File other = new File(Environment.getExternalStorageDirectory(), "Other");
        assertTrue(other.mkdir());
        Files.write(new File(other, "clip.mp4").toPath(), new byte[1]);
        openMyFiles();
        Button dir = files.findViewById(R.id.btndir);
        assertEquals(folder.getPath(), dir.getText().toString());
        dir.performClick();
        pick(files, "Other");
        assertEquals(other.getAbsolutePath(), MainActivity.sharedPref.getString(files.getString(R.string.pref_dir), ""));
        assertEquals(other.getAbsolutePath(), dir.getText().toString());
        assertEquals(Arrays.asList("clip"), titles());
        assertNotNull(list.getAdapter());
    }
}
