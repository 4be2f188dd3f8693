/*
 * Tests the DVR playback screen with a shadow media player that reads every byte of the
 * MediaDataSource it is handed and records that source's uri field. The tests add clips to the
 * stub server, open playback through DvrPlaybackActivity.show, and check four things: the player
 * streams the stub's exact bytes from the DVR URL, sharing offers a link whose page names the
 * camera, a missing clip closes the screen, and a failed delete keeps it open with an error. The
 * clip, playback and clickMenu helpers are also used by DvrClipsTest.
 */
package com.soldetra.syncapp.ui.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.branetra.smsdk.response.DVRClipData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Installs this shadow in place of Robolectric's MediaPlayer shadow for every test in this class.
 */
@Config(shadows = DvrPlaybackActivityTest.ReadingMediaPlayer.class)
public class DvrPlaybackActivityTest extends AppTestBase {

    // reads the whole media source it is given, as a real player reads it to play
    @Implements(MediaPlayer.class)
    public static class ReadingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Static and volatile so the test can read what the last source held, whichever thread the
         * shadow ran on.
         */
        static volatile byte[] media;
        static volatile String uri;

        @Override
        @Implementation(minSdk = 23)
        protected void setDataSource(MediaDataSource source) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Each readAt asks for bytes at the current length of out, so reads move forward
            // without gaps; a result of zero or less ends the loop, -1 being MediaDataSource's
            // end-of-data value.
            for (int n; (n = source.readAt(out.size(), buf, 0, buf.length)) > 0; ) {
                out.write(buf, 0, n);
            }
            media = out.toByteArray();
            try {
                // The uri is read by reflection from a field named uri on the source's own class;
                // if that class has none, setting the source fails with an IOException.
                Field f = source.getClass().getDeclaredField("uri");
                f.setAccessible(true);
                uri = String.valueOf(f.get(source));
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
            // The base shadow's bookkeeping runs only after the whole source has been consumed.
            super.setDataSource(source);
        }
    }

    public static DVRClipData clip(String id, String camera, long dateNs) {
        DVRClipData clip = new DVRClipData();
        clip.id = id;
        clip.dvrCameraName = camera;
        // Camera id and duration are fixed: 1, and 5_000_000_000 ns, which is 5 seconds.
        clip.cameraId = 1;
        clip.clipDateUnixNano = dateNs;
        clip.clipDurationNano = 5_000_000_000L;
        return clip;
    }

    public static DvrPlaybackActivity playback(DVRClipData clip) {
        DvrPlaybackActivity.show(clip, SyncApplication.getContext());
        // show starts the activity from the application context, so the intent is taken from the
        // application's shadow and built into a real activity.
        Intent intent = shadowOf(SyncApplication.getContext()).getNextStartedActivity();
        return Robolectric.buildActivity(DvrPlaybackActivity.class, intent).setup().get();
    }

    public static void clickMenu(Activity activity, String title) {
        // Menu actions are found by their visible text inside the toolbar, not by id.
        View action = find(activity.findViewById(R.id.gallery_toolbar), title);
        assertTrue("no action " + title, action != null);
        action.performClick();
    }

    private static View find(View v, String text) {
        // Searches depth-first: the view itself is tested first, then each child in order; the
        // first match is returned, and null means no TextView has exactly that text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void playsTheClipStreamedFromTheDvr() throws Exception {
        signedInUser(true);
        byte[] bytes = ("clip bytes " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        File mp4 = File.createTempFile("clip", ".mp4");
        Files.write(mp4.toPath(), bytes);
        // The temp mp4 holds unique bytes, so matching them proves the player read this clip and
        // no other data.
        String id = stub.addClip("Yard", 1, DvrClipsTest.ns("2003-05-06T07:08:09Z"), 5_000_000_000L, mp4);
        // Registers a 5000 ms duration with no preparation delay for data sources given as a
        // MediaDataSource, which the shadow player needs before it can prepare one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((MediaDataSource) null), new ShadowMediaPlayer.MediaInfo(5000, 0));
        DvrPlaybackActivity p = playback(clip(id, "Yard", DvrClipsTest.ns("2003-05-06T07:08:09Z")));
        EMVideoView video = p.findViewById(R.id.emVideoView);

        p.findViewById(R.id.load_clip_button).performClick();

        waitFor("the clip to play", video::isPlaying);
        // The source must point at the stub DVR's port and the clip path for this id.
        assertEquals("https://dvr.sm:" + stub.dvrPort() + "/web/v1/clips/" + id, ReadingMediaPlayer.uri);
        assertArrayEquals(bytes, ReadingMediaPlayer.media);
        // The preview image is hidden once playback has started.
        assertEquals(View.GONE, video.getPreviewImageView().getVisibility());
    }

    @Test
    public void sharesALinkToTheClipThroughTheChooser() throws Exception {
        signedInUser(true);
        String camera = "Gate " + System.nanoTime();
        String id = stub.addClip(camera, 2, DvrClipsTest.ns("2003-05-07T07:08:09Z"), 5_000_000_000L, null);
        DvrPlaybackActivity p = playback(clip(id, camera, DvrClipsTest.ns("2003-05-07T07:08:09Z")));

        clickMenu(p, "Share");

        assertEquals("Preparing files to share…", ShadowToast.getTextOfLatestToast());
        // peekNextStartedActivity waits without consuming the intent, so the next line still
        // receives it.
        waitFor("the chooser", () -> shadowOf(p).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is a URL, and fetching it must return a page that names this clip's
        // camera.
        try (InputStream page = new URL(send.getStringExtra(Intent.EXTRA_TEXT)).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains(camera));
        }
    }

    @Test
    public void withoutAClipTheScreenCloses() {
        signedInUser(true);
        Intent noClip = new Intent(SyncApplication.getContext(), DvrPlaybackActivity.class);
        // An intent without a clip extra makes the screen finish during setup.
        assertTrue(Robolectric.buildActivity(DvrPlaybackActivity.class, noClip).setup().get().isFinishing());
    }

    @Test
    public void aFailedDeleteKeepsTheClipOpenAndSaysSo() {
        signedInUser(true);
        // This id was never added to the stub server, so deleting it is refused.
        DvrPlaybackActivity p = playback(clip("gone" + System.nanoTime(), "Shed", DvrClipsTest.ns("2003-05-08T07:08:09Z")));

        clickMenu(p, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The failure is reported in a dialog while the playback screen stays open.
        waitFor("the error", () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Delete failed"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(p.isFinishing());
    }
}
