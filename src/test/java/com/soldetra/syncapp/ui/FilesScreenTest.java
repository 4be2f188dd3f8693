/*
 * Drives the Files screen against folders created on the stub server. The first test checks the
 * listed names, sizes and dates, then triggers a pull-to-refresh and checks that a new file
 * appears while the older rows keep their values. The second test walks into nested folders and
 * back out, checking the breadcrumb trail at each step.
 */
package com.soldetra.syncapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.ui.filebrowser.FilesTestBase;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class FilesScreenTest extends FilesTestBase {

    private String text(String row, int id) {
        // Reads a text view inside the row that shows the given name.
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    private List<String> breadcrumbs() {
        return texts(main.findViewById(R.id.breadcrumb_container));
    }

    @Test
    public void listsTheFolderThatTheServerHoldsWithSizesAndDates() throws Exception {
        String folder = "Docs" + System.nanoTime();
        File report = stub.put(folder + "/report.txt", "hello".getBytes());
        stub.put(folder + "/Sub/a.txt", "a".getBytes());
        openFiles(new Intent(), folder);

        tap(row(folder));
        waitForRow("report.txt");
        // "hello" is 5 bytes, so the file shows "5 B"; Sub holds one file, so it shows "1 Items".
        waitFor("the sizes", () -> "5 B".equals(text("report.txt", R.id.filesizeString)) && "1 Items".equals(text("Sub", R.id.filesizeString)));
        long created = Files.readAttributes(report.toPath(), BasicFileAttributes.class).creationTime().toMillis();
        // The date shown must be the file's creation time on the stub's disk, formatted as
        // MM/dd/yy in the default locale.
        assertEquals(new SimpleDateFormat("MM/dd/yy", Locale.getDefault()).format(created), text("report.txt", R.id.filedateString));

        stub.put(folder + "/later.txt", "new".getBytes());
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.refresh_layout);
        // The refresh listener is reached through the private field mListener, so the test can
        // fire a refresh as a swipe would; getDeclaredField throws NoSuchFieldException if the
        // field is not there.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitForRow("later.txt");
        // "new" is 3 bytes.
        waitFor("the new file's size", () -> "3 B".equals(text("later.txt", R.id.filesizeString)));
        // the rows fetched before the refresh are answered from the cache
        assertEquals("5 B", text("report.txt", R.id.filesizeString));
        assertEquals("1 Items", text("Sub", R.id.filesizeString));
    }

    @Test
    public void breadcrumbsAndBackGoUpTheFolders() throws Exception {
        String folder = "Tree" + System.nanoTime();
        stub.put(folder + "/Inner/deep.txt", "d".getBytes());
        openFiles(new Intent(), folder);

        tap(row(folder));
        tap(waitForRow("Inner"));
        waitForRow("deep.txt");
        // The trail alternates names with " / " separators, starting from Home and ending at the
        // current folder.
        waitFor("the breadcrumbs", () -> breadcrumbs().equals(List.of("Home", " / ", folder, " / ", "Inner")));

        // The breadcrumb back button goes up one level, so the listing shows Inner again.
        tap(R.id.breadcrumb_back_button);
        waitForRow("Inner");
        // Back from the top folder returns to Home instead of closing the activity.
        main.onBackPressed();
        waitForRow(folder);
        waitFor("the home breadcrumb", () -> breadcrumbs().equals(List.of("Home")));
        assertFalse(main.isFinishing());
    }
}
