/*
 * Checks the single-file upload path end to end. A file is either picked through the Upload choice
 * or shared into the app and dropped into a folder with "upload here". In both cases the app
 * starts SingleFileUploadService. runUpload takes that started intent, runs the service
 * synchronously, and returns a notification's text. The tests then compare that text and the stub
 * server's stored bytes.
 */
package com.soldetra.syncapp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.ui.filebrowser.FilesTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowActivity;

public class SingleFileUploadServiceTest extends FilesTestBase {

    /**
     * Every call makes a fresh temporary folder, so the file can carry exactly the given name,
     * which then appears as the uploaded file's name.
     */
    private static Uri localFile(String name, byte[] data) throws Exception {
        File f = new File(Files.createTempDirectory("local").toFile(), name);
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    /** Runs the upload service on the intent the app started, as the system would. */
    private String runUpload() {
        Intent intent = nextService(SingleFileUploadService.class);
        IntentServiceController<SingleFileUploadService> upload =
                Robolectric.buildIntentService(SingleFileUploadService.class, intent).create();
        SingleFileUploadService service = upload.get();
        // Calling onHandleIntent directly runs the whole upload on the test thread, so it has
        // finished when the call returns and before destroy().
        service.onHandleIntent(intent);
        upload.destroy();
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification at index 0 of the manager's recorded list.
        Notification last = shadowOf(nm).getAllNotifications().get(0);
        // String.valueOf turns a missing text into "null", so a bad result fails the comparison
        // instead of throwing.
        return String.valueOf(last.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void uploadChoiceSendsThePickedFileInBlocks() throws Exception {
        String folder = "Uploads" + System.nanoTime(), name = "big-" + System.nanoTime() + ".bin";
        stub.mkdirs(folder);
        // 4 × 1024 × 1024 + 1000 = 4,195,304 bytes, just over 4 MiB, so sending it in blocks of up
        // to 4 MiB takes more than one block.
        byte[] data = new byte[4 * 1024 * 1024 + 1000];
        // The fixed seed 7 gives the same content on every run.
        new Random(7).nextBytes(data);
        openFiles(new Intent(), folder);

        chooseUpload(1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // The picker is expected to be a chooser that wraps an ACTION_GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answers the pick as a picker app would, with RESULT_OK and the local file's Uri as the
        // data.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(localFile(name, data)));

        assertEquals("Upload of " + name + " completed", runUpload());
        // Compares byte for byte, so any block lost, repeated or reordered fails the test.
        assertArrayEquals(data, stub.read(name));
        waitForRow(name);
    }

    /** Opens the app with a share of a local file, browses into the folder and taps "upload here". */
    private void uploadSharedFileInto(String folder, String name, byte[] data) throws Exception {
        // The shared file travels as EXTRA_STREAM, as in a share from another app.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, localFile(name, data));
        openFiles(share, folder);
        tap(row(folder));
        // Waiting for readme.txt makes sure the folder's own listing is on screen before the
        // button is used.
        waitForRow("readme.txt");
        View button = main.findViewById(R.id.upload_here_button);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The button's top must be at y 0 or below, and its bottom within the decor view's height,
        // so the whole button lies inside the window.
        assertTrue("Upload here inside the window", at[1] >= 0 && at[1] + button.getHeight() <= main.getWindow().getDecorView().getHeight());
        tap(button);
        // Tapping "upload here" is expected to finish the activity once it has handed off the
        // upload.
        assertTrue(main.isFinishing());
    }

    @Test
    public void sharedFileIsUploadedIntoTheFolderShown() throws Exception {
        String folder = "Shared" + System.nanoTime(), name = "note-" + System.nanoTime() + ".txt";
        stub.put(folder + "/readme.txt", "r".getBytes());

        uploadSharedFileInto(folder, name, "shared text".getBytes());

        assertEquals("Upload of " + name + " completed", runUpload());
        assertArrayEquals("shared text".getBytes(), stub.read(folder + "/" + name));
    }

    @Test
    public void uploadIntoAFolderGoneMeanwhileIsReportedAsFailed() throws Exception {
        String folder = "Gone" + System.nanoTime(), name = "lost-" + System.nanoTime() + ".txt";
        // stub.put returns the file on the stub's disk, whose parent is the folder itself;
        // deleting both removes the folder after the app chose it but before the upload runs.
        File readme = stub.put(folder + "/readme.txt", "r".getBytes());

        uploadSharedFileInto(folder, name, "lost".getBytes());
        readme.delete();
        readme.getParentFile().delete();

        assertEquals("Upload of " + name + " failed", runUpload());
        // The failed upload must not have recreated the folder; stub.list returns null for it.
        assertNull(stub.list(folder));
    }
}
