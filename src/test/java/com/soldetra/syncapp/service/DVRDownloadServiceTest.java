/*
 * Exercises DVRDownloadService through the DVR playback screen's Download menu item. The download
 * helper clicks the item, checks the toast and the disabled item, then builds the service from the
 * intent the activity started and delivers one start command. Each test then polls the
 * application's recorded broadcasts for a completion or failure action tagged with the clip id,
 * and reads the posted notifications as "title: text" strings. The static controller that
 * download() sets is reused by the first test to send a second start command to the same running
 * service.
 */
package com.soldetra.syncapp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.ui.dvr.DvrClipsTest;
import com.soldetra.syncapp.ui.dvr.DvrPlaybackActivity;
import com.soldetra.syncapp.ui.dvr.DvrPlaybackActivityTest;
import com.branetra.smsdk.response.DVRClipData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class DVRDownloadServiceTest extends AppTestBase {

    /**
     * Broadcast actions the service sends when a clip is saved or fails; they are matched together
     * with the "clip" extra, so broadcasts for other clips don't count.
     */
    private static final String COMPLETE = "com.soldetra.syncapp.dvrdownload.DOWNLOAD_COMPLETE";
    private static final String FAILED = "com.soldetra.syncapp.dvrdownload.DOWNLOAD_FAILED";

    /**
     * Static, and overwritten by every call to download(), so a test can send further start
     * commands to the instance it just started.
     */
    private static ServiceController<DVRDownloadService> service;

    /**
     * Returns the Download menu item, which must stay disabled while the download runs, so the
     * caller can check that it is enabled again afterwards.
     */
    private static MenuItem download(DvrPlaybackActivity p) {
        DvrPlaybackActivityTest.clickMenu(p, "Download");
        assertEquals("Downloading…", ShadowToast.getTextOfLatestToast());
        MenuItem item = ((Toolbar) p.findViewById(R.id.gallery_toolbar)).getMenu().findItem(R.id.option_download);
        assertFalse(item.isEnabled());
        Intent start = shadowOf(p).getNextStartedService();
        assertEquals(DVRDownloadService.class.getName(), start.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, much as the system
        // would after startService.
        service = Robolectric.buildService(DVRDownloadService.class, start).create().startCommand(0, 1);
        return item;
    }

    private static Intent broadcast(String action, String clipId) {
        // Yields null until a matching broadcast has been recorded, which makes it usable as a
        // waitFor condition.
        return broadcasts(action, clipId).stream().findFirst().orElse(null);
    }

    private static List<Intent> broadcasts(String action, String clipId) {
        // Filters a new list holding the broadcasts recorded so far; calling equals on the action
        // and clipId arguments keeps intents with no action or no "clip" extra from throwing.
        return new ArrayList<>(shadowOf(SyncApplication.getContext()).getBroadcastIntents()).stream().filter(
                i -> action.equals(i.getAction()) && clipId.equals(i.getStringExtra("clip"))).collect(Collectors.toList());
    }

    private static List<String> notices() {
        NotificationManager nm = (NotificationManager) SyncApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Turns each notification into "title: text", for example "Clip downloaded: Saved as
        // <name>.mp4"; a missing extra appears as "null" through string concatenation.
        return shadowOf(nm).getAllNotifications().stream().map(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT)).collect(Collectors.toList());
    }

    @Test
    public void downloadsTheClipToTheClipsFolderAndNotifies() throws Exception {
        signedInUser(true);
        // The nanoTime suffix makes the content unique to this run, so a file left over from an
        // earlier run cannot pass the byte comparison.
        byte[] bytes = ("downloaded clip " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        File mp4 = File.createTempFile("clip", ".mp4");
        Files.write(mp4.toPath(), bytes);
        long date = DvrClipsTest.ns("2004-06-07T08:09:10Z");
        // The clip is backed by the temporary mp4, so the saved file must reproduce its bytes
        // exactly.
        DVRClipData clip = DvrPlaybackActivityTest.clip(stub.addClip("Drive", 5, date, 5_000_000_000L, mp4), "Drive", date);
        DvrPlaybackActivity p = DvrPlaybackActivityTest.playback(clip);

        MenuItem item = download(p);

        waitFor("the download", () -> broadcast(COMPLETE, clip.id) != null);
        // The expected target is a fixed folder under external storage, named after
        // clip.getFileName() plus ".mp4".
        File file = new File(Environment.getExternalStorageDirectory(), "BranetraDVRClips/" + clip.getFileName() + ".mp4");
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertTrue(notices().contains("Clip downloaded: Saved as " + file.getName()));
        // The service must also ask the media scanner to index the saved file, with the file's Uri
        // as the intent data.
        assertTrue(new ArrayList<>(shadowOf(SyncApplication.getContext()).getBroadcastIntents()).stream().anyMatch(
                i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(file).equals(i.getData())));
        // Advances the main looper through three seconds of scheduled time; the test expects the
        // menu item to be re-enabled only once that time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(item.isEnabled());

        // The same clip again, while the service (say, for another download) is still running.
        service.startCommand(0, 2);
        // The count reaches 2 only if the start with id 2 produces a second completion broadcast
        // for the same clip id.
        waitFor("the second download", () -> broadcasts(COMPLETE, clip.id).size() == 2);
    }

    @Test
    public void aClipTheDvrNoLongerHoldsFailsAndDownloadIsOfferedAgain() {
        signedInUser(true);
        // The nanoTime-based id names no clip the stub holds, and the timestamp is
        // 1,000,000,000,000,000,000; the download of this clip has to fail.
        DVRClipData clip = DvrPlaybackActivityTest.clip("gone" + System.nanoTime(), "Drive", 1_000_000_000_000_000_000L);
        DvrPlaybackActivity p = DvrPlaybackActivityTest.playback(clip);

        MenuItem item = download(p);

        waitFor("the failure", () -> broadcast(FAILED, clip.id) != null);
        assertTrue(notices().contains("Clip download failed: " + clip.getFancyName()));
        // Runs the main-looper tasks that are already due, without advancing the clock, so the
        // re-enable step has run before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(item.isEnabled());
    }
}
