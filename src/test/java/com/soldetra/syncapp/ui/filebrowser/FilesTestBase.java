package com.soldetra.syncapp.ui.filebrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.service.FileSystemService;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.shared.adapter.SelectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import rx.Scheduler;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** The Files screen of a signed-in user, with ways to click through it. */
public abstract class FilesTestBase extends AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    /** The selections are process-wide: drop those of earlier tests. */
    @Before
    public void noSelectionLeft() {
        SelectionManager.getInstance().endAllSelections();
    }

    @After
    public void closeMain() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the Files screen (with the intent, e.g. a share) and waits for the home folder's row. */
    protected MainActivity openFiles(Intent intent, String row) {
        signedInUser(false);
        Settings.get().setLastScreenIndex(1);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        waitForRow(row);
        return main;
    }

    /** The row of the name in the folder shown, scrolled into view; null while it is not listed. */
    protected View row(String name) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.uploaded_listview);
        List<FileObject> items = ((MyFilesFragmentRecyclerViewAdapter) list.getAdapter()).getItems();
        for (int p = 0; p < items.size(); p++) {
            if (name.equals(items.get(p).getName())) return itemView(list, p);
        }
        return null;
    }

    /** The view of the list's item at the position, scrolled to and laid out as it now stands. */
    protected static View itemView(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    protected View waitForRow(String name) {
        waitFor("the row " + name, () -> row(name) != null);
        return row(name);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tap(View v) {
        v.performClick();
        idle();
    }

    protected void tap(int id) {
        tap(main.findViewById(id));
    }

    /** Starts select mode with the select button and taps the rows. */
    protected void select(String... names) {
        tap(R.id.select_button);
        for (String name : names) tap(row(name));
    }

    /** The toolbar's add button, then a row of the upload choice (0 new folder, 1 upload a file). */
    protected void chooseUpload(int position) {
        tap(find(main.findViewById(R.id.file_view_toolbar), v -> v instanceof ActionMenuItemView));
        ((UploadChoiceDialog) main.getSupportFragmentManager().findFragmentByTag("upload_choice")).list
                .performItemClick(null, position, position);
        idle();
    }

    protected static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The next started service of the class (others started meanwhile are skipped), null when none. */
    protected static Intent nextService(Class<?> cls) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    /**
     * Runs the click with the app's background work held back, runs the FileSystemService that the
     * operation started (as the system would, before the work gets going), then lets the work run
     * and returns the text of the service's notification once the operation has ended.
     */
    protected static String runOperation(Runnable click) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        Gate gate = new Gate();
        Scheduler held = Schedulers.from(gate);
        RxJavaHooks.setOnIOScheduler(s -> held);
        try {
            click.run();
        } finally {
            RxJavaHooks.setOnIOScheduler(null);
        }
        Intent intent = nextService(FileSystemService.class);
        if (intent == null) throw new AssertionError("FileSystemService was not started");
        ServiceController<FileSystemService> service = Robolectric.buildService(FileSystemService.class, intent)
                .create().startCommand(0, 1);
        gate.open();
        waitFor("the operation's end", () -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> (n.flags & Notification.FLAG_ONGOING_EVENT) == 0));
        CharSequence text = shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT);
        service.destroy();
        return String.valueOf(text);
    }

    /** Holds tasks back until opened, then runs them (and any later ones) on threads of its own. */
    private static final class Gate implements Executor {
        private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "held-io");
            t.setDaemon(true);
            return t;
        });
        private List<Runnable> held = new ArrayList<>();

        @Override
        public synchronized void execute(Runnable r) {
            if (held != null) held.add(r);
            else pool.execute(r);
        }

        synchronized void open() {
            held.forEach(pool::execute);
            held = null;
        }
    }
}
