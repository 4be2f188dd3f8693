/*
 * Tests for the first-run configuration screen. A stub media provider, registered under the media
 * store's authority, reports two camera photos and one video. The cached local file information is
 * cleared so the count shown comes from that stub. The test then walks the steps: the naming
 * explanation, a name input whose button is enabled only while the field has text, the media
 * count, and the finish, which stores the configured flag and turns backup on with mobile data
 * off.
 */
package com.soldetra.syncapp.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.ui.activity.InitialConfigActivity;
import com.soldetra.syncapp.ui.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InitialConfigActivityTest extends AppTestBase {

    // The phone's media store: two photos and one video in the camera folder.
    public static class MediaProvider extends ContentProvider {
        /**
         * The URI picks videos or images, and the rows are built to the requested projection: DATA
         * gets a camera-folder path, and every other column gets a long. For example, an image
         * query for _ID and DATA returns (1, …/IMG_1.jpg) and (2, …/IMG_2.jpg), while a video
         * query returns one row (101, …/VID_1.mp4).
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any URI other than the external video URI is answered as the image table.
            boolean video = uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 1; i <= (video ? 1 : 2); i++) {
                MatrixCursor.RowBuilder row = c.newRow();
                for (String column : projection) {
                    row.add(column.equals(MediaStore.MediaColumns.DATA)
                            ? "/sdcard/DCIM/Camera/" + (video ? "VID_" + i + ".mp4" : "IMG_" + i + ".jpg")
                            : (Object) (long) (video ? 100 + i : i));
                }
            }
            return c;
        }

        /**
         * Returning true marks the provider as started; every other operation is a no-op that
         * returns null or zero.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void namesThePhoneCountsItsMediaAndTurnsOnBackup() {
        signedInUser(false);
        // Both flags start off, so the final asserts show the activity itself set them.
        Settings.get().setDeviceConfigured(false);
        Settings.get().setAutoUploadEnabled(false);
        // "media" is MediaStore's authority, so the activity's MediaStore queries reach the stub.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        // Cached files from earlier runs are dropped, so the count is built from the stub
        // provider.
        LocalFileInformation.LocalFileInformationFactory.get(RuntimeEnvironment.getApplication()).clearCachedFiles();

        InitialConfigActivity config = Robolectric.buildActivity(InitialConfigActivity.class).setup().get();
        View root = config.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(root).contains("Give this phone a name"));
        click(root.findViewById(R.id.setup_name_device_explanation_next_button));

        EditText name = root.findViewById(R.id.provisioning_device_name_input);
        View setName = root.findViewById(R.id.provisioning_device_set_name_button);
        assertEquals("Test Phone", name.getText().toString());
        // An empty name disables the set-name button, and typing a name enables it again.
        name.setText("");
        assertFalse(setName.isEnabled());
        String phoneName = "Kitchen phone " + System.nanoTime();
        name.setText(phoneName);
        assertTrue(setName.isEnabled());
        click(setName);
        assertEquals(phoneName, Settings.get().getAndroidDeviceName());

        // 2 photos + 1 video = 3 items counted.
        assertTrue(texts(root).contains("3 photos and videos found on this phone"));
        click(root.findViewById(R.id.setup_media_discovery_next_button));
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertTrue(Settings.get().isDeviceConfigured());
        assertTrue(Settings.get().isAutoUploadEnabled());
        // Backup is turned on, but the use-data setting stays off.
        assertFalse(Settings.get().isShouldUseData());
    }
}
