/*
 * Logs out through the settings screen and checks that the account, the provisioning flag, the
 * email, cached thumbnails and upload records are all cleared before the intro is relaunched as a
 * new task. Data is seeded first, so each assertion after the relaunch checks something that
 * logout had to remove.
 */
package com.soldetra.syncapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.ui.intro.IntroActivity;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogoutTest extends AppTestBase {

    @Test
    public void logoutClearsAllDataAndRelaunchesTheIntro() {
        signedInUser(false);
        SyncApplication app = SyncApplication.getContext();
        // Storing "photo" also yields a "photo_small" file, confirmed here so that its absence
        // later shows logout removed it.
        app.thumbnailCache.putThumbnail("photo", new byte[]{1, 2, 3}, 100);
        assertNotNull(app.thumbnailCache.getFilePath("photo_small"));
        new LocalFileInformation(app).addFileAsUploaded(7, "/sdcard/DCIM/a.jpg", "a.jpg");

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.findViewById(R.id.logout_button));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Confirming first starts the logout progress screen; the intro relaunch comes later and
        // is polled for.
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(LogoutProgressActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // A one-element array lets the polling lambda keep the intent it pulled, since a lambda
        // cannot assign a local variable.
        Intent[] relaunch = new Intent[1];
        waitFor("the relaunch", () -> (relaunch[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(IntroActivity.class.getName(), relaunch[0].getComponent().getClassName());
        // The flags must be exactly new-task plus clear-task, so the relaunched intro replaces the
        // whole old task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch[0].getFlags());

        assertFalse(SMAccountManager.get().hasAccount());
        assertFalse(Settings.get().hasBeenProvisioned());
        assertNull(Settings.get().getUserEmail());
        assertNull(app.thumbnailCache.getFilePath("photo_small"));
        assertFalse(new LocalFileInformation(app).isFileIdAlreadyAdded(7));

        // The relaunch intent is built into an intro to show it opens on the first-start welcome
        // again.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, relaunch[0]).setup().get();
        assertTrue(texts(intro.getWindow().getDecorView()).contains("Get started"));
    }

    // Clicks, then runs the main looper: it handles the click's posts and enables the click debouncer again.
    private static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
