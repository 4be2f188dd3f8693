/*
 * Tests how the Files screen reacts to offline and online states. Offline comes from the stub's
 * device state, from the developer override buttons, or, for network changes, from a Wi-Fi
 * connectivity broadcast. Going offline shows a banner and hides the select button. Coming back
 * online removes the banner, shows a toast and starts UploadService with an action the tests read
 * from the started-service queue. The @After hook puts the stub device back online and tears down
 * the activity.
 */
package com.soldetra.syncapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.restclient.ClientManager;
import com.soldetra.syncapp.backend.upload.UploadService;
import com.soldetra.syncapp.ui.settings.Settings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class OfflineModeTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void restore() throws Exception {
        // Later tests expect the stub's device to be online again.
        stub.setDeviceOnline(true);
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The Files screen of a signed-in user, once the home folder (holding a new folder) is listed. */
    private MainActivity openFiles(String folder) throws Exception {
        stub.mkdirs(folder);
        // Index 1 opens the app on the Files screen.
        Settings.get().setLastScreenIndex(1);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The new folder's name showing up in the window means the home listing has loaded.
        waitFor("the home listing", () -> texts(main.getWindow().getDecorView()).contains(folder));
        return main;
    }

    private static boolean banner(MainActivity main) {
        // The banner is detected by its exact text anywhere in the window.
        return texts(main.getWindow().getDecorView()).contains("Uploads resume when the device is back online.");
    }

    private String nextUploadAction() {
        // Consumes started-service intents up to the first one for UploadService and returns its
        // action; null when there is none.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(UploadService.class.getName())) return i.getAction();
        }
        return null;
    }

    @Test
    public void deviceGoingOfflineShowsTheBannerAndItsReturnIsNoticed() throws Exception {
        signedInUser(false);
        stub.setDeviceOnline(false);
        MainActivity main = openFiles("Offline" + System.nanoTime());
        assertTrue(banner(main));
        // The select button is hidden while offline.
        assertEquals(View.GONE, main.findViewById(R.id.select_button).getVisibility());

        stub.setDeviceOnline(true);
        // Pausing and resuming makes the activity look at the device state again.
        controller.pause().resume();
        waitFor("back online", () -> "Your device is back online.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the banner to go", () -> !banner(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.select_button).getVisibility());
    }

    @Test
    public void devButtonsSwitchOfflineModeByHand() throws Exception {
        signedInUser(false);
        // Written before the activity is created; the dev override buttons clicked below are
        // expected to be present with this preference set.
        Settings.get().getSharedPreferences().edit().putBoolean("devOfflineOverride", true).commit();
        MainActivity main = openFiles("Dev" + System.nanoTime());
        assertFalse(banner(main));

        main.findViewById(R.id.dev_override_offline_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(banner(main));
        assertEquals(View.GONE, main.findViewById(R.id.select_button).getVisibility());
        // Clears earlier starts, so nextUploadAction only sees the service started by going back
        // online.
        shadowOf(app).clearStartedServices();

        main.findViewById(R.id.dev_override_online_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(banner(main));
        assertEquals("Your device is back online.", ShadowToast.getTextOfLatestToast());
        // Going back online by hand must start UploadService with the START_UPLOADS action.
        assertEquals("com.soldetra.syncapp.START_UPLOADS", nextUploadAction());
    }

    @Test
    public void networkChangeRestartsUploadsAndReachesTheDeviceLocally() throws Exception {
        signedInUser(false);
        // a fresh resolver, as after a sign-in (earlier tests of the run leave theirs behind)
        ClientManager.clearClientInfo();
        openFiles("Net" + System.nanoTime());
        String volume = Settings.get().getLastVolumeId();
        // A fresh resolver has no local address stored yet for this volume.
        assertNull(Settings.get().getLastUsedLocalAddressForVolumeId(volume));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as connected, so the connectivity broadcast below describes a working
        // network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Running the main looper delivers the broadcast to the app's receivers.
        shadowOf(Looper.getMainLooper()).idle();
        // A network change must start UploadService with RESTART_UPLOADS.
        assertEquals("com.soldetra.syncapp.RESTART_UPLOADS", nextUploadAction());

        controller.pause().resume();
        waitFor("the local address", () -> Settings.get().getLastUsedLocalAddressForVolumeId(volume) != null);
        // The stored local address must point at the stub node's port.
        assertEquals(stub.nodePort(), Settings.get().getLastUsedLocalAddressForVolumeId(volume).getPort());
    }
}
