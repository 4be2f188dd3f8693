/*
 * Tests for the device setup flow, run against the stub server. Each test signs in with an account
 * whose device is not provisioned and fakes the Wi-Fi state through the connectivity shadow.
 * startSetupPastPlugIn then opens SetupActivity and stores its controller, activity and root view
 * in the fields; waitForTheWaitingDevice and the tests read those fields, and the @After method
 * tears the activity down. The tests cover a successful setup, the no-Wi-Fi error, and a refused
 * setup token, which leads to the error log, the support email and a retry.
 */
package com.soldetra.syncapp.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.stubserver.StubServer;
import com.soldetra.syncapp.ui.settings.Settings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SetupActivityTest extends AppTestBase {

    /**
     * Set only by startSetupPastPlugIn; a test that never opened setup leaves it null, and
     * teardown then skips it.
     */
    private ActivityController<SetupActivity> controller;
    private SetupActivity setup;
    private View root;

    // Signed in as LoginActivity leaves it, with an account whose device is not set up yet.
    private static StubServer.User signedInWithoutDevice() {
        StubServer.User user = newUser(false, false);
        // The sign-in observable is blocked on for its first value, the auth token, which is then
        // saved as the signed-in account.
        String token = SMAccountManager.get().authenticateUser(user.email, PASSWORD).toBlocking().first();
        SMAccountManager.get().saveAuthToken(token);
        Settings.get().setUserEmail(user.email);
        // Marked not provisioned, so the success test's final check shows setup set the flag.
        Settings.get().setHasBeenProvisioned(false);
        return user;
    }

    private static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi NetworkInfo with subtype 0, reported as available, in a connected or
        // disconnected state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        // When disconnected, only the Wi-Fi entry changes; the active network is left as it was.
        if (connected) shadowOf(cm).setActiveNetworkInfo(info);
    }

    // Clicks and lets the main thread run what the click posted (ButterKnife re-enables clicks by a post).
    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeSetup() {
        // The activity is taken through pause, stop and destroy, so it is shut down before the
        // next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    // Opens setup, waits for the account check to pass and goes past the "plug in" step.
    private void startSetupPastPlugIn() {
        controller = Robolectric.buildActivity(SetupActivity.class).setup();
        setup = controller.get();
        root = setup.getWindow().getDecorView();
        waitFor("the plug-in step", () -> texts(root).contains("Plug in your storage device"));
        click(root.findViewById(R.id.provisioning_pre_launch_next_button));
    }

    private void waitForTheWaitingDevice() {
        // The step is ready when the stub device's hardware id is shown and the next button is
        // enabled.
        waitFor("the waiting device", () -> texts(root).contains(stub.deviceHardwareId)
                && root.findViewById(R.id.provisioning_next_button).isEnabled());
        assertTrue(texts(root).contains(setup.getString(R.string.provisioning_space_monkey_found)));
    }

    @Test
    public void setsUpTheWaitingDeviceForTheAccount() {
        StubServer.User user = signedInWithoutDevice();
        wifi(true);
        startSetupPastPlugIn();
        waitForTheWaitingDevice();

        // The next button starts provisioning the found device.
        click(root.findViewById(R.id.provisioning_next_button));
        waitFor("provisioning to finish", () -> texts(root).contains(setup.getString(R.string.finished)));
        assertTrue(user.provisioned);
        // The stub's provision log must record a finish-provision call for this device's hardware
        // id.
        waitFor("the finish to be logged", () -> stub.provisionLog().stream()
                .anyMatch(l -> l.contains("finish-provision") && l.contains(stub.deviceHardwareId)));

        // After provisioning, the same button closes setup with RESULT_OK.
        click(root.findViewById(R.id.provisioning_next_button));
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(Settings.get().hasBeenProvisioned());
    }

    @Test
    public void withoutWifiShowsTheErrorWithWifiSettings() {
        signedInWithoutDevice();
        wifi(false);
        startSetupPastPlugIn();

        waitFor("the Wi-Fi error", () -> texts(root).contains(setup.getString(R.string.setup_error_text_no_wifi)));
        // The error screen's button opens the system Wi-Fi settings.
        click(root.findViewById(R.id.setup_error_wifi_settings));
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(setup).getNextStartedActivity().getAction());
    }

    @Test
    public void failedProvisioningShowsTheErrorLogOffersSupportAndRetries() {
        StubServer.User user = signedInWithoutDevice();
        wifi(true);
        startSetupPastPlugIn();
        waitForTheWaitingDevice();
        // set up from elsewhere meanwhile: the accounts service now refuses a setup token
        user.provisioned = true;

        // With the user already provisioned, the setup token request fails and the error screen
        // opens.
        click(root.findViewById(R.id.provisioning_next_button));
        // The expected text is the description label and the token-error message joined by one
        // space.
        String details = setup.getString(R.string.error_description_label) + " "
                + setup.getString(R.string.setup_error_provisioning_token_error);
        waitFor("the error screen", () -> texts(root).contains(details));
        assertFalse(Settings.get().hasBeenProvisioned());

        click(root.findViewById(R.id.setup_error_more_info_button));
        // The error log opens as a dialog fragment tagged "error_info".
        DialogFragment log = (DialogFragment) setup.getSupportFragmentManager().findFragmentByTag("error_info");
        View logView = log.getDialog().getWindow().getDecorView();
        assertTrue(String.join("\n", texts(logView)).contains("Hardware Id: " + stub.deviceHardwareId));

        click(logView.findViewById(R.id.email_support_button));
        AlertDialog attachLogs = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative answer of the prompt that follows still sends the support email.
        click(attachLogs.getButton(DialogInterface.BUTTON_NEGATIVE));
        Intent chooser = shadowOf(setup).getNextStartedActivity();
        // The chooser wraps the actual mail intent in EXTRA_INTENT, and that intent's body must
        // contain the hardware id.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(stub.deviceHardwareId));

        log.dismiss();
        // Retry ends the activity with RESULT_OK.
        click(root.findViewById(R.id.setup_error_retry_button));
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    }
}
