/*
 * Checks three ways a selection leaves the app: sharing one file, sharing several photos from the
 * Photos grid, and downloading. Shares are checked end to end. The test takes the link carried by
 * the ACTION_SEND intent inside the chooser, fetches it over HTTP, and compares the bytes or page
 * text with what was stored. The download is checked through Robolectric's DownloadManager shadow:
 * the queued request must carry an auth token in its address, be titled with the file name, and
 * serve the stored bytes.
 */
package com.soldetra.syncapp.ui.filebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.devbrackets.android.recyclerext.adapter.RecyclerHeaderListAdapter;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.ui.settings.Settings;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareAndDownloadTest extends FilesTestBase {

    /**
     * Reads the whole response body; try-with-resources closes the stream even when reading fails.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Waits for the chooser the share opens and returns the link it offers. */
    private String sharedLink() {
        // A one-element array lets the lambda hand out the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] chooser = new Intent[1];
        // getNextStartedActivity takes intents off the queue one at a time, so the wait keeps
        // polling until the share's chooser has been started.
        waitFor("the chooser", () -> (chooser[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharingOneFileOffersItsLinkInTheChooser() throws Exception {
        String name = "share-" + System.nanoTime() + ".txt";
        stub.put(name, "shared bytes".getBytes());
        openFiles(new Intent(), name);

        select(name);
        tap(R.id.option_share);

        // Read right after the tap, while preparation is still showing its dialog.
        assertEquals("Preparing files to share…", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertArrayEquals("shared bytes".getBytes(), get(sharedLink()));
    }

    @Test
    public void sharingSeveralPhotosOffersAGalleryLink() throws Exception {
        // The photos go under Camera Uploads, in a folder for a fresh camera, then in a year-month
        // folder.
        String dir = "Camera Uploads/Cam" + System.nanoTime() + "/2015-06/";
        String a = "2015-06-01 10.00.00 " + System.nanoTime() + ".jpg", b = "2015-06-02 11.00.00 " + System.nanoTime() + ".jpg";
        stub.put(dir + a, "a".getBytes());
        stub.put(dir + b, "b".getBytes());
        // The Photos screen is index 0; openFiles is not used because it opens the Files list and
        // waits for its rows.
        signedInUser(false);
        Settings.get().setLastScreenIndex(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.grid);
        waitFor("the photos", () -> cell(grid, a) >= 0 && cell(grid, b) >= 0);

        tap(R.id.select_button);
        // itemView scrolls to the cell and lays the grid out before the holder is looked up, so
        // off-screen cells can be tapped too.
        tap(itemView(grid, cell(grid, a)));
        tap(itemView(grid, cell(grid, b)));
        tap(R.id.option_share);

        String page = new String(get(sharedLink()), StandardCharsets.UTF_8);
        // The page itself is the failure message, so a failing run shows what was served.
        assertTrue(page, page.contains(a) && page.contains(b));
    }

    /** The grid position of the photo with the name, -1 while it is not listed. */
    private static int cell(RecyclerView grid, String name) {
        // The grid mixes month headers with photos; only VIEW_TYPE_CHILD positions are items, and
        // getChildPosition turns such an adapter position into the index of the item it shows.
        RecyclerHeaderListAdapter<?, ?, ?> adapter = (RecyclerHeaderListAdapter<?, ?, ?>) grid.getAdapter();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            if (adapter.getItemViewType(p) == RecyclerHeaderListAdapter.VIEW_TYPE_CHILD
                    && name.equals(((FileObject) adapter.getItem(adapter.getChildPosition(p))).getName())) return p;
        }
        return -1;
    }

    @Test
    public void downloadQueuesTheFileWithTheTokenInItsAddress() throws Exception {
        String name = "fetch-" + System.nanoTime() + ".pdf";
        stub.put(name, "pdf bytes".getBytes());
        openFiles(new Intent(), name);

        select(name);
        tap(R.id.option_download);

        // The toast is shown at once on the tap, before the request is queued.
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor("the download request", () -> shadowOf(dm).getRequestCount() == 1);
        DownloadManager.Request request = null;
        // Request ids are not known here, so ids are tried from 0 up; the count is already 1, so
        // the first id that returns a request gives the one queued.
        for (long id = 0; request == null; id++) request = shadowOf(dm).getRequest(id);
        String uri = shadowOf(request).getUri().toString();
        // The auth token travels in the query string, so the address can be fetched without
        // headers, as the get call below does.
        assertTrue(uri, uri.contains("?authtoken="));
        assertEquals(name, shadowOf(request).getTitle().toString());
        assertArrayEquals("pdf bytes".getBytes(), get(uri));
    }
}
