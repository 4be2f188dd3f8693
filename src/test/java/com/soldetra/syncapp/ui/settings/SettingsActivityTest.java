/*
 * Robolectric tests for the settings screen, run against the stub server held in stub. Small
 * helpers read view text, reach the checkbox inside a RightCheckboxLayout, click and then run the
 * main looper, pull started-service intents by class, read the bandwidth section of the stub's
 * device config, and rename the phone through the TextInputDialog. The tests cover four areas: the
 * account details and each toggle's stored value with the service it restarts, bandwidth limits
 * saved after a debounce and loaded back by a new screen, a locked limit while offline, and the
 * hidden entry to developer settings.
 */
package com.soldetra.syncapp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.filemonitor.ObserverService;
import com.soldetra.syncapp.backend.upload.UploadService;
import com.soldetra.syncapp.stubserver.StubServer;
import com.soldetra.syncapp.ui.shared.dialog.TextInputDialog;
import com.soldetra.syncapp.ui.widget.RightCheckboxLayout;

import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestBase {

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(SettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The test clicks the checkbox itself rather than the row around it.
     */
    private static CheckBox box(SettingsActivity a, int id) {
        return ((RightCheckboxLayout) a.findViewById(id)).getCheckbox();
    }

    /** Clicks, then lets the click debouncer and posted work run. */
    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Started services are consumed from the queue while searching, so intents for other classes
     * are dropped and a later call only sees later starts; an empty queue gives null.
     */
    private static Intent nextService(Class<?> cls) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    /**
     * The device config is the JSON the stub holds for the device; a parse failure becomes an
     * AssertionError so callers need no throws clause.
     */
    private static JSONObject bandwidth() {
        try {
            return new JSONObject(stub.deviceConfig()).getJSONObject("bandwidth");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Tapping the device name row opens the dialog, which is found by its fragment tag; the text
     * is typed and then confirmed with the positive button.
     */
    private static void rename(SettingsActivity a, String name) {
        click(a.findViewById(R.id.setting_device_name));
        TextInputDialog dialog = (TextInputDialog) a.getSupportFragmentManager().findFragmentByTag("TextInputDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.input_edit_text)).setText(name);
        click(dialog.getDialog().findViewById(R.id.positive_button));
    }

    @Test
    public void showsTheAccountAndStoresEachSetting() {
        StubServer.User user = signedInUser(false);
        // The time suffix makes the name unique, so the wait below passes only once the screen
        // shows the value fetched from the server.
        user.fullName = "Grace " + System.nanoTime();
        SettingsActivity a = open();
        waitFor("the name from the server", () -> user.fullName.equals(text(a, R.id.user_displayname)));
        assertEquals(user.email, text(a, R.id.user_email));
        assertEquals("Version 1.0", text(a, R.id.version_line1));
        assertEquals("Build 1", text(a, R.id.version_line2));
        assertEquals("Test Phone", text(a, R.id.setting_device_name_value));
        // Starts made while the screen opened are cleared, so nextService sees only the starts
        // caused by the clicks below.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // Auto upload starts enabled here, so this click turns it off; both this toggle and the
        // data toggle send the restart-uploads action to UploadService.
        click(box(a, R.id.setting_auto_upload));
        assertFalse(Settings.get().isAutoUploadEnabled());
        assertEquals("com.soldetra.syncapp.RESTART_UPLOADS", nextService(UploadService.class).getAction());
        click(box(a, R.id.setting_use_data));
        assertTrue(Settings.get().isShouldUseData());
        assertEquals("com.soldetra.syncapp.RESTART_UPLOADS", nextService(UploadService.class).getAction());
        click(box(a, R.id.setting_notify_on_upload));
        assertFalse(Settings.get().isNotificationsEnabled());
        // Restricting uploads to the camera folder starts ObserverService instead of restarting
        // uploads.
        click(box(a, R.id.setting_limit_camera));
        assertTrue(Settings.get().getRestrictUploads());
        assertNotNull(nextService(ObserverService.class));

        // A name of only spaces is not stored, and the previous "Test Phone" stays.
        rename(a, "   ");
        assertEquals("Test Phone", Settings.get().getAndroidDeviceName());
        String name = "Den " + System.nanoTime();
        rename(a, name);
        assertEquals(name, Settings.get().getAndroidDeviceName());
        assertEquals(name, text(a, R.id.setting_device_name_value));
    }

    @Test
    public void bandwidthLimitsLoadFromTheDeviceAndSaveBackToIt() {
        signedInUser(false);
        SettingsActivity a = open();
        // The limit controls are read only after the loading view is gone, meaning the device
        // config has arrived.
        waitFor("the device config", () -> a.findViewById(R.id.device_settings_loading).getVisibility() == View.GONE);
        // Incoming is forced on and outgoing off whatever their starting state, so the expected
        // config below does not depend on earlier values.
        if (!box(a, R.id.setting_limit_incoming).isChecked()) click(box(a, R.id.setting_limit_incoming));
        if (box(a, R.id.setting_limit_outgoing).isChecked()) click(box(a, R.id.setting_limit_outgoing));
        ((SeekBar) a.findViewById(R.id.setting_limit_incoming_value)).setProgress(400000 + (int) (System.nanoTime() % 100000));
        String shown = text(a, R.id.setting_limit_incoming_value_display);
        assertTrue(shown, shown.matches("\\d+ kbps"));
        // The expected kbps is taken from the screen's own display, for example "412345 kbps"
        // gives 412345, so the test does not depend on how progress maps to kbps.
        long kbps = Long.parseLong(shown.split(" ")[0]);

        // Moving the main looper 1.1 s forward lets the delayed save run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor("the saved config", () -> bandwidth().optLong("ingress_kbps") == kbps);
        // A limit that is turned off is saved as a JSON null egress_kbps, not as zero.
        assertTrue(bandwidth().isNull("egress_kbps"));
        waitFor("the saved status", () -> "Saved".equals(text(a, R.id.device_settings_status)));

        // A fresh activity has to load the saved limits back from the device config.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity again = c.get();
        waitFor("the device config", () -> shown.equals(text(again, R.id.setting_limit_incoming_value_display)));
        assertTrue(box(again, R.id.setting_limit_incoming).isChecked());
        assertEquals("No limit", text(again, R.id.setting_limit_outgoing_value_display));

        // An edit made just before leaving is saved, though its debounce has not run out.
        ((SeekBar) again.findViewById(R.id.setting_limit_incoming_value)).setProgress(500000 + (int) (System.nanoTime() % 100000));
        long left = Long.parseLong(text(again, R.id.setting_limit_incoming_value_display).split(" ")[0]);
        // Pausing happens before the debounce has passed, and the wait shows that leaving the
        // screen still saves the pending value.
        c.pause();
        waitFor("the edit saved on leaving", () -> bandwidth().optLong("ingress_kbps") == left);
    }

    @Test
    public void offlineTheLockedLimitIgnoresATapOnItsLabel() {
        signedInUser(false);
        // With auto-offline disabled and network reads on, the screen is in the offline state the
        // test name refers to, where the incoming limit is locked.
        Settings.get().getSharedPreferences().edit().putBoolean("devDisableAutoOffline", true).commit();
        Settings.get().setUseNetworkReads(true);
        SettingsActivity a = open();
        boolean checked = box(a, R.id.setting_limit_incoming).isChecked();
        // The tap goes to the row's label, not its checkbox; the checked state must stay the same.
        click(a.findViewById(R.id.setting_limit_incoming).findViewById(R.id.label));
        assertEquals(checked, box(a, R.id.setting_limit_incoming).isChecked());
    }

    @Test
    public void tenTapsOnAboutRevealTheDeveloperSettings() {
        signedInUser(false);
        SettingsActivity a = open();
        // Nine taps on About are not enough: the entry stays hidden and no toast is shown.
        for (int i = 0; i < 9; i++) click(a.findViewById(R.id.about_section));
        assertEquals(View.GONE, a.findViewById(R.id.enter_dev_settings).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());
        // The tenth tap reveals the entry and shows exactly one toast.
        click(a.findViewById(R.id.about_section));
        assertEquals(View.VISIBLE, a.findViewById(R.id.enter_dev_settings).getVisibility());
        assertEquals(1, ShadowToast.shownToastCount());

        click(a.findViewById(R.id.enter_dev_settings));
        assertEquals(DeveloperSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
