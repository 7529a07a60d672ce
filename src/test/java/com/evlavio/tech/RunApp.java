package com.evlavio.tech;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/**
 * Starts the app under Robolectric, its host here (not a unit test: Surefire's default includes skip the name).
 *   mvn -q test -Dtest=RunApp                                        the launcher's start: the home screen
 *   mvn -q test -Dtest=RunApp -Dshare="https://vimeo.com/76979871"   a link shared from another app
 * Prints what the screen (and the download dialog, if one opens) shows and writes target/screenshots/app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void launch() throws Exception {
        StandIn.ensureStarted();
        String share = System.getProperty("share", "");
        Intent intent = share.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        Activity a = AppHost.start(intent);
        if (!share.isEmpty()) {
            a = AppHost.follow(a);      // sharedFile brings up MainActivity,
            a = AppHost.follow(a);      // which opens the downloader for the link
            newDownloadDialog d = AppHost.awaitDialog((FragmentActivity) a, 60);
            if (d != null) {
                show("download dialog", d.getDialog().getWindow().getDecorView());
                screenshot(d.getDialog().getWindow().getDecorView(), "dialog");
            } else {
                System.out.println("== message: " + AppHost.lastToast());
            }
        }
        show(a.getClass().getSimpleName(), a.getWindow().getDecorView());
        screenshot(a.getWindow().getDecorView(), "app");
    }

    private static void show(String what, View root) {
        System.out.println("== " + what + " shows:");
        for (String t : AppHost.texts(root)) System.out.println("  " + t);
    }

    private static void screenshot(View v, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
