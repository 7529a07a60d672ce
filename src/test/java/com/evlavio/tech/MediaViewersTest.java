/*
 * Robolectric tests of the picture viewer imageview and the video player videoPlayer, each opened
 * by an intent with one string extra: "src" for the picture and "vid" for the video. Pictures are
 * written to external storage with javax.imageio, and picture can write several frames into one
 * animated GIF. The video tests read the player's state through Robolectric's ShadowVideoView.
 * FailingVideoView makes setVideoURI throw, to check the hand-off to another app.
 */
package com.evlavio.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The picture viewer (imageview, "src") and the video player (videoPlayer, "vid"). */
@RunWith(RobolectricTestRunner.class)
public class MediaViewersTest {
    /**
     * External storage root, read again before every test.
     */
    File storage;

    @Before
    public void setUp() throws Exception {
        AppHost.forgetFileProviderRoots();
        storage = Environment.getExternalStorageDirectory();
    }

    /**
     * Builds an explicit intent for screen carrying one string extra.
     */
    static Intent open(Class<?> screen, String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, value);
    }

    /** A picture of the given frames (one colour each); more than one frame makes an animated GIF. */
    static File picture(File f, String format, Color... frames) throws Exception {
        // prepareWriteSequence throws for writers that cannot write sequences, so this suits
        // formats like gif; the PNG test writes through ImageIO.write instead.
        ImageWriter w = ImageIO.getImageWritersByFormatName(format).next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            w.setOutput(out);
            w.prepareWriteSequence(null);
            for (Color c : frames) {
                // Each frame is 16 by 16 and filled with one colour, so two colours give the two
                // frames that getFrameCount later reports.
                BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(c);
                g.fillRect(0, 0, 16, 16);
                // Null metadata and null params make the writer use its defaults.
                w.writeToSequence(new IIOImage(img, null, null), null);
            }
            w.endWriteSequence();
        }
        return f;
    }

    @Test
    public void imageViewShowsALocalPictureAndAnimatesAGif() throws Exception {
        // A new BufferedImage is all black, which is enough because the test only waits for a
        // drawable to be set.
        File png = new File(storage, "still.png");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        imageview still = AppHost.start(open(imageview.class, "src", png.getPath()));
        ImageView shown = still.findViewById(R.id.image_full);
        // Glide loads in the background, so the drawable is polled for rather than read at once.
        assertTrue(AppHost.waitFor(() -> shown.getDrawable() != null, 10));

        File gif = picture(new File(storage, "moving.gif"), "gif", Color.RED, Color.BLUE);
        imageview moving = AppHost.start(open(imageview.class, "src", gif.getPath()));
        ImageView anim = moving.findViewById(R.id.image_full);
        assertTrue(AppHost.waitFor(() -> anim.getDrawable() instanceof GifDrawable, 10));
        // Robolectric's window session never reports the activity's window visible (getWindowVisibility() stays
        // GONE), so drawables are told they are hidden and a GIF holds still; the device's window manager says:
        anim.getViewRootImpl().dispatchAppVisibility(true);
        // Idling lets the visibility change reach the drawable before isRunning is read.
        AppHost.idle();
        assertTrue(((GifDrawable) anim.getDrawable()).isRunning());
        // Two colours written, two frames decoded.
        assertEquals(2, ((GifDrawable) anim.getDrawable()).getFrameCount());
    }

    /**
     * Checks that the src address goes to Glide unchanged, by reading the model of the request
     * Glide keeps as the view's tag.
     */
    @Test
    public void imageViewHandsAnAddressToGlide() throws Exception {
        String url = "https://img.example.invalid/p/photo.png";
        // created only: Glide waits for the view's size before it fetches, so nothing goes on the network
        imageview screen = Robolectric.buildActivity(imageview.class, open(imageview.class, "src", url)).create().get();
        Object request = ((ImageView) screen.findViewById(R.id.image_full)).getTag();
        // model is a private field of Glide's request class, read by reflection; renaming it
        // inside Glide breaks this test but not the screen.
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        assertEquals(url, model.get(request));
    }

    /**
     * Opening a path shows a buffering progress dialog. Once the prepared listener fires, the
     * dialog closes and playback starts.
     */
    @Test
    public void videoPlayerPlaysWithControlsOnceBuffered() throws Exception {
        String path = new File(storage, "clip.mp4").getPath();
        videoPlayer player = AppHost.start(open(videoPlayer.class, "vid", path));
        Dialog buffering = ShadowDialog.getLatestDialog();
        assertTrue(buffering instanceof ProgressDialog && buffering.isShowing());
        assertTrue(AppHost.texts(buffering.getWindow().getDecorView()).contains("Buffering video..."));
        VideoView video = player.findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(video);
        // The URI given to the video view is the vid extra's path string as passed in.
        assertEquals(path, shadow.getVideoURIString());
        // mMediaController is private in VideoView, so reflection is the only way to see that
        // controls were attached.
        Field controls = VideoView.class.getDeclaredField("mMediaController");
        controls.setAccessible(true);
        assertNotNull(controls.get(video));

        // Calls the listener the activity registered, as the platform would once the video is
        // ready. A fresh MediaPlayer is enough because none of its state is read.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertFalse(buffering.isShowing());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    /** A device whose player cannot take the video. */
    @Implements(VideoView.class)
    public static class FailingVideoView extends ShadowVideoView {
        @Implementation
        @Override
        protected void setVideoURI(Uri uri) {
            // Throwing on every setVideoURI makes the player fail before any prepared callback can
            // arrive.
            throw new IllegalStateException("no player for " + uri);
        }
    }

    /**
     * When setVideoURI throws, the screen must finish, close its dialog and hand the file to
     * another app as an ACTION_VIEW content URI.
     */
    @Test
    @Config(shadows = FailingVideoView.class)
    public void videoGoesToAnotherAppWhenThePlayerFails() throws Exception {
        String path = new File(storage, "clip.mp4").getPath();
        videoPlayer player = AppHost.start(open(videoPlayer.class, "vid", path));
        assertTrue(player.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent other = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        // clip.mp4 at the storage root maps to external_files/clip.mp4 under the app's provider
        // authority.
        assertEquals("content://com.evlavio.tech.provider/external_files/clip.mp4", other.getDataString());
    }
}

