/*
 * Covers SpaceCheckService, started either by the repeating alarm through AlarmReceiver or
 * directly. The service's result is checked in the drawer label, in the settings screen, and in
 * the notifications it posts. Each test sets the stub's capacity relative to the bytes actually
 * stored, so the used share is known, for example a quarter. The @After hook resets the capacity
 * so that later tests don't see a nearly full server.
 */
package com.soldetra.syncapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.receiver.AlarmReceiver;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.ui.settings.SettingsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class SpaceCheckServiceTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void restoreCapacity() {
        // Restores the capacity to the total size of the temporary-files file system, in place of
        // the small values these tests set.
        stub.setCapacity(new File(System.getProperty("java.io.tmpdir")).getTotalSpace());
    }

    /** The bytes the stub's home folder holds, as /v1/status counts them. */
    private static long used() throws Exception {
        // Writes a 64 KiB file first, so the home folder holds data and can be found as its
        // parent; each call therefore adds 65,536 bytes to what is used.
        File home = stub.put("space-" + System.nanoTime() + ".bin", new byte[65536]).getParentFile();
        try (Stream<java.nio.file.Path> s = Files.walk(home.toPath())) {
            // Sums the lengths of every regular file under the home folder, however deep.
            return s.map(java.nio.file.Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
        }
    }

    private static void runCheck(Intent intent) {
        // A null intent builds the service without one, which lets a test start the check directly
        // rather than through the alarm.
        ServiceController<SpaceCheckService> c = (intent == null ? Robolectric.buildService(SpaceCheckService.class)
                : Robolectric.buildService(SpaceCheckService.class, intent)).create().startCommand(0, 1);
        // The check counts as done once the service has called stopSelf.
        waitFor("the space check", () -> shadowOf(c.get()).isStoppedBySelf());
    }

    private List<String> notified() {
        return shadowOf(notifications).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).collect(Collectors.toList());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void alarmCheckShowsSpaceUsedInTheDrawerAndSettings() throws Exception {
        signedInUser(false);
        // A capacity of four times the used bytes makes the share exactly 25%; for example,
        // 1,000,000 used out of 4,000,000.
        stub.setCapacity(used() * 4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears services started while the activity was set up, so the next started service is
        // the one the alarm causes.
        shadowOf(app).clearStartedServices();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Twelve hours: 12 × 60 × 60 × 1000 = 43,200,000 ms.
        assertEquals(12L * 60 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Delivers the alarm's pending intent to AlarmReceiver, which must in turn start
        // SpaceCheckService.
        alarms.fireAlarm(alarm);
        waitFor("the receiver", () -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SpaceCheckService.class.getName(), started.getComponent().getClassName());
        runCheck(started);

        waitFor("the drawer", () -> "25.00% of storage used".equals(text(main, R.id.drawer_label_spaceused)));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor("the settings", () -> "25% used".equals(text(settings, R.id.space_used_percent)));
        assertEquals("250 GB used", text(settings, R.id.gb_used));
        assertEquals("750 GB free", text(settings, R.id.gb_free));
        assertEquals(View.GONE, settings.findViewById(R.id.space_used_message).getVisibility());
        // The camera-clips line stays hidden for this user; dvrUserSeesTheDaysOfRecordingLeft,
        // which signs in with true, expects it to be visible.
        assertEquals(View.GONE, settings.findViewById(R.id.playback_color).getVisibility());
        assertTrue(notified().isEmpty());
    }

    @Test
    public void lowThenFullSpaceNotifiesOncePerLevel() throws Exception {
        signedInUser(false);
        long used = used();
        // Integer division rounds the capacity down, so used is at least 99.5% of it; for example,
        // 199,000 used gives a capacity of 200,000.
        stub.setCapacity(used * 1000 / 995);
        runCheck(null);
        assertEquals(1, notified().size());
        assertEquals("Your device is almost full.", notified().get(0));

        // After the notices are cleared, a second check at the same level must post none, so a
        // level is announced once.
        notifications.cancelAll();
        runCheck(null);
        assertTrue(notified().isEmpty());

        // A capacity equal to what is used means 100%, a new level that brings its own notice.
        stub.setCapacity(used);
        runCheck(null);
        assertEquals("Your device is full. New files cannot be stored.", notified().get(0));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor("the settings", () -> "100% used".equals(text(settings, R.id.space_used_percent)));
        assertEquals("Your device is full. Delete files to free space.", text(settings, R.id.space_used_message));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.space_used_message).getVisibility());
    }

    @Test
    public void dvrUserSeesTheDaysOfRecordingLeft() throws Exception {
        signedInUser(true);
        // Milliseconds since the epoch × 1,000,000 gives nanoseconds, the unit the stub's clip
        // times use here.
        long now = System.currentTimeMillis() * 1_000_000L;
        // now minus 2 × 86,400,000,000,000 ns places the clip two days back.
        stub.addClip("Yard " + System.nanoTime(), 3, now - 2 * 86_400_000_000_000L, 10_000_000_000L, null);
        runCheck(null);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor("the DVR days", () -> settings.findViewById(R.id.playback_color).getVisibility() == View.VISIBLE);
        // The pattern accepts both "1 day left" and "N days left".
        assertTrue(text(settings, R.id.playback_color).matches("Camera clips \\(\\d+ days? left\\)"));
        assertTrue(notified().isEmpty());
    }
}
