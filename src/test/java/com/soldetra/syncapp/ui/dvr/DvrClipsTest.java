/*
 * Tests the camera-clips list in MainActivity against the stub server's DVR. Clips are grouped by
 * month in the device's local time zone, a tap opens playback, and a delete done in playback
 * removes the clip from the DVR and from the list once the main screen resumes. openClips and cell
 * are shared helpers that find the grid and one camera's cell in it.
 */
package com.soldetra.syncapp.ui.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.ui.settings.Settings;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DvrClipsTest extends AppTestBase {

    /**
     * Saved so restoreZone can undo a test's zone change, because the default zone is global to
     * the JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    public static long ns(String isoUtc) {
        // Converts an ISO instant to nanoseconds since the epoch at millisecond precision:
        // "1970-01-01T00:00:01Z" gives 1_000_000_000.
        return ZonedDateTime.parse(isoUtc).toInstant().toEpochMilli() * 1_000_000L;
    }

    static RecyclerView openClips(MainActivity main) {
        ListView drawer = main.findViewById(R.id.mode_list);
        waitFor("the DVR row", () -> texts(drawer).contains("Camera clips"));
        // The click goes by position 2, not by text, once the Camera clips row has appeared.
        drawer.performItemClick(drawer.getChildAt(2), 2, drawer.getItemIdAtPosition(2));
        // Advances the main looper 500 ms so that work the click posted with a delay runs before
        // the grid is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return main.findViewById(R.id.dvr_clip_grid);
    }

    static View cell(RecyclerView grid, String camera) {
        // Only the grid's attached children are searched, so a cell scrolled out of view counts as
        // absent.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.clip_name);
            if (name != null && name.getText().toString().equals(camera)) return grid.getChildAt(i);
        }
        return null;
    }

    @Test
    public void detectsTheDvrAndListsItsClipsByMonthInLocalTime() throws Exception {
        // Denver is UTC-7 in winter, so 1999-12-31T20:05Z shows as Dec 31 1:05 PM,
        // 2000-01-01T03:00Z as Dec 31 8:00 PM and 2000-01-15T02:30Z as Jan 14 7:30 PM; the second
        // clip falls under December although its UTC date is in January.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
        signedInUser(true);
        // The DVR flag is cleared, so the list appears only if the app detects the DVR itself.
        Settings.get().setHasDVR(false);
        String cam = "Porch " + System.nanoTime();
        String first = stub.addClip(cam, 1, ns("1999-12-31T20:05:00Z"), 10_000_000_000L, null);
        stub.addClip(cam, 1, ns("2000-01-01T03:00:00Z"), 10_000_000_000L, null);
        stub.addClip(cam, 2, ns("2000-01-15T02:30:00Z"), 12_000_000_000L, null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = openClips(main);

        List<String> expected = Arrays.asList("Dec", "1999", cam, "Dec 31", "1:05", "PM", cam, "Dec 31", "8:00", "PM",
                "Jan", "2000", cam, "Jan 14", "7:30", "PM");
        // indexOfSubList requires these texts to appear consecutively and in this order among all
        // the texts shown in the grid.
        waitFor("the clips", () -> Collections.indexOfSubList(texts(grid), expected) >= 0);
        View cell = cell(grid, cam);
        waitFor("the thumbnail", () -> ((ImageView) cell.findViewById(R.id.clip_thumbnail)).getDrawable() != null);

        cell.performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(DvrPlaybackActivity.class.getName(), play.getComponent().getClassName());
        // The clip extra must carry the id of the first clip added for this camera.
        assertTrue(play.getStringExtra("clip").contains(first));
    }

    @Test
    public void deletingAClipFromPlaybackRemovesItFromTheDvrAndTheList() throws Exception {
        signedInUser(true);
        String cam = "Garage " + System.nanoTime();
        String id = stub.addClip(cam, 3, ns("2000-02-10T12:00:00Z"), 5_000_000_000L, null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView grid = openClips(main.get());
        waitFor("the clip", () -> cell(grid, cam) != null);
        cell(grid, cam).performClick();
        Intent play = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused before playback opens, so it stays in the background while the delete
        // happens.
        main.pause();
        DvrPlaybackActivity p = Robolectric.buildActivity(DvrPlaybackActivity.class, play).setup().get();
        List<Object> unheard = new ArrayList<>();
        // Otto wraps an event posted with no registered subscriber in a DeadEvent; collecting
        // those shows that the deletion event was posted while nothing subscribed to it.
        Object listener = new Object() {
            @Subscribe
            public void on(DeadEvent e) {
                unheard.add(e.event);
            }
        };
        SyncApplication.bus.register(listener);

        DvrPlaybackActivityTest.clickMenu(p, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the playback screen to close", p::isFinishing);
        SyncApplication.bus.unregister(listener);
        assertFalse(stub.clipIds().contains(id));
        assertTrue(unheard.stream().anyMatch(e -> e.getClass().getSimpleName().equals("DVRClipDeletedEvent")));
        // Once resumed, main must refresh its list without the deleted clip.
        main.resume();
        waitFor("the list without the clip", () -> cell(grid, cam) == null);
    }
}
