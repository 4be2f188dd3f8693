/*
 * Checks the main activity's shell: the navigation drawer's account details, space use and menu
 * rows; handling of server errors; help and feedback mail with logs attached; and the order in
 * which Back unwinds the screen. open() keeps the activity controller in a field so that @After
 * can tear the activity down. A test that tears it down itself sets the field to null. Helpers
 * drain Robolectric's started-service queue and drive the main looper so that delayed UI work
 * runs.
 */
package com.soldetra.syncapp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.service.SpaceCheckService;
import com.soldetra.syncapp.stubserver.StubServer;
import com.soldetra.syncapp.ui.activity.LogoutProgressActivity;
import com.soldetra.syncapp.ui.filebrowser.MyFilesFragment;
import com.soldetra.syncapp.ui.intro.IntroActivity;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.settings.SettingsActivity;
import com.soldetra.syncapp.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainShellTest extends AppTestBase {

    private ActivityController<MainActivity> controller;

    @After
    public void closeMain() {
        // A null controller means the test has already torn the activity down, so the steps are
        // not run twice.
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Each row is built with adapter.getView and a null convertView, so every row is read,
        // including rows that are not attached to the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.thetextview)).getText().toString());
        }
        return out;
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // Lets work that the click schedules within 600 ms of looper time run before the test
        // looks at the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Draws frames for a second, so the drawer's slide (driven from its draws) runs to its end. */
    private static void settle(View drawer) {
        View v = drawer.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms each come to about 960 ms of drawing.
        for (int i = 0; i < 60; i++) {
            v.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.list_container);
    }

    private static Intent nextService(Class<?> cls) {
        // Consumes started-service intents until one targets the given class; any others taken off
        // the queue are dropped, and null means none matched.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    @Test
    public void drawerShowsTheScreensTheAccountAndSpaceUsed() {
        StubServer.User user = signedInUser(false);
        user.fullName = "Ada " + System.nanoTime();
        MainActivity main = open();
        // Opening the activity starts SpaceCheckService; it is run here so the drawer has a value
        // to show.
        Robolectric.buildService(SpaceCheckService.class, nextService(SpaceCheckService.class)).create().startCommand(0, 1);

        waitFor("the name from the server", () -> user.fullName.equals(text(main, R.id.drawer_user_displayname)));
        assertEquals(user.email, text(main, R.id.drawer_user_email));
        // The label must show a percentage with two decimals, for example "12.34% of storage
        // used".
        waitFor("the space used", () -> text(main, R.id.drawer_label_spaceused).matches("\\d+\\.\\d\\d% of storage used"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer_label_spaceused).getVisibility());

        ListView screens = (ListView) main.findViewById(R.id.mode_list);
        ListView options = (ListView) main.findViewById(R.id.option_list);
        assertEquals(Arrays.asList("Photos", "Files"), rows(screens));
        assertEquals(Arrays.asList("Settings", "Help & feedback"), rows(options));

        clickRow(screens, 1);
        assertTrue(screen(main) instanceof MyFilesFragment);
        // Choosing Files, at position 1, must store 1 as the last screen index.
        assertEquals(1, Settings.get().getLastAppScreenIndex());
        clickRow(options, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverErrorsSendTheUserBackToSetupOrSignOut() {
        StubServer.User user = signedInUser(false);
        // A user the server reports as not provisioned must be sent back to IntroActivity, with
        // the provisioned flag cleared.
        user.provisioned = false;
        Settings.get().setLastScreenIndex(1);
        MainActivity main = open();
        waitFor("the relaunch", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(IntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Settings.get().hasBeenProvisioned());
        // The first activity is torn down here; open() then replaces the controller.
        controller.pause().stop().destroy();

        signedInUser(false);
        // A token the stub has never issued, unique through nanoTime, causes the bad-session
        // answers.
        Settings.get().setAuthToken("expired-" + System.nanoTime());
        MainActivity again = open();
        waitFor("the sign-out", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(LogoutProgressActivity.class.getName(), shadowOf(again).peekNextStartedActivity().getComponent().getClassName());
        // each bad-session answer signs out; once paused no more come: wait until every sign-out
        // has cleared the app's data and relaunched
        controller.pause();
        // Index 1 counts starts of IntroActivity and index 0 every other start; the array keeps
        // its counts across polls, because each poll removes the intents it reads.
        int[] outs = new int[2];
        waitFor("the relaunches", () -> {
            for (Intent i; (i = shadowOf(again).getNextStartedActivity()) != null; ) {
                outs[i.getComponent().getClassName().equals(IntroActivity.class.getName()) ? 1 : 0]++;
            }
            return outs[0] == outs[1];
        });
        controller.stop().destroy();
        // Cleared so that @After does not tear down the already destroyed activity a second time.
        controller = null;
    }

    @Test
    public void helpAndFeedbackEmailsSupportWithTheLogsAttached() throws Exception {
        signedInUser(false);
        MainActivity main = open();
        String marker = "marker-" + System.nanoTime();
        // A unique marker in the log lets the test show that the attached file holds this run's
        // log.
        Log.i(Log.getLogTag(MainShellTest.class), marker);

        clickRow((ListView) main.findViewById(R.id.option_list), 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("Attach logs?"));
        // The positive button answers yes to attaching the logs.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the mail chooser", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail must name exactly one recipient, the support address.
        assertArrayEquals(new String[]{"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri logs = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(logs);
        assertEquals("com.soldetra.syncapp.fileprovider", logs.getAuthority());
        // the provider's "cache" root (res/xml/file_paths) is the app's cache folder
        File attached = new File(main.getCacheDir(), logs.getPath().replaceFirst("^/cache/", ""));
        assertTrue(new String(Files.readAllBytes(attached.toPath()), StandardCharsets.UTF_8).contains(marker));
    }

    @Test
    public void backClosesTheDrawerThenEndsSelectingThenGoesUpThenLeaves() throws Exception {
        signedInUser(false);
        String folder = "Back" + System.nanoTime();
        // The file's name contains the folder's name, so it belongs to this run and only appears
        // inside the folder.
        stub.put(folder + "/inner-" + folder + ".txt", "x".getBytes());
        Settings.get().setLastScreenIndex(1);
        MainActivity main = open();
        View decor = main.getWindow().getDecorView();
        waitFor("the home listing", () -> texts(decor).contains(folder));

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View contents = main.findViewById(R.id.drawer_contents);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.file_view_toolbar);
        // Clicks the toolbar's ImageButton children, which include the navigation button that
        // opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(contents));
        // Back first closes an open drawer; settle() lets the slide finish before the check.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(contents));

        main.findViewById(R.id.select_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.expand_layout).getVisibility());
        // With the drawer closed, Back next ends selection mode, hiding expand_layout.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.expand_layout).getVisibility());

        RecyclerView list = (RecyclerView) main.findViewById(R.id.uploaded_listview);
        // Only rows attached to the RecyclerView are scanned, so the folder's row must be laid out
        // on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (folder.equals(((TextView) row.findViewById(R.id.filename)).getText().toString())) row.performClick();
        }
        waitFor("the folder's listing", () -> texts(decor).contains("inner-" + folder + ".txt"));
        // Back inside a folder goes up to the home listing without finishing the activity; only a
        // further Back at home finishes it.
        main.onBackPressed();
        waitFor("home again", () -> !texts(decor).contains("inner-" + folder + ".txt") && texts(decor).contains(folder));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
