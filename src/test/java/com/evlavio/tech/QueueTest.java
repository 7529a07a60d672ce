package com.evlavio.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;

import app.media.DownloadUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/** The drawer's Queue: the downloads of MainActivity.downloadid as DownloadManager reports them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueueTest.SizedDownloadManager.class)
public class QueueTest {
    /**
     * Robolectric's download cursor answers getInt only for the status column (0 for the sizes, which it gives
     * through getLong alone); a device's cursor gives every integer column through getInt, as the queue reads them.
     * A device's query is a provider call of some milliseconds: without that pause the queue's polling threads
     * (which never sleep) post UI updates faster than the paused main looper can drain them.
     */
    @Implements(DownloadManager.class)
    public static class SizedDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            if (Looper.myLooper() != Looper.getMainLooper()) LockSupport.parkNanos(20_000_000L);
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    MainActivity home;
    ShadowDownloadManager dm;
    RecyclerView list;

    long enqueue(String name) {
        String dir = MainActivity.sharedPref.getString(home.getString(R.string.pref_dir), "");
        long id = DownloadUtils.enqueueDownload(home, "https://v.example.com/" + name, dir + File.separator + name, true);
        MainActivity.downloadid.add(id);
        status(id, DownloadManager.STATUS_RUNNING);
        shadowOf(dm.getRequest(id)).setTotalSize(2048);
        shadowOf(dm.getRequest(id)).setBytesSoFar(512);
        return id;
    }

    void status(long id, int status) {
        shadowOf(dm.getRequest(id)).setStatus(status);
    }

    List<String> row(int position) {
        AppHost.layoutTall(list);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        return h == null ? Arrays.asList() : AppHost.texts(h.itemView);
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity.downloadid.clear();
        home = AppHost.start(MainActivity.class);
        dm = shadowOf((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    queue openQueue() throws Exception {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.queue, 0);
        queue q = AppHost.follow(home);
        list = q.findViewById(R.id.my_recycler_queue);
        return q;
    }

    /** Lets the polling threads (they run beside the main looper) see a new status, then runs the main looper. */
    static void settle() throws InterruptedException {
        Thread.sleep(500);
        AppHost.idle();
    }

    @Test
    public void queueShowsProgressAndDropsFinishedAndFailedDownloads() throws Exception {
        long first = enqueue("holiday_at_the_beach_2024.mp4");
        long second = enqueue("second.mp4");
        long third = enqueue("third.mp4");
        openQueue();
        boolean[] offMain = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                offMain[0] |= Looper.myLooper() != Looper.getMainLooper();
            }
        });
        assertTrue(AppHost.waitFor(() -> row(2).contains("25%") && row(0).contains("25%"), 10));
        List<String> shown = row(0);
        assertEquals("holiday_at_the_beac", shown.get(0));
        assertTrue(shown.get(1), shown.get(1).endsWith("/holiday_at_the_beach_2024.mp4"));
        assertEquals("512 B / 2.0 KB", shown.get(2));

        status(first, DownloadManager.STATUS_SUCCESSFUL);
        settle();
        assertEquals(Arrays.asList(second, third), MainActivity.downloadid);
        assertEquals(2, list.getAdapter().getItemCount());
        for (int i = 0; i < 20; i++) { // the rows below moved up: each shows only the download bound to it now
            Thread.sleep(50);
            AppHost.idle();
            assertTrue(row(0).toString(), row(0).get(0).startsWith("second"));
            assertTrue(row(1).toString(), row(1).get(0).startsWith("third"));
        }
        status(third, DownloadManager.STATUS_FAILED);
        settle();
        assertEquals(Arrays.asList(second), MainActivity.downloadid); // the running one stays queued
        assertTrue(AppHost.waitFor(() -> row(0).contains("second.mp4") && row(0).contains("25%"), 10));
        assertTrue("the list changed off the UI thread", !offMain[0]);
    }

    @Test
    public void removeCancelsTheDownload() throws Exception {
        long first = enqueue("first.mp4");
        long second = enqueue("second.mp4");
        shadowOf(dm.getRequest(second)).setTotalSize(0); // its size is not known yet
        openQueue();
        assertTrue(AppHost.waitFor(() -> row(0).contains("25%"), 10));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remover).performClick();
        AppHost.idle();
        assertNull(dm.getRequest(first));
        assertEquals(Arrays.asList(second), MainActivity.downloadid);
        assertTrue(AppHost.waitFor(() -> row(0).contains("second.mp4") && row(0).contains("0%"), 10));
        assertEquals(1, list.getAdapter().getItemCount());
        status(second, DownloadManager.STATUS_SUCCESSFUL);     // its polling goes on, and drops it
        settle();
        assertEquals(Arrays.asList(), MainActivity.downloadid);
    }
}
