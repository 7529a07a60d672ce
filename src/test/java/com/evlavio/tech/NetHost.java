package com.evlavio.tech;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** What the downloader tests share: the home screen, a link typed into a screen, the dialog, the queue. */
final class NetHost {
    private NetHost() {}

    /** The launcher's start (storage permission already given): the home screen, which opens the preferences. */
    static MainActivity home() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.forgetFileProviderRoots();
        return AppHost.start(MainActivity.class);
    }

    /** Opens the downloader screen, types the text into its field, presses Show and waits for the answer. */
    static <T extends FragmentActivity> T show(Class<T> screen, String text) throws Exception {
        home();
        T a = AppHost.start(screen);
        type(a, text);
        return a;
    }

    /** Types the text into the open screen's field, presses Show and waits for the answer. */
    static void type(FragmentActivity a, String text) throws Exception {
        settle();
        ShadowToast.reset();
        ((EditText) a.findViewById(a instanceof tweetapi ? R.id.webeditor : R.id.webobo)).setText(text);
        a.findViewById(R.id.btnshow).performClick();
        AppHost.awaitDialog(a, 30);
    }

    /**
     * Types the text into a new screen and presses Show; before the answer comes the device turns: that screen
     * is paused, stopped and destroyed and a new one starts. Returns the new one once the old one's fetch ended.
     */
    static <T extends FragmentActivity> T turnWhileFetching(Class<T> screen, String text) throws Exception {
        home();
        ActivityController<T> turned = Robolectric.buildActivity(screen).setup();
        settle();
        ShadowToast.reset();
        ((EditText) turned.get().findViewById(R.id.webobo)).setText(text);
        turned.get().findViewById(R.id.btnshow).performClick();
        turned.pause().stop().destroy();
        T now = AppHost.start(screen);
        Thread.sleep(3000);
        AppHost.idle();
        return now;
    }

    /** A user's pause: the screens ignore a tap within 2 s of the last one (or of the device's start). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    /** The dialog's list argument, sorted (the dialog keeps each address once, in no set order). */
    static List<String> list(FragmentActivity a, String key) {
        newDownloadDialog d = AppHost.downloadDialog(a);
        if (d == null) throw new AssertionError("no download dialog; toast: " + AppHost.lastToast());
        List<String> l = new ArrayList<>(d.getArguments().getStringArrayList(key));
        Collections.sort(l);
        return l;
    }

    static String desc(FragmentActivity a) {
        return AppHost.downloadDialog(a).getArguments().getString("desc");
    }

    /** Closes the download dialog with its Cancel button, as the user does before the next link. */
    static void closeDialog(FragmentActivity a) {
        AppHost.downloadDialog(a).getView().findViewById(R.id.cancel).performClick();
        AppHost.idle();
        ShadowToast.reset();
    }

    /** Every request queued in the system DownloadManager, as "address -> destination path". */
    static List<String> queued() {
        ShadowDownloadManager dm = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        List<String> out = new ArrayList<>();
        for (long id = 0; out.size() < dm.getRequestCount() && id < 1000; id++) {
            if (dm.getRequest(id) != null) {
                ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(id));
                out.add(r.getUri() + " -> " + r.getDestination().getPath());
            }
        }
        return out;
    }

    /** The app's download folder as the home screen stored it. */
    static String folder() {
        return MainActivity.sharedPref.getString("pref_dir", "");
    }

    static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    static void copy(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("", text));
    }

    static String clip() {
        ClipData c = clipboard().getPrimaryClip();
        return c == null ? "" : String.valueOf(c.getItemAt(0).getText());
    }

    /** Lays the list out tall enough that every row is bound, and returns the row views in order. */
    static List<View> rows(RecyclerView rv) {
        AppHost.layoutTall(rv);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(rv.findViewHolderForAdapterPosition(i).itemView);
        }
        return out;
    }

    /** Taps the home screen's card with this title. */
    static void card(MainActivity home, String title) {
        for (View row : rows((RecyclerView) home.findViewById(R.id.my_recycler_view))) {
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.findViewById(R.id.card_view).performClick();
                return;
            }
        }
        throw new AssertionError("no card " + title);
    }
}
