/*
 * Tests automatic camera backup end to end under Robolectric. Each test signs in a new user, gives
 * the device a unique name, puts photos on storage and into the PhoneMedia provider, sets the
 * Wi-Fi state, then starts ObserverService and the UploadService it asks for. Results are read
 * back from the stub server's folder listings and file contents, the posted notifications, the
 * progress broadcasts and the UploadQueue size. Every service a test creates is kept in services
 * and destroyed after it.
 */
package com.soldetra.syncapp.backend.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.filemonitor.MediaObserver;
import com.soldetra.syncapp.backend.filemonitor.ObserverService;
import com.soldetra.syncapp.ui.settings.Settings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AutoBackupTest extends AppTestBase {

    private final List<ServiceController<?>> services = new ArrayList<>();
    private String device;
    private PhoneMedia media;

    @After
    public void stopServices() {
        // JUnit makes a new instance per test method, so this list holds only the current test's
        // services.
        for (ServiceController<?> s : services) s.destroy();
    }

    private <T extends Service> ServiceController<T> create(Class<T> cls, Intent intent) {
        // Only created here; each test calls startCommand itself and picks the start ids.
        ServiceController<T> s = Robolectric.buildService(cls, intent).create();
        services.add(s);
        return s;
    }

    private void phoneWithPhoto(String name, byte[] data, long addedMillis) throws IOException {
        signedInUser(false);
        // The nanoTime suffix gives each test its own "Camera Uploads/<device>" folder on the
        // shared stub, so uploads from other tests never appear in its listings.
        device = "Phone" + System.nanoTime();
        Settings.get().setAndroidDeviceName(device);
        media = PhoneMedia.install();
        media.add("DCIM/Camera", name, data, addedMillis);
    }

    private static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The next service the app started, once it has. */
    private static Intent startedService(Class<?> cls) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Polls, because the start may come only after queued work runs; getNextStartedService
        // then takes that intent, and the assert checks that it targets cls.
        waitFor(cls.getSimpleName() + " to be started", () -> app.peekNextStartedService() != null);
        Intent intent = app.getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<String> notificationTexts() {
        List<String> out = new ArrayList<>();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Concatenating with "" turns a missing text into "null" rather than a null entry.
            out.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + "");
        }
        return out;
    }

    private static long time(int year, int month, int day) {
        // Calendar months are zero-based, hence month - 1; the fixed local time 08:15:00 is what
        // expected names such as 2014-02-03 08.15.00.jpg carry.
        return new GregorianCalendar(year, month - 1, day, 8, 15, 0).getTimeInMillis();
    }

    @Test
    public void scanBacksUpOnlyTheCameraPhotoOverWifiIntoItsMonthFolder() throws Exception {
        // Different colours give different bytes, so the content check tells the photo from the
        // screenshot.
        byte[] photo = jpeg(0x22aa44);
        phoneWithPhoto("IMG_2001.jpg", photo, time(2014, 2, 3));
        // A screenshot outside DCIM/Camera, added a day later, must stay off the server.
        media.add("Pictures/Screenshots", "Screenshot_1.jpg", jpeg(0x111111), time(2014, 2, 4));
        // Uploads are limited to Wi-Fi, and Wi-Fi is connected, so the upload may go ahead.
        Settings.get().setRestrictUploads(true);
        wifi(true);

        // The scan makes ObserverService request UploadService; that intent is then handed to a
        // real UploadService.
        create(ObserverService.class, null).startCommand(0, 1);
        create(UploadService.class, startedService(UploadService.class)).startCommand(0, 1);

        // Folder named for the year and month of the date added.
        String month = "Camera Uploads/" + device + "/2014-02";
        waitFor("the uploaded notification", () -> notificationTexts().contains("1 file uploaded"));
        assertEquals("only the camera's photo", Collections.singletonList("2014-02-03 08.15.00.jpg"), stub.list(month));
        assertArrayEquals(photo, stub.read(month + "/2014-02-03 08.15.00.jpg"));
        boolean fullProgress = false;
        // the upload task may still be broadcasting: read a copy
        for (Intent i : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            // Looks for a broadcast reporting 100 percent for this file as the only upload.
            fullProgress |= "com.soldetra.syncapp.PROGRESS_UPDATE".equals(i.getAction()) && i.getIntExtra("progress", 0) == 100
                    && "2014-02-03 08.15.00.jpg".equals(i.getStringExtra("filename")) && i.getIntExtra("uploadCount", 0) == 1;
        }
        assertTrue("progress reported up to 100%", fullProgress);
    }

    @Test
    public void newPhotoWaitsForWifiUnlessMobileDataAndAutoUploadAreOn() throws Exception {
        phoneWithPhoto("IMG_3001.jpg", jpeg(0x8844cc), time(2013, 5, 6));
        wifi(false);
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        ObserverService observers = create(ObserverService.class, null).get();

        // Simulates the camera finishing a write of the file in DCIM/Camera.
        new MediaObserver(observers, dcim.getAbsolutePath()).onEvent(FileObserver.CLOSE_WRITE, "IMG_3001.jpg");
        ServiceController<UploadService> uploads = create(UploadService.class, startedService(UploadService.class)).startCommand(0, 1);
        String month = "Camera Uploads/" + device + "/2013-05";
        // The photo is queued while Wi-Fi is down; a null listing means the stub has no such
        // folder.
        waitFor("queued", () -> new UploadQueue(SyncApplication.getContext()).size() == 1);
        assertNull("nothing sent over mobile data", stub.list(month));

        Settings.get().setShouldUseData(true);
        Settings.get().setAutoUploadEnabled(false);
        // Mobile data is allowed but automatic upload is off, so the service stops itself without
        // uploading.
        uploads.withIntent(new Intent("com.soldetra.syncapp.START_UPLOADS")).startCommand(0, 2);
        assertTrue(shadowOf(uploads.get()).isStoppedBySelf());

        Settings.get().setAutoUploadEnabled(true);
        // With both on, the queued photo goes out over mobile data and the queue drains.
        uploads.withIntent(new Intent("com.soldetra.syncapp.START_UPLOADS")).startCommand(0, 3);
        waitFor("the queue to empty", () -> new UploadQueue(SyncApplication.getContext()).size() == 0);
        assertTrue(stub.list(month).contains("2013-05-06 08.15.00.jpg"));
    }

    /** The phone's media store (the "media" provider): the photos and videos a test puts on the phone. */
    public static class PhoneMedia extends ContentProvider {
        /**
         * Order matches each row array: id, added and modified in seconds, size, then path; query
         * finds a cell by its index in this list.
         */
        private static final List<String> COLUMNS = Arrays.asList(MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA);
        private final List<Object[]> rows = new ArrayList<>();

        public static PhoneMedia install() {
            // Clears the app's cached file information before the new provider is built.
            new LocalFileInformation(SyncApplication.getContext()).clearCachedFiles();
            // Registered under the authority "media", the one MediaStore URIs use, so the app's
            // media queries reach these rows.
            return Robolectric.buildContentProvider(PhoneMedia.class).create("media").get();
        }

        /** Writes the file to the folder of the phone's storage and lists it as added then; returns its media id. */
        public synchronized long add(String folder, String name, byte[] data, long addedMillis) throws IOException {
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            dir.mkdirs();
            File file = new File(dir, name);
            Files.write(file.toPath(), data);
            // Ids start at 1 and follow the order of adding.
            long id = rows.size() + 1;
            // MediaStore date columns are in seconds, so 1391415300000 ms is stored as 1391415300.
            rows.add(new Object[]{id, addedMillis / 1000, addedMillis / 1000, (long) data.length, file.getAbsolutePath()});
            return id;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Video URIs carry a "video" path segment; a row counts as video only when its path
            // ends in .mp4, so each query sees only one kind.
            boolean videos = uri.getPathSegments().contains("video");
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                boolean video = ((String) row[4]).endsWith(".mp4");
                // Takes the column name before the first "=", e.g. "_id=?" with args {"3"} keeps
                // the row whose id prints as 3; a null selection or unknown column keeps every row
                // of the kind.
                int where = selection == null ? -1 : COLUMNS.indexOf(selection.substring(0, selection.indexOf('=')));
                if (video == videos && (where < 0 || String.valueOf(row[where]).equals(args[0]))) {
                    MatrixCursor.RowBuilder b = cursor.newRow();
                    for (String column : projection) {
                        // Cells follow the caller's projection order.
                        b.add(row[COLUMNS.indexOf(column)]);
                    }
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; rows start empty.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A small real JPEG picture. */
    public static byte[] jpeg(int rgb) throws IOException {
        // 64 by 48 pixels, each the colour XOR x*y so the picture is not flat; ImageIO then
        // encodes it as a real JPEG.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb ^ (x * y));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
