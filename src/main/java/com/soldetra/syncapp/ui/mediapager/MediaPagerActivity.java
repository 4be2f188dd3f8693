/*
 * Shows the files of one directory listing as swipeable full-screen pages, starting at a given
 * file, with share, delete and selection controls. showGallery packs the arguments into intent
 * extras, and onCreate reads them back, taking the current item and chrome flag from saved state
 * on recreation. Each onResume registers on the app bus and reloads the listing. onLoadFinished
 * sorts the children, and updateContent drops directories and deleted names, rebuilds the adapter
 * and reselects the current item. A delete first records a neighbour; on success the pager moves
 * to that neighbour, or the activity finishes when there is none.
 */
package com.soldetra.syncapp.ui.mediapager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.data.CameraDirectoryListingResponse;
import com.soldetra.syncapp.data.DirectoryListingResponse;
import com.soldetra.syncapp.data.event.DeleteEvent;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.data.model.Filesystem;
import com.soldetra.syncapp.loader.CachedLoader;
import com.soldetra.syncapp.loader.CameraListingLoader;
import com.soldetra.syncapp.loader.DirectoryListingLoader;
import com.soldetra.syncapp.loader.LoadFinishedCallback;
import com.soldetra.syncapp.task.ForegroundFileOperationWorker;
import com.soldetra.syncapp.ui.shared.adapter.SelectionManager;
import com.soldetra.syncapp.ui.shared.dialog.SimpleMessageDialog;
import com.soldetra.syncapp.util.FileSelector;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.MimeTools;
import com.soldetra.syncapp.util.ScopedBus;
import com.squareup.otto.Subscribe;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

public class MediaPagerActivity extends RxAppCompatActivity
        implements LoadFinishedCallback<DirectoryListingResponse>,
        ForegroundFileOperationWorker.ForegroundFileOperationWorkerDelegate,
        GalleryPageFragment.GalleryPageHost {

    private static final String TAG = Log.getLogTag(MediaPagerActivity.class);

    /**
     * Created on the first reload and reused afterwards; whether it is a camera or a directory
     * loader depends on the directory link, and onDestroy abandons it.
     */
    private CachedLoader<? extends DirectoryListingResponse> loader;
    private FileObjectPagerAdapter pagerAdapter;
    /**
     * The file currently shown. It is replaced on page change, when getCurrentIndex matches it in
     * a new list, and after a delete.
     */
    private FileObject _item;
    private String _pathname;
    private FileObject _directory;
    /**
     * 0 sorts by name ascending, 1 by name descending, and any other value by type then name; the
     * intent default is 1.
     */
    private int _sortType;
    private int _mode = 0;

    private LocalFileInformation localFileInformation;

    @Nullable
    private DirectoryListingResponse directoryResponse;

    /**
     * Null until the first listing is processed. Once set, its indices match pager positions one
     * to one.
     */
    @Nullable
    private List<FileObject> _remoteFiles = null;

    @InjectView(R.id.viewer)
    ViewPager _viewPager;
    @InjectView(R.id.selection_controls)
    LinearLayout _selectionControls;
    @InjectView(R.id.myfiles_checked_count)
    TextView _selectionCount;
    @InjectView(R.id.ui_overlay)
    View _chrome;
    @InjectView(R.id.gallery_toolbar)
    Toolbar _toolbar;

    /**
     * File named by the last DeleteEvent; on success its name goes into _ignoredFiles.
     */
    @Nullable
    private FileObject _pendingDelete;

    /**
     * Neighbour to show once the pending delete succeeds; null means no file would remain, so the
     * activity finishes.
     */
    @Nullable
    private FileObject _pendingNextFileObject;

    /**
     * Names of files deleted here. They stay filtered out of every later listing, and the set
     * survives recreation through saved state.
     */
    private Set<String> _ignoredFiles = new HashSet<>();

    private boolean _showFilename;

    private CacheFQID _cacheId;

    private CameraDirectoryListingResponse.CameraDirectoryListingFilterConfig _uploadsFilter;

    @NonNull
    private ScopedBus _scopedBus = new ScopedBus();

    /**
     * Reported by isListening; true only between onResume and onPause.
     */
    private boolean _isResumed = false;

    private ForegroundFileOperationWorker _foregroundFileOperationWorker;
    private String _selectionName;
    private FileSelector _fileSelector;
    /**
     * Whether the chrome overlay is shown. Taps toggle it, and it is saved and restored so the
     * overlay keeps its state on recreation.
     */
    private boolean _initShowChrome;
    /**
     * Makes onLoadFinished handle only the first result after each reload; reload clears it.
     */
    private boolean _alreadyLoaded;

    /**
     * The filter is stored only when non-null, and onCreate reads it only if the key exists.
     * "show_chrome" is never set here, so a fresh launch starts with the chrome visible.
     */
    public static void showGallery(Context c, FileObject item, FileObject dir, String pathname,
            int sortType, int mode, String selectionName, CacheFQID cacheFQId, boolean showFilename,
            @Nullable CameraDirectoryListingResponse.CameraDirectoryListingFilterConfig filterConfig) {
        Bundle b = new Bundle();
        b.putParcelable("_item", item);
        b.putString("_pathname", pathname);
        b.putParcelable("_directory", dir);
        b.putInt("_sortType", sortType);
        b.putInt("_mode", mode);
        b.putString("selection_string", selectionName);
        b.putParcelable("cache_id", cacheFQId);
        b.putBoolean("show_filename", showFilename);
        if (filterConfig != null) {
            b.putParcelable("uploads_filter", filterConfig);
        }

        Intent i = new Intent(c, MediaPagerActivity.class);
        i.putExtras(b);

        c.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is both the worker's context and its delegate, and the worker gets the
        // scoped bus that is resumed and paused with this activity.
        _foregroundFileOperationWorker = new ForegroundFileOperationWorker(TAG, this, _scopedBus, this);

        localFileInformation = new LocalFileInformation(this);

        Bundle b = getIntent().getExtras();
        // On a fresh launch the item comes from the intent; after recreation it comes from saved
        // state, because the user may have swiped to another file. All other settings below are
        // always read from the intent.
        if (savedInstanceState == null) {
            _item = (FileObject) b.getParcelable("_item");
            _initShowChrome = b.getBoolean("show_chrome", true);
        } else {
            _item = (FileObject) savedInstanceState.getParcelable("_item");
            _initShowChrome = savedInstanceState.getBoolean("show_chrome", true);

            ArrayList<String> ids = savedInstanceState.getStringArrayList("ignored_files");

            if (ids != null) {
                _ignoredFiles = new HashSet<>(ids);
            }
        }
        _pathname = b.getString("_pathname");
        _directory = b.getParcelable("_directory");
        _sortType = b.getInt("_sortType", 1);
        _mode = b.getInt("_mode", 0);
        _selectionName = b.getString("selection_string");
        _cacheId = b.getParcelable("cache_id");
        _showFilename = b.getBoolean("show_filename");

        // Must exist before the chrome visibility check below, which asks it whether select mode
        // is on.
        _fileSelector = new MediaPagerFileSelector(_selectionName);

        if (b.containsKey("uploads_filter")) {
            _uploadsFilter = b.getParcelable("uploads_filter");
        }

        setContentView(R.layout.media_pager);
        // Must follow setContentView and come before any use of _toolbar, _chrome or the pager.
        ButterKnife.inject(this);

        // After recreation, the worker resumes tracking a delete or share only if one was running
        // at save time and Filesystem still reports a current operation.
        if (savedInstanceState != null) {
            boolean listening = savedInstanceState.getBoolean("observing_foreground_operation", false);

            if (listening) {
                Filesystem.ForegroundOperation op = Filesystem.fs.getCurrentForegroundOperation();

                if (op != null) {
                    _foregroundFileOperationWorker.trackForegroundOperation(op);
                }
            }
        }

        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        _toolbar.setNavigationIcon(R.drawable.icon_arrow_l_w);
        if (_showFilename) {
            _toolbar.setBackgroundResource(R.color.file_gallery_toolbar);
        } else {
            _toolbar.setBackgroundResource(R.color.photo_gallery_toolbar);
        }
        _toolbar.setTitleTextColor(getResources().getColor(R.color.gallery_toolbar_text));
        // Needs the injected toolbar, since setItem may set its title.
        setItem(_item);

        _viewPager.setPageTransformer(true, new DepthPageTransformer());
        _viewPager.setOffscreenPageLimit(0);
        // Pages map to _remoteFiles by index, so the selected position gives the new current item;
        // before any listing there is nothing to map.
        _viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (_remoteFiles != null) {
                    FileObject o = _remoteFiles.get(position);
                    setItem(o);
                }
            }
        });

        // The overlay stays hidden in select mode or when it was hidden before recreation.
        _chrome.setVisibility(_fileSelector.isInSelectMode() || !_initShowChrome ? View.GONE : View.VISIBLE);
        updateSelection();

        _alreadyLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        _isResumed = true;
        _scopedBus.resumed();
        SyncApplication.bus.register(this);
        // Reloads on every resume so the pages reflect changes made while the activity was in the
        // background.
        reload();
    }

    /**
     * Otto delivers synchronously, so when onDeleteClick posts the event this runs before the
     * worker is told to delete. Prefer the next file, else the previous one. For example, at index
     * 2 of 3 the pick is index 1, at index 0 of 3 it is index 1, and with a single file it is -1.
     * Only the event's first file is recorded, and nothing is recorded before a listing exists.
     */
    @Subscribe
    public void onWillDeleteFile(DeleteEvent o) {
        if (_remoteFiles != null) {
            int curIdx = getCurrentIndex();
            int nextIdx = -1;

            if (curIdx < _remoteFiles.size() - 1) {
                nextIdx = curIdx + 1;
            } else if (curIdx > 0) {
                nextIdx = curIdx - 1;
            }

            if (nextIdx > -1) {
                _pendingNextFileObject = _remoteFiles.get(nextIdx);
            } else {
                _pendingNextFileObject = null;
            }

            _pendingDelete = o.files.getFiles().get(0);
        }
    }

    @Subscribe
    public void onDeletionFailure(ForegroundFileOperationWorker.DeletionFailedEvent o) {
        _pendingDelete = null;
    }


    /**
     * Adding the name to the ignored set first lets updateContent drop the page at once.
     * getCurrentIndex then finds the neighbour set just before it, and reload fetches a fresh
     * listing. With no neighbour, the activity finishes.
     */
    @Subscribe
    public void onDeletionSuccess(ForegroundFileOperationWorker.DeletionCompletedEvent o) {
        if (_pendingDelete != null) {
            _ignoredFiles.add(_pendingDelete.getName());
        }
        _pendingDelete = null;

        if (_pendingNextFileObject == null) {
            finish();
        } else {
            setItem(_pendingNextFileObject);

            if (_remoteFiles != null) {
                updateContent(_remoteFiles);
            }

            reload();
        }
    }

    @Subscribe
    public void onSelectionChanged(SelectionManager.SelectionChangeEvent evt) {
        // Selection events for other selection names are ignored.
        if (evt.getSelectionName().equals(_selectionName)) {
            updateSelection();
        }
    }

    public String getCurrentItemId(){
        return _item.getObjectId();
    }

    /**
     * Shows the count bar with the number of selected files while this selection is active, and
     * hides it otherwise.
     */
    private void updateSelection() {
        SelectionManager manager = SelectionManager.getInstance();
        if (manager.isSelecting(_selectionName)) {
            showSelectionCountView();

            int size = manager.getSelectionCount(_selectionName);
            _selectionCount.setText(String.valueOf(size));
        } else {
            hideSelectionCountView();
        }
    }

    private void showSelectionCountView() {
        _selectionControls.setVisibility(View.VISIBLE);
    }

    private void hideSelectionCountView() {
        _selectionControls.setVisibility(View.GONE);
    }

    private void reload() {
        // Clearing the flag lets onLoadFinished accept the next result.
        _alreadyLoaded = false;
        String url = _directory.getLink();

        if (loader == null) {
            // The "/v1/camera" link lists camera uploads through the camera loader with the
            // optional uploads filter; any other link lists that URL under _pathname. The loader
            // type is fixed by the first call.
            if (!"/v1/camera".equals(url)) {
                loader = new DirectoryListingLoader(this, url, _scopedBus, _pathname);
            } else {
                loader = new CameraListingLoader(this, localFileInformation, _scopedBus);
            }
        }

        if (!"/v1/camera".equals(url)) {
            loader.load(true);
        } else {
            ((CameraListingLoader)loader).load(_uploadsFilter, true, true);
        }
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the register in onResume, so bus events reach this
        // activity only while it is resumed.
        super.onPause();
        _scopedBus.paused();
        _isResumed = false;
        SyncApplication.bus.unregister(this);
    }

    @SuppressWarnings("ConstantConditions")
    @OnClick(R.id.option_share_gallery)
    public void onShareClick(View view) {
        // A file without a full path cannot be shared, so the user gets a toast and nothing is
        // started.
        if (_item.getFullPath() == null) {
            Toast.makeText(this, getString(R.string.share_failed), Toast.LENGTH_LONG).show();
            return;
        }
        Log.d(TAG, "Full Path is: " + _item.getFullPath());
            _foregroundFileOperationWorker.shareSingleFile(_item, _cacheId);
    }

    @SuppressWarnings("ConstantConditions")
    @OnClick(R.id.option_delete_gallery)
    public void onDeleteClick(View view) {
        // The plural is requested for a count of one, since only the current file is deleted.
        String body = getResources().getQuantityString(R.plurals.delete_dialog_title, 1, 1);
        SimpleMessageDialog dlg = SimpleMessageDialog.builder(body)
                .positiveButtonText(R.string.delete_dialog_confirm)
                .negativeButtonText(R.string.dialog_cancel)
                .theme(R.style.DeleteDialog)
                .build();
        // The event is posted before the worker starts deleting, so onWillDeleteFile has already
        // chosen the neighbour when the result arrives.
        dlg.setOnPositiveButtonClickListener(() -> {
            DeleteEvent event = new DeleteEvent(_cacheId, _item.asCollection());
            SyncApplication.bus.post(event);

            _foregroundFileOperationWorker.onDeleteFiles(event);
        });

        dlg.show(getSupportFragmentManager());
    }

    @OnClick(R.id.close_fullscreen_selection_button)
    void onCloseFullScreenSelection() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saving the current item keeps the user on the file they swiped to, rather than the one
        // the intent opened.
        out.putParcelable("_item", _item);
        out.putBoolean("show_chrome", _initShowChrome);

        out.putStringArrayList("ignored_files", new ArrayList<>(_ignoredFiles));

        // The flag is written only while the worker is busy, so onCreate reattaches only in that
        // case.
        if (_foregroundFileOperationWorker.isPerformingForegroundOperation()) {
            out.putBoolean("observing_foreground_operation", true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loader.abandon();
        _foregroundFileOperationWorker.cleanup();
    }

    /**
     * The toolbar title tracks the current file only when filenames are shown.
     */
    private void setItem(FileObject newitem) {
        _item = newitem;
        if (_showFilename) {
            _toolbar.setTitle(_item.getName());
        }
    }

    @Override
    public void onNonHandledClick() {
        // In select mode a tap on the page toggles the current file's selection; otherwise it
        // flips the overlay, so GONE becomes VISIBLE and the reverse, and records the new state
        // for saving.
        if (_fileSelector.isInSelectMode()) {
            // When in select mode, tapping the image toggles selection
            _fileSelector.toggleSelect(_item);
        } else {
            int chromeVisibility = _chrome.getVisibility();
            _initShowChrome = (chromeVisibility == View.GONE);

            boolean visible = _initShowChrome;

            if (visible) {
                _chrome.setVisibility(View.VISIBLE);
            } else {
                _chrome.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getSelectionStateDrawableResource() {
        return R.drawable.file_select_checkmark;
    }

    @Override
    public boolean getIsSelected(FileObject fileObject) {
        return _fileSelector.getIsSelected(fileObject);
    }

    @Override
    public void onLoadFinished(@Nullable DirectoryListingResponse directoryListingResponse) {
        // Later results for the same reload are dropped until reload clears the flag.
        if (_alreadyLoaded) {
            return;
        }
        _alreadyLoaded = true;
        if (directoryListingResponse == null) {
            Log.d(TAG, "directoryListingResponse was null");
            return;
        }
        Log.i(TAG, "onLoadFinished(" + directoryListingResponse + ")");
        directoryResponse = directoryListingResponse;
        List<FileObject> unsortedResults = directoryListingResponse.getChildren();
        List<FileObject> fileObjects;

        Func2<? super FileObject, ? super FileObject, Integer> sort;
        switch (_sortType) {
            case 0:
                sort = FileObject.SORT_NAME_ASC_FUNC2;
                break;
            case 1:
                sort = FileObject.SORT_NAME_DESC_FUNC2;
                break;
            case 2:
            default:
                sort = FileObject.SORT_TYPE_NAME_ASC_FUNC2;
        }
        // Observable.from over a list completes synchronously, so toBlocking().first() returns the
        // whole sorted list at once; it is copied into a mutable ArrayList.
        fileObjects = new ArrayList<>(Observable.from(unsortedResults)
                .toSortedList(sort)
                .toBlocking()
                .first());

        updateContent(fileObjects);
    }

    private void updateContent(List<FileObject> fileObjects) {
        // Directories and names in _ignoredFiles are removed. For example, [a.jpg, photos, b.jpg]
        // with b.jpg ignored and photos a directory becomes [a.jpg].
        Func1<FileObject, Boolean> filterPredicate = new Func1<FileObject, Boolean>() {
            @Override
            @NonNull
            public Boolean call(@NonNull FileObject fileObject) {
                return !fileObject.isDirectory() && !_ignoredFiles.contains(fileObject.getName());
            }
        };

        _remoteFiles = new ArrayList<>(Observable.from(fileObjects)
                .filter(filterPredicate)
                .toList()
                .toBlocking()
                .first());

        // A new adapter is built on each update, and setCurrentItem restores the current file's
        // position, which getCurrentIndex also syncs into _item.
        pagerAdapter = new FileObjectPagerAdapter(getSupportFragmentManager(), _remoteFiles);
        _viewPager.setAdapter(pagerAdapter);
        _viewPager.setCurrentItem(getCurrentIndex());
    }

    /**
     * Matches by link (by local id for the phone's own files not backed up yet, which have no link)
     * and swaps _item for the list's instance, so later share and delete use the fresh object.
     * Returns -1 before any listing has arrived, and 0 when there is no match or the list is empty.
     */
    private int getCurrentIndex() {
        if (_remoteFiles != null) {
            for (int i = 0; i < _remoteFiles.size(); i++) {
                FileObject f = _remoteFiles.get(i);
                if (f.getLink() != null ? f.getLink().equals(_item.getLink()) : f.getLocalFileId().equals(_item.getLocalFileId())) {
                    setItem(_remoteFiles.get(i));
                    return i;
                }
            }

            return 0;
        }

        return -1;
    }

    @Override
    public CachedLoader<? extends DirectoryListingResponse> getLoader() {
        return loader;
    }

    @Override
    public boolean isListening() {
        return _isResumed;
    }

    @Override
    @Nullable
    public FileSelector getFileSelector() {
        return _fileSelector;
    }

    /**
     * Builds one page per file and picks the fragment from the MIME type derived from the file
     * name. Images get ImagePageFragment, and audio gets AudioPageFragment with only its position.
     * Videos and all other or unknown types get OpenPageFragment, with a local URI only for videos
     * found on the device.
     */
    class FileObjectPagerAdapter extends FragmentStatePagerAdapter {
        private List<FileObject> objects;

        public FileObjectPagerAdapter(FragmentManager fm, List<FileObject> objects) {
            super(fm);
            this.objects = objects;
        }

        @Override
        public Fragment getItem(int position) {
            FileObject obj = objects.get(position);
            Log.d(TAG, "Opening in webview: " + obj);
            Uri localuri = null;
            String mimeType = MimeTools.mimeTypeFromFilePath(obj.getName());

            if (mimeType != null && mimeType.startsWith("image/")) {
                return ImagePageFragment.newInstance(obj, mimeType, _mode, _selectionName);
            } else if (mimeType != null && mimeType.startsWith("video/")) {
                // Try to get the local uri if it exists
                try {
                    // Files without a link are looked up by local id. A FileNotFoundException
                    // leaves the URI null, so the page opens without a local copy.
                    localuri = obj.getLink() == null ? localFileInformation.getFullLocalImageUri(obj.getLocalFileId())
                            : localFileInformation.getFullLocalImageUri(obj.getLink());
                } catch (FileNotFoundException e) {
                    Log.d(TAG, "File not found, downloading");
                }
            } else if (mimeType != null && mimeType.startsWith("audio/")) {
                return AudioPageFragment.newInstance(position);
            }

            return OpenPageFragment.newInstance(obj, mimeType, localuri, _mode, _selectionName);
        }

        @Override
        public int getCount() {
            return objects.size();
        }
    }

    @Nullable
    public List<FileObject> getFiles() {
        return _remoteFiles;
    }

    /**
     * A page entering from the right, at position (0,1], fades and shrinks while its translation
     * cancels the slide, so it appears to rise from behind. At position 0.5 this gives alpha 0.5,
     * translationX of -0.5 × width and scale 0.75 + 0.25 × 0.5 = 0.875. Pages at [-1,0] slide
     * normally, and pages farther out are invisible.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            float MIN_SCALE = 0.75f;

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 0) { // [-1,0]
                // Use the default sliding transformation.
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                view.setAlpha(1 - position);
                view.setTranslationX(pageWidth * -position);
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Refreshes the pager when the selection changes, so page check marks update; before the first
     * listing there is no adapter to refresh. Rename is not offered here, and the host activity
     * serves as the context.
     */
    private class MediaPagerFileSelector extends FileSelector {
        public MediaPagerFileSelector(String name) {
            super(name);
        }

        @Override
        public void notifyDataSetChanged() {
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public boolean allowsRename() {
            return false;
        }

        @Override
        public Activity getContext() {
            return MediaPagerActivity.this;
        }
    }
}
