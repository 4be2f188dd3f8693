/*
 * Robolectric tests for the developer settings screen. Each test opens the activity with open()
 * and drives it through tap(), which clicks a list row by its preference key and then runs the
 * main looper, so that settings writes, toasts and started intents can be checked right away. The
 * last test follows the space-used override through the alarm manager: the override shortens the
 * space-check alarm, firing that alarm starts SpaceCheckService, and the service run posts a
 * "device full" notification. Tapping the override again restores the long interval.
 */
package com.soldetra.syncapp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.service.SpaceCheckService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class DeveloperSettingsActivityTest extends AppTestBase {

    /**
     * The Robolectric application, used to reach the alarm and notification manager shadows and
     * the queue of started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume, so its preference list is built
     * before any tap.
     */
    private static DeveloperSettingsActivity open() {
        return Robolectric.buildActivity(DeveloperSettingsActivity.class).setup().get();
    }

    /** Taps the row with the key, as a user taps it in the list. */
    private static void tap(DeveloperSettingsActivity d, String key) {
        ListView list = d.getListView();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Adapter items that are not Preferences are skipped, which keeps the cast safe; the
            // first row whose key matches is the one clicked.
            if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
                // Clicking the adapter's own view at that position goes through the ListView's
                // item click path, as a real tap does.
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key with no row fails the test instead of letting it pass without a click.
        throw new AssertionError("no row " + key);
    }

    private ShadowAlarmManager.ScheduledAlarm spaceAlarm() {
        // Peeking leaves the alarm scheduled, so the test can read its interval and still fire it
        // later.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Test
    public void rowsThatChangeSettingsStoreTheirValues() {
        signedInUser(false);
        DeveloperSettingsActivity d = open();

        tap(d, "resetConfigured");
        assertFalse(Settings.get().isDeviceConfigured());
        assertEquals("Reset 'configured' successfully. Please kill and restart the app", ShadowToast.getTextOfLatestToast());
        tap(d, "resetCrashReporting");
        assertEquals("unset", Settings.get().getUploadCrashes());
        // The same row is tapped twice, and the value flips on each tap: first on, then off again.
        tap(d, "showUploadsLocalFileIndicators");
        assertTrue(Settings.get().shouldShowUploadsLocalFileIndicator());
        tap(d, "showUploadsLocalFileIndicators");
        assertFalse(Settings.get().shouldShowUploadsLocalFileIndicator());
        tap(d, "devOfflineOverride");
        assertTrue(Settings.get().getDevOfflineOverride());
        tap(d, "devDisableAutoOffline");
        assertTrue(Settings.get().getDevOfflineNoAuto());
        tap(d, "resetUploads");
        assertEquals("Reset 'uploads' successfully. Please kill and restart the app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionRowsCallSupportAndReportErrors() {
        signedInUser(false);
        DeveloperSettingsActivity d = open();

        tap(d, "call_support");
        Intent dial = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-010-0199", dial.getDataString());
        tap(d, "backgroundError");
        assertEquals("Logged critical error", ShadowToast.getTextOfLatestToast());
        tap(d, "generateLogMessages");
        assertEquals("Generated log messages of all levels but ASSERT.", ShadowToast.getTextOfLatestToast());
        // The crash row throws out of the click, and assertThrows catches that RuntimeException.
        assertThrows(RuntimeException.class, () -> tap(d, "crashTheApp"));
    }

    @Test
    public void overrideSpaceUsedChecksEveryFifteenSecondsOnARampToFull() {
        signedInUser(false);
        // Signing in has already scheduled the space check before the screen opens: 12 × 60 × 60 ×
        // 1000 = 43,200,000 ms, which is twelve hours.
        assertEquals(12L * 60 * 60 * 1000, spaceAlarm().getIntervalMs());
        DeveloperSettingsActivity d = open();

        tap(d, "devOverrideSpaceUsed");
        // With the override on, the same alarm repeats every 15,000 ms, which is fifteen seconds.
        assertEquals(15000L, spaceAlarm().getIntervalMs());
        // The clock moves ten minutes past the switch; the notification checked below shows that
        // the overridden usage reads as full by then.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // Earlier service starts are cleared, so the next started service is the one the fired
        // alarm caused.
        shadowOf(app).clearStartedServices();
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(spaceAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(SpaceCheckService.class.getName(), check.getComponent().getClassName());
        // Firing the alarm only queues the start intent, so the service is built from that intent
        // and run with flags 0 and start id 1.
        ServiceController<SpaceCheckService> c = Robolectric.buildService(SpaceCheckService.class, check).create().startCommand(0, 1);
        // The check finishes when the service stops itself, so the test waits for that before
        // reading notifications.
        waitFor("the space check", () -> shadowOf(c.get()).isStoppedBySelf());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Your device is full. New files cannot be stored.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A second tap turns the override off and puts the twelve-hour interval back.
        tap(d, "devOverrideSpaceUsed");
        assertEquals(12L * 60 * 60 * 1000, spaceAlarm().getIntervalMs());
    }
}
