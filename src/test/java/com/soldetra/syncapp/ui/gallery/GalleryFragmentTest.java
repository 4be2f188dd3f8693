/*
 * Exercises the Photos grid, which merges Camera Uploads from the stub with photos held on the
 * phone and groups them under month headers. openPhotos stores one photo and one video under a
 * fresh camera folder, adds one phone photo, and starts MainActivity on screen index 0. Every test
 * calls it, and closeMain tears the activity down. The helpers find an item's adapter position,
 * scroll it into view with the main looper idled, and read its holder. The tests check each cell's
 * marks and month header, the camera and type filter sheet, the column cycle kept in Settings, and
 * the app bar's upload header, which is driven by UploadService notifications.
 */
package com.soldetra.syncapp.ui.gallery;

import static com.soldetra.syncapp.backend.upload.AutoBackupTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.upload.AutoBackupTest.PhoneMedia;
import com.soldetra.syncapp.backend.upload.UploadService;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.widget.SMAppBarLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GalleryFragmentTest extends AppTestBase {

    /**
     * Set only by openPhotos; closeMain uses it without a null check.
     */
    private ActivityController<MainActivity> controller;
    /**
     * A unique camera folder name, used again to find this camera's row in the filter picker.
     */
    private String camera;

    @After
    public void closeMain() {
        controller.pause().stop().destroy();
    }

    private MainActivity openPhotos() throws Exception {
        signedInUser(false);
        camera = "Cam" + System.nanoTime();
        stub.put("Camera Uploads/" + camera + "/2016-03/2016-03-05 10.00.00.jpg", jpeg(0x3366cc));
        stub.put("Camera Uploads/" + camera + "/2015-11/2015-11-02 09.30.00.mp4", new byte[]{0, 0, 0, 24});
        // Calendar months count from zero, so (2014, 6, 9, 12, 0) is 9 July 2014 12:00; that gives
        // the listed name "2014-07-09 12.00.00.jpg" and the header "Jul 2014".
        PhoneMedia.install().add("DCIM/Camera", "IMG_0001.jpg", jpeg(0xcc6633), new GregorianCalendar(2014, 6, 9, 12, 0).getTimeInMillis());
        Settings.get().setLastScreenIndex(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Only children attached now are visited, so this counts laid-out cells; headers are left out
     * by the instanceof check.
     */
    private static List<GalleryViewHolder> cells(MainActivity main) {
        RecyclerView grid = main.findViewById(R.id.grid);
        List<GalleryViewHolder> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(i));
            if (holder instanceof GalleryViewHolder) cells.add((GalleryViewHolder) holder);
        }
        return cells;
    }

    /** The grid position of the named item, -1 while it is not listed. */
    private static int position(RecyclerView grid, String name) {
        // Headers also take positions, so only VIEW_TYPE_CHILD positions are mapped through
        // getChildPosition to the item they show.
        GalleryAdapter adapter = (GalleryAdapter) grid.getAdapter();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            if (adapter.getItemViewType(p) == GalleryAdapter.VIEW_TYPE_CHILD && name.equals(adapter.getItem(adapter.getChildPosition(p)).getName())) return p;
        }
        return -1;
    }

    /**
     * Idling the main looper after the scroll lets the layout run before the holder is looked up;
     * the result is null if the position was not laid out.
     */
    private static RecyclerView.ViewHolder shown(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position);
    }

    /** Checks the item's cell (video mark, not-backed-up mark) and the month header just above it. */
    private static void assertCell(RecyclerView grid, String name, String header, boolean video, boolean notUploaded) {
        int p = position(grid, name);
        // Takes the row at p - 1 as the header. Each month here holds one item, so the header sits
        // directly above it; its texts joined with a space give, for example, "Mar 2016".
        assertEquals(header, String.join(" ", texts(shown(grid, p - 1).itemView)));
        GalleryViewHolder cell = (GalleryViewHolder) shown(grid, p);
        // The item name is the assertion message, so a failure says which cell was wrong.
        assertEquals(name, video, cell.isVideoView.getVisibility() == View.VISIBLE);
        assertEquals(name, notUploaded, cell.notUploadedImageView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void showsCameraUploadsAndThePhonesOwnPhotosUnderMonthHeaders() throws Exception {
        MainActivity main = openPhotos();
        RecyclerView grid = main.findViewById(R.id.grid);
        String photo = "2016-03-05 10.00.00.jpg", video = "2015-11-02 09.30.00.mp4", onPhone = "2014-07-09 12.00.00.jpg";

        waitFor("the listing", () -> position(grid, photo) >= 0 && position(grid, video) >= 0 && position(grid, onPhone) >= 0);
        assertCell(grid, photo, "Mar 2016", false, false);
        assertCell(grid, video, "Nov 2015", true, false);
        // The phone-only photo shows the not-uploaded mark; both stub items show no such mark.
        assertCell(grid, onPhone, "Jul 2014", false, true);
    }

    @Test
    public void filterSheetNarrowsTheGridToOneCamerasPhotos() throws Exception {
        MainActivity main = openPhotos();
        RecyclerView grid = main.findViewById(R.id.grid);
        waitFor("the camera listing", () -> position(grid, "2016-03-05 10.00.00.jpg") >= 0);

        // view_button opens the sheet tagged "filter".
        main.findViewById(R.id.view_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = main.getSupportFragmentManager().findFragmentByTag("filter").getView();
        assertTrue(texts(sheet).containsAll(Arrays.asList("All cameras", "Viewing: All cameras Photos & Videos")));
        RecyclerView picker = sheet.findViewById(R.id.camera_picker);
        // Starts at row 1, skipping row 0, and scrolls down until a row's text contains this
        // test's camera name.
        int row = 1;
        while (!texts(shown(picker, row).itemView).contains(camera)) row++;
        shown(picker, row).itemView.performClick();
        // After this tap the summary reads "Viewing: Photos", so videos are no longer part of the
        // filter.
        sheet.findViewById(R.id.select_videos_button).performClick();
        assertTrue(texts(sheet).contains("Viewing: Photos"));
        sheet.findViewById(R.id.set_filter_button).performClick();

        // With only this camera's photos kept, the video and the phone's July photo drop out,
        // leaving one cell and no "Jul" header.
        waitFor("only that camera's photo", () -> cells(main).size() == 1 && !texts(grid).contains("Jul"));
        // texts returns separate strings, so the lone header "Mar 2016" comes back as two entries.
        assertEquals(Arrays.asList("Mar", "2016"), texts(grid));
    }

    @Test
    public void gridButtonStepsThroughTheColumnCounts() throws Exception {
        MainActivity main = openPhotos();
        GridLayoutManager layout = (GridLayoutManager) ((RecyclerView) main.findViewById(R.id.grid)).getLayoutManager();
        Menu menu = ((Toolbar) main.findViewById(R.id.file_view_toolbar)).getMenu();
        // The grid starts at 3 columns.
        assertEquals(3, layout.getSpanCount());

        // The first toolbar item is the grid button: tapped twice it goes 3 → 4 → 1, and the last
        // count is saved as the preferred column count.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals(4, layout.getSpanCount());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals(1, layout.getSpanCount());
        assertEquals(1, Settings.get().getPreferredColumnCount());
    }

    @Test
    public void uploadHeaderShowsTheFilesLeftWhileUploadsRun() throws Exception {
        MainActivity main = openPhotos();
        View header = main.findViewById(R.id.upload_progress_view);
        SMAppBarLayout.SMAppBarBehavior bar = (SMAppBarLayout.SMAppBarBehavior)
                ((CoordinatorLayout.LayoutParams) main.findViewById(R.id.appbar).getLayoutParams()).getBehavior();
        // Waits for cells so that the check that the bar is disabled runs on a loaded grid.
        waitFor("the grid", () -> !cells(main).isEmpty());
        assertFalse(bar.isEnabled());

        UploadService.notifyUiProgress(main.getApplication(), 3, 2, 1, 1L, "2014-07-09 12.00.00.jpg", 40);
        // The header must show "2" with "items left to upload"; enabling the app bar behavior goes
        // with the header being shown.
        waitFor("the upload header", () -> bar.isEnabled() && texts(header).containsAll(Arrays.asList("2", "items left to upload")));

        UploadService.notifyAllUploadsStopped(main.getApplication());
        // Once all uploads have stopped, the behavior is disabled again.
        waitFor("the header to close", () -> !bar.isEnabled());
    }
}
