/*
 * Opens MediaPagerActivity the way the app does, from a Files row or a Photos cell, by building it
 * from the intent the tap started. It then checks each kind of page: image pages choosing between
 * phone copies and a downscale made on the device, audio and video pages streaming through a local
 * proxy, and other files downloaded and handed to a viewer. It also covers share, delete and
 * selection from the pager. Every activity and service built here goes into opened or services, so
 * closeAll destroys them after each test, services first. Players are faked through
 * ShadowMediaPlayer, whose info provider records each source address so the test can fetch it and
 * compare the bytes with the stub.
 */
package com.soldetra.syncapp.ui.mediapager;

import static com.soldetra.syncapp.backend.upload.AutoBackupTest.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.devbrackets.android.recyclerext.adapter.RecyclerHeaderListAdapter;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.upload.AutoBackupTest.PhoneMedia;
import com.soldetra.syncapp.backend.upload.UploadQueue;
import com.soldetra.syncapp.backend.upload.UploadService;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.service.media.MediaService;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.ui.activity.VideoPlayerActivity;
import com.soldetra.syncapp.ui.filebrowser.FilesTestBase;
import com.soldetra.syncapp.ui.filebrowser.MyFilesFragmentRecyclerViewAdapter;
import com.soldetra.syncapp.ui.settings.Settings;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class MediaPagerActivityTest extends FilesTestBase {

    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private MediaPagerActivity pager;

    @After
    public void closeAll() {
        for (ServiceController<?> s : services) s.destroy();
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The component check ensures only MediaPagerActivity intents are built here; the wait returns
     * once the first page has a view.
     */
    private MediaPagerActivity showPager(Intent intent) {
        assertEquals(MediaPagerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MediaPagerActivity> c = Robolectric.buildActivity(MediaPagerActivity.class, intent).setup();
        opened.add(c);
        pager = c.get();
        waitFor("the page", () -> currentPage() != null);
        return pager;
    }

    /** The page shown, once the pager has made it. */
    private GalleryPageFragment currentPage() {
        // The pager keeps neighboring pages too; only the current page has the user-visible hint
        // set, and it must already have a view.
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof GalleryPageFragment && f.getUserVisibleHint() && f.getView() != null) return (GalleryPageFragment) f;
        }
        return null;
    }

    private ImagePageFragment imagePage(String photo) {
        // Matches on the page's "fileObject" argument, so it also finds pages the pager keeps off
        // screen; it returns null for pages not made yet.
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImagePageFragment && photo.equals(((FileObject) f.getArguments().getParcelable("fileObject")).getName())) {
                return (ImagePageFragment) f;
            }
        }
        return null;
    }

    /** Opens the Files screen, then the folder of the path and the file in it, one level at a time. */
    private MediaPagerActivity openFromFiles(String path) {
        signedInUser(false);
        Settings.get().setLastScreenIndex(1);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        RecyclerView list = main.findViewById(R.id.uploaded_listview);
        // Each segment but the last opens a folder, and the last tap opens the file, which starts
        // the pager.
        for (String name : path.split("/")) {
            // A one-element array carries the position found out of the lambda.
            int[] at = {-1};
            waitFor("the row " + name, () -> (at[0] = position(list, name)) >= 0);
            list.scrollToPosition(at[0]);
            idle();
            // Looked up only after the scroll and idle, so the holder is laid out and not null.
            tap(list.findViewHolderForAdapterPosition(at[0]).itemView);
        }
        return showPager(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The Files adapter has no header rows, so adapter positions index the items directly.
     */
    private static int position(RecyclerView list, String name) {
        MyFilesFragmentRecyclerViewAdapter adapter = (MyFilesFragmentRecyclerViewAdapter) list.getAdapter();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            if (name.equals(adapter.getItem(p).getName())) return p;
        }
        return -1;
    }

    /** The Photos screen, once it lists the photo; returns the photo's grid position. */
    private int openPhotos(String photo) {
        // This does not sign in; callers call signedInUser first.
        Settings.get().setLastScreenIndex(0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(c);
        main = c.get();
        RecyclerView grid = main.findViewById(R.id.grid);
        int[] at = {-1};
        waitFor("the photo " + photo, () -> (at[0] = cell(grid, photo)) >= 0);
        grid.scrollToPosition(at[0]);
        idle();
        return at[0];
    }

    private static int cell(RecyclerView grid, String name) {
        RecyclerHeaderListAdapter<?, ?, ?> adapter = (RecyclerHeaderListAdapter<?, ?, ?>) grid.getAdapter();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            if (adapter.getItemViewType(p) == RecyclerHeaderListAdapter.VIEW_TYPE_CHILD
                    && name.equals(((FileObject) adapter.getItem(adapter.getChildPosition(p))).getName())) return p;
        }
        return -1;
    }

    /** Lets the player open any source (5 s long) and records the addresses it was given. */
    private static List<String> playerSources() {
        List<String> sources = new ArrayList<>();
        // The provider covers every player prepared afterward, so it must be set before the page
        // that plays is opened.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            try {
                // DataSource keeps the address in a private field, read here by reflection; a
                // failure to read it fails the test.
                Field f = DataSource.class.getDeclaredField("dataSource");
                f.setAccessible(true);
                sources.add((String) f.get(ds));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Duration 5000 ms with no preparation delay; this is why the audio page later shows
            // "00:00:05".
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        return sources;
    }

    /** Runs the MediaService that the player started, as the system would. */
    private void runMediaService() {
        Intent[] play = new Intent[1];
        // nextService skips other services started meanwhile and takes the MediaService start the
        // player queued.
        waitFor("the play request", () -> (play[0] = nextService(MediaService.class)) != null);
        services.add(Robolectric.buildService(MediaService.class, play[0]).create().startCommand(0, 1));
    }

    private static byte[] randomBytes(int size) {
        byte[] b = new byte[size];
        // Seeding with the size gives the same bytes on every run for a given size.
        new Random(size).nextBytes(b);
        return b;
    }

    private static long time(int second) {
        // Months count from zero, so time(1) is 1 April 2012 10:00:01, the photo listed as
        // "2012-04-01 10.00.01.jpg".
        return new GregorianCalendar(2012, 3, 1, 10, 0, second).getTimeInMillis();
    }

    @Test
    public void photoPagesShowThePhonesOwnCopiesOrTheDeviceDownscale() throws Exception {
        signedInUser(false);
        String device = "Phone" + System.nanoTime();
        // The stub photo goes in Camera Uploads under this device's name, so it counts as this
        // phone's upload even though the phone has no copy.
        Settings.get().setAndroidDeviceName(device);
        Settings.get().setShouldUseData(true);
        stub.put("Camera Uploads/" + device + "/2012-04/2012-04-01 10.00.00.jpg", jpeg(0x4488cc));
        PhoneMedia media = PhoneMedia.install();
        // add returns the media id, passed as "_id" so UploadService backs up only this photo.
        long backedUp = media.add("DCIM/Camera", "IMG_5001.jpg", jpeg(0xcc8844), time(1));
        media.add("DCIM/Camera", "IMG_5002.jpg", jpeg(0x44cc88), time(2));
        media.add("DCIM/Camera", "VID_5003.mp4", randomBytes(100), time(3));
        services.add(Robolectric.buildService(UploadService.class, new Intent("com.soldetra.syncapp.UPLOAD_FILE", null,
                SyncApplication.getContext(), UploadService.class).putExtra("_id", backedUp)).create().startCommand(0, 1));
        // An empty upload queue means the first photo has been backed up.
        waitFor("the phone's first photo backed up", () -> new UploadQueue(SyncApplication.getContext()).size() == 0);

        // IMG_5002, taken at second 2, is listed in the grid by its time as "2012-04-01
        // 10.00.02.jpg".
        int cell = openPhotos("2012-04-01 10.00.02.jpg");
        tap(((RecyclerView) main.findViewById(R.id.grid)).findViewHolderForAdapterPosition(cell).itemView);
        showPager(shadowOf(main).getNextStartedActivity());

        File camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/Camera");
        // A photo not yet backed up shows the phone's file, and so does a backed-up photo that
        // still has a phone copy.
        assertEquals("not backed up yet", Uri.fromFile(new File(camera, "IMG_5002.jpg")), ((ImagePageFragment) currentPage()).image);
        assertEquals("backed up", Uri.fromFile(new File(camera, "IMG_5001.jpg")), imagePage("2012-04-01 10.00.01.jpg").image);
        tap(pager.findViewById(R.id.option_share_gallery));
        // The photo is only on the phone, so the share has no link and the toast reports failure.
        assertEquals("a photo only on the phone has no link to share", "Sharing failed", ShadowToast.getTextOfLatestToast());
        ViewPager viewer = pager.findViewById(R.id.viewer);
        // Two pages on from the 10.00.02 photo lies the stub-only 10.00.00 photo, which has no
        // phone copy.
        viewer.setCurrentItem(viewer.getCurrentItem() + 2);
        ImagePageFragment fromDevice = imagePage("2012-04-01 10.00.00.jpg");
        waitFor("the downscaled photo", () -> fromDevice.imageView.hasImage() && fromDevice.imageView.getVisibility() == View.VISIBLE);
        // With no local file, image stays null and the picture shown is the downscale made on the
        // device.
        assertNull(fromDevice.image);
    }

    @Test
    public void audioPagePlaysTheSongStreamedFromTheDeviceThroughTheLocalProxy() throws Exception {
        String folder = "Media pager/Music" + System.nanoTime();
        byte[] song = randomBytes(40000);
        stub.put(folder + "/First song.mp3", song);
        stub.put(folder + "/Second song.mp3", randomBytes(100));
        // Set before the pager opens, so the provider is in place when the audio player is made.
        List<String> sources = playerSources();
        openFromFiles(folder + "/First song.mp3");

        AudioPageFragment page = (AudioPageFragment) currentPage();
        tap(page._loadAudioButton);
        // Tapping load queues a MediaService start, which is run here by hand.
        runMediaService();

        waitFor("the song playing", () -> texts(page.getView()).contains("00:00:05"));
        // While playing, the button shows the pause icon.
        assertEquals(R.drawable.icon_video_pause_w, shadowOf(page._loadAudioButton.getDrawable()).getCreatedFromResId());
        assertEquals(1, sources.size());
        assertTrue(sources.get(0), sources.get(0).startsWith("http://127.0.0.1:8888/"));
        assertArrayEquals(song, get(sources.get(0)));
    }

    @Test
    public void videoPageOpensThePlayerOnTheClipStreamedThroughTheLocalProxy() throws Exception {
        String folder = "Media pager/Videos" + System.nanoTime();
        byte[] clip = randomBytes(30000);
        stub.put(folder + "/holiday.mp4", clip);
        List<String> sources = playerSources();
        openFromFiles(folder + "/holiday.mp4");

        tap(((OpenPageFragment) currentPage())._loadVideoButton);
        // The video button starts VideoPlayerActivity, which is built by hand from that intent.
        Intent video = shadowOf(pager).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup();
        opened.add(player);
        runMediaService();

        EMVideoView view = player.get().findViewById(R.id.video_view);
        waitFor("the clip playing", view::isPlaying);
        // The proxied address the player received serves the clip's bytes.
        assertArrayEquals(clip, get(sources.get(0)));
    }

    @Test
    public void otherFileIsDownloadedAndOpenedInAnotherApp() throws Exception {
        String folder = "Media pager/Manuals" + System.nanoTime();
        byte[] pdf = randomBytes(20000);
        stub.put(folder + "/manual.pdf", pdf);
        openFromFiles(folder + "/manual.pdf");

        TextView button = currentPage().getView().findViewById(R.id.button);
        assertEquals("Download and open", button.getText().toString());
        tap(button);

        Intent[] open = new Intent[1];
        // Polled because the file is downloaded before the viewer is started.
        waitFor("the viewer", () -> (open[0] = shadowOf(pager).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, open[0].getAction());
        assertEquals("application/pdf", open[0].getType());
        // The viewer is handed a local file whose content matches the stored PDF.
        assertArrayEquals(pdf, Files.readAllBytes(new File(open[0].getData().getPath()).toPath()));
    }

    @Test
    public void shareFromThePagerOffersTheFilesLink() throws Exception {
        String folder = "Media pager/Notes" + System.nanoTime();
        stub.put(folder + "/todo.txt", "milk, bread".getBytes());
        openFromFiles(folder + "/todo.txt");

        tap(pager.findViewById(R.id.option_share_gallery));

        Intent[] chooser = new Intent[1];
        waitFor("the chooser", () -> (chooser[0] = shadowOf(pager).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals("milk, bread".getBytes(), get(send.getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void deleteFromThePagerRemovesTheFileAndMovesToTheNext() throws Exception {
        String folder = "Media pager/Trash" + System.nanoTime();
        stub.put(folder + "/a.txt", "a".getBytes());
        stub.put(folder + "/b.txt", "b".getBytes());
        openFromFiles(folder + "/a.txt");

        tap(pager.findViewById(R.id.option_delete_gallery));
        Dialog confirm = ((DialogFragment) pager.getSupportFragmentManager().findFragmentByTag("SimpleMessageDialog")).getDialog();
        assertEquals("Delete 1 file?", ((TextView) confirm.findViewById(R.id.title_text_view)).getText().toString());
        // The notification text returned by runOperation is not needed here.
        runOperation(() -> tap(confirm.findViewById(R.id.positive_button)));

        assertEquals(Collections.singletonList("b.txt"), stub.list(folder));
        // The pager drops the deleted file and keeps going with b.txt, so it does not finish.
        waitFor("the next file shown", () -> pager.getFiles().size() == 1 && "b.txt".equals(pager.getFiles().get(0).getName()));
        assertFalse(pager.isFinishing());
    }

    @Test
    public void photoOpenedInSelectModeIsSelectedByTappingIt() throws Exception {
        signedInUser(false);
        String name = "2011-08-09 07.00.00.jpg";
        stub.put("Camera Uploads/Cam" + System.nanoTime() + "/2011-08/" + name, jpeg(0x55aa55));
        // Installed with no photos added, so the phone contributes nothing to the grid.
        PhoneMedia.install();
        int cell = openPhotos(name);

        tap(R.id.select_button);
        // In select mode the cell is opened through its open_fullscreen view, and the pager starts
        // with selection controls and a count of 0.
        tap(((RecyclerView) main.findViewById(R.id.grid)).findViewHolderForAdapterPosition(cell).itemView.findViewById(R.id.open_fullscreen));
        showPager(shadowOf(main).getNextStartedActivity());
        TextView count = pager.findViewById(R.id.myfiles_checked_count);
        assertEquals(View.VISIBLE, pager.findViewById(R.id.selection_controls).getVisibility());
        assertEquals("0", count.getText().toString());

        ImagePageFragment page = (ImagePageFragment) currentPage();
        // Tapping the image toggles its selection: the count goes 0 → 1, and the next tap brings
        // it back to 0.
        tap(page.imageView);
        assertEquals("1", count.getText().toString());
        tap(page.imageView);
        assertEquals("0", count.getText().toString());
    }
}
