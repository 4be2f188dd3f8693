/*
 * Shows the camera-uploads listing as a grid under a collapsing toolbar, with an upload progress
 * bar and image above it. On resume it registers on the app bus, resumes its scoped bus, asks the
 * offline manager to check state and reloads through the CameraListingLoader using the current
 * filter. Results come back in onLoadFinished, are indexed by cache id on an io thread and are
 * given to the adapter on the main thread. When the offline manager reports online,
 * upload-progress, files-added and upload-complete streams are subscribed into one
 * CompositeSubscription that onPause or going offline ends. Filter, delete and filter-button bus
 * events change the filter and reload.
 */
package com.soldetra.syncapp.ui.gallery;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.backend.filemonitor.OfflineManager;
import com.soldetra.syncapp.backend.restclient.ProvisioningClient;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.backend.upload.UploadService;
import com.soldetra.syncapp.data.CameraDirectoryListingResponse;
import com.soldetra.syncapp.data.DirectoryListingResponse;
import com.soldetra.syncapp.data.event.DeleteEvent;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.loader.CachedLoader;
import com.soldetra.syncapp.loader.CameraListingLoader;
import com.soldetra.syncapp.loader.LoadFinishedCallback;
import com.soldetra.syncapp.service.UploadProgressObserver;
import com.soldetra.syncapp.task.ForegroundFileOperationWorker;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.shared.FileSelectorFragment;
import com.soldetra.syncapp.ui.shared.SMContentFragment;
import com.soldetra.syncapp.ui.widget.SpacedGridLayoutManger;
import com.soldetra.syncapp.util.FileSelector;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.ScopedBus;
import com.squareup.otto.Subscribe;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as the app bar offset listener, the loader's callback, the adapter's item-open listener and
 * the provider of the file selector.
 */
public class GalleryFragment extends SMContentFragment implements
        AppBarLayout.OnOffsetChangedListener, LoadFinishedCallback<DirectoryListingResponse>, GalleryAdapter.OnShowItemListener, FileSelectorFragment {
    private static final String TAG = "GalleryFragment";

    /**
     * Fires when the filter changed. Objects subscribed to this event should update their UI accordingly.
     */
    public static class FilterAppliedEvent {
        /**
         * Becomes the fragment's current filter in onFilterApplied, which then reloads.
         */
        public final CameraDirectoryListingResponse.CameraDirectoryListingFilterConfig _filterConfig;
        public FilterAppliedEvent(CameraDirectoryListingResponse.CameraDirectoryListingFilterConfig filterConfig) {
            _filterConfig = filterConfig;
        }
    }

    /**
     * The injected views are set in onViewCreated through ButterKnife.inject and are null before
     * it; updateItems checks _toolbar for that reason.
     */
    @InjectView(R.id.upload_main_content)
    CoordinatorLayout _rootLayout;

    @InjectView(R.id.appbar)
    AppBarLayout _appBar;

    @InjectView(R.id.file_view_toolbar)
    Toolbar _toolbar;

    @InjectView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout _collapsingToolbarLayout;

    @InjectView(R.id.upload_progress_bar)
    SmoothProgressBar _uploadProgressBar;

    @InjectView(R.id.grid)
    RecyclerView _recyclerView;

    /**
     * The two icon ids start at 0, so the first setDarkItems or setLightItems call always sets
     * them and refreshes the toolbar.
     */
    @DrawableRes
    private int gridIconRes;
    @DrawableRes private int navigationIconRes;

    private GalleryAdapter _adapter;
    /**
     * Obtained once in onCreate; only its length is read, as the modulus when the column count
     * cycles.
     */
    private TypedArray _availableColumnCounts;
    private SpacedGridLayoutManger _layoutManager;
    private Settings _settings;

    private Bitmap _defaultUploadingImageDrawable;
    /**
     * Id of the file whose image is shown in the progress view; -1 until the first progress
     * update, so the first update always loads an image.
     */
    private long _currentUploadFileId = -1;

    /**
     * Four of these are also added to _progressSubscriptions; _contentUpdateSubscription and
     * _swapImageSubscriber are not, and are cancelled only when replaced or by the lifecycle
     * binding.
     */
    private Subscription _contentUpdateSubscription;
    private Subscription _currentProgressSubscriber;
    private Subscription _uploadProgressSubscription;
    private Subscription _filesAddedSubscription;
    private Subscription _fileUploadCompleteSubscription;
    private Subscription _swapImageSubscriber;

    private CameraListingLoader _loader;
    /**
     * When false, navigation clicks do nothing and updateItems removes the navigation icon.
     */
    private boolean _hamburgerMenuVisible = true;

    @NonNull
    private CompositeSubscription _progressSubscriptions = new CompositeSubscription();

    @NonNull
    private Set<FileObject> _pendingDeletes = new HashSet<>();

    /**
     * Created in onAttach, which runs before onCreate, so it exists when the loader is built.
     */
    private LocalFileInformation _localInfo;

    /**
     * Pairs the listing with a map from each file's opaque cache id to the file, so selections can
     * be matched by id after the list changes.
     */
    private static class CameraUploadsSummary {
        public final List<FileObject> files;
        public final Map<String, FileObject> fileMap;

        private CameraUploadsSummary(List<FileObject> files, Map<String, FileObject> fileMap) {
            this.files = files;
            this.fileMap = fileMap;
        }
    }
    private List<FileObject> _remoteFiles;

    /**
     * Null until the first load finishes; onFilterButtonClicked returns early while it is null.
     */
    private CameraDirectoryListingResponse _directoryResponse = null;

    @NonNull
    private ScopedBus _scopedBus = new ScopedBus();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _localInfo = new LocalFileInformation(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _settings = new Settings(getContext());
        // The fragment is passed as the loader's callback, so results arrive in onLoadFinished and
        // isListening controls delivery.
        _loader = new CameraListingLoader(this, _localInfo, _scopedBus);

        _availableColumnCounts = getResources().obtainTypedArray(R.array.column_counts);

        // Restores the filter saved in onSaveInstanceState; without it the default config from the
        // field initializer stays.
        if (savedInstanceState != null && savedInstanceState.containsKey("upload_filter")) {
            _currentFilterConfig = savedInstanceState.getParcelable("upload_filter");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.uploads_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come before setupRecyclerView and setupToolbar, which use the injected views.
        ButterKnife.inject(this, view);

        if (savedInstanceState != null) {
            // The saved position is applied in updateContent after the first listing arrives, then
            // reset to 0; because index 0 means nothing to restore, an offset saved at index 0 is
            // dropped.
            _lastScrollPositionIndex = savedInstanceState.getInt("grid_scroll_index", 0);
            _lastScrollOffset = savedInstanceState.getInt("grid_scroll_offset", 0);
        }

        setupRecyclerView();
        setupToolbar();

        // Progress UI starts hidden; the offline manager and upload streams show it later.
        setProgressUiVisible(false, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        int firstItem = _layoutManager.findFirstVisibleItemPosition();
        // The view can be null if that position is not laid out, in which case the saved top
        // offset stays 0.
        View firstItemView = _layoutManager.findViewByPosition(firstItem);
        int topOffset = 0;

        if (firstItemView != null) {
            topOffset = firstItemView.getTop();
        }

        outState.putParcelable("upload_filter", _currentFilterConfig);
        outState.putInt("grid_scroll_index", firstItem);
        outState.putInt("grid_scroll_offset", topOffset);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Bus events are taken only between onResume and onPause, which is also what isListening
        // reports.
        SyncApplication.bus.unregister(this);
        _scopedBus.paused();
        // Hides the progress bar as well as cancelling every progress-related subscription.
        unsubscribeFromProgressUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        SyncApplication.bus.register(this);
        _scopedBus.resumed();
        // The offline callbacks start or stop the upload streams depending on the state found.
        _offlineManager.applyAndCheck();
        reload();
    }

    @Override
    public void onDestroy() {
        // Unregistered in onDestroy, so offline callbacks may still arrive while paused.
        _offlineManager.unregister();
        super.onDestroy();
    }

    @NonNull
    private FileSelector fileSelector = new UploadsFileSelector();

    @NonNull
    @Override
    public FileSelector getFileSelector() {
        return fileSelector;
    }

    @NonNull
    @Override
    public CacheFQID getCacheId() {
        // Combines the camera response cache's namespace with the same "/v1/camera" path that
        // showItem uses as the link of the listing's folder.
        return new CacheFQID(
                SyncApplication.getContext().cameraResponseCache.getNamespace(),
                "/v1/camera");
    }

    @Override
    public boolean showsFileNames() {
        return false;
    }

    @Override
    public void setHamburgerMenuVisible(boolean visible) {
        _hamburgerMenuVisible = visible;
        // Reapplies the icons so the navigation icon appears or disappears at once.
        updateItems();
    }

    @Override
    public void onOffsetChanged(AppBarLayout layout, int offset) {

        // AppBarLayout reports 0 when fully expanded and more negative values as it collapses.
        updateTitleOnAppBarChanged(layout, _toolbar, offset);

        // switch the color of our items based on the amount we're offset
        // the difference in heights between the fully expanded and fully collapsed states
        int appbarHeight = _appBar.getHeight(); // fully expanded height
        int toolbarHeight = _toolbar.getHeight(); // fully collapsed height
        // Held as a double so the ratio below is not integer division.
        double offsetHeight = appbarHeight - toolbarHeight;

        if (offsetHeight == 0) {
            // nothing to collapse; also avoids dividing by 0
            setDarkItems();
        } else if (Math.abs(offset) / offsetHeight < .5) {
            setLightItems();
        } else {
            setDarkItems();
        }
    }

    @Override
    public void onLoadFinished(@Nullable DirectoryListingResponse data) {
        if (data == null) {
            // A null result is only logged; the current content stays as it is.
            Log.wtf(TAG, "UploadFragment got null response - should be impossible with local data loading");
        } else {
            ProvisioningClient.logGotInode();
            Log.d(TAG, "Camera loading finished. response size: " + data.getChildren().size());
            Log.d(TAG, "onLoadFinished");
            // The cast relies on this fragment's loader returning camera listings.
            updateContent((CameraDirectoryListingResponse) data);
        }
    }

    @Override
    public boolean isListening() {
        // Results are wanted only while the fragment is both added and resumed.
        return isAdded() && isResumed();
    }

    @Nullable
    @Override
    public CachedLoader getLoader() {
        return _loader;
    }

    @Override
    protected CoordinatorLayout getRootLayout() {
        return _rootLayout;
    }

    @Override
    protected AppBarLayout getAppBar() {
        return _appBar;
    }

    @Override
    public void showItem(FileObject fileObject, int positionInGrid) {
        // The opened file is given a folder object built here, with the camera listing path and
        // the file's own volume id.
        final FileObject cwd = new FileObject();
        cwd.setLink("/v1/camera");
        cwd.setVolumeId(fileObject.getVolumeId());

        // pass the current filter along with the opened file
        MainActivity.FileOpenedEvent event =
                new MainActivity.FileOpenedEvent(fileObject, cwd, "/v1/camera", 1,
                        positionInGrid, "Uploads", _currentFilterConfig);

        SyncApplication.bus.post(event);
    }

    @Subscribe
    public void onFilterApplied(FilterAppliedEvent event) {
        _currentFilterConfig = event._filterConfig;
        reload();
    }

    @Subscribe
    public void onFilterButtonClicked(MainActivity.FilterButtonClickedEvent event) {
        if (_directoryResponse == null) {
            return;
        }
        // The "filter" tag check keeps a second filter dialog from opening while one is showing.
        if (getFragmentManager().findFragmentByTag("filter") == null) {
            // Sorts the camera names synchronously on the calling thread and writes them into the
            // current filter before the dialog is built from it.
            final List<String> cameras = Observable.from(_directoryResponse.getCameras()).toSortedList().toBlocking().first();
            _currentFilterConfig.setCameras(cameras);
            UploadFilterFragment.newInstance(_currentFilterConfig).show(getFragmentManager(), "filter");
        }
    }

    @Subscribe
    public void onWillDeleteFiles(DeleteEvent ignored) {
        // Despite its name the event is used: its files are recorded and selection mode ends.
        _pendingDeletes.addAll(ignored.files.getFiles());
        fileSelector.stopSelecting();
    }

    @Subscribe
    public void onDeletionSuccess(ForegroundFileOperationWorker.DeletionCompletedEvent event) {
        // Each pending file becomes an ignored file of the filter before the reload, then the set
        // is emptied.
        for (FileObject deletedObject : _pendingDeletes) {
            _currentFilterConfig.addIgnoredFile(deletedObject);
        }
        _pendingDeletes.clear();
        reload();
    }

    @Subscribe
    public void onDeletionFailure(ForegroundFileOperationWorker.DeletionFailedEvent event) {
        // On failure the pending files are dropped and no reload happens.
        _pendingDeletes.clear();
    }

    /**
     * Hook up filters to the fragment by sending a filter event.
     */
    public static void applyFilter(CameraDirectoryListingResponse.CameraDirectoryListingFilterConfig config) {
        // Static so any caller can apply a filter; only instances registered on the bus, which
        // means resumed ones, receive it.
        SyncApplication.bus.post(new FilterAppliedEvent(config));
    }

    private void reload() {
        // Does nothing before onCreate has built the loader or when the fragment is not added.
        if (isAdded() && getLoaderManager() != null && _loader != null) {
            _loader.load(_currentFilterConfig, true, false);
        }
    }

    private void setupRecyclerView() {
        // The adapter shares the fragment's file selector and reports item taps to showItem.
        _adapter = new GalleryAdapter(fileSelector, this);
        _recyclerView.setAdapter(_adapter);

        int spacing = getResources().getDimensionPixelSize(R.dimen.upload_grid_spacing);

        // The layout manager, the adapter and the header font sizes all take the same preferred
        // column count, and the toolbar click handler keeps them in step.
        _layoutManager = new SpacedGridLayoutManger(getActivity(), _settings.getPreferredColumnCount(), spacing);
        _adapter.setSpanCount(_settings.getPreferredColumnCount());
        updateHeaderFontSizes(_settings.getPreferredColumnCount());

        _recyclerView.setLayoutManager(_layoutManager);
    }

    private void setupToolbar() {
        setTitleText(getString(R.string.camera_uploads), _toolbar);
        _toolbar.setNavigationIcon(R.drawable.icon_menu);
        // Posts the drawer-open event only while the hamburger menu is visible.
        _toolbar.setNavigationOnClickListener(view ->  {
            if (_hamburgerMenuVisible) {
                SyncApplication.bus.post(new MainActivity.DrawerOpenEvent());
            }
        });

        _toolbar.setOnMenuItemClickListener(menuItem -> {
            // Any menu item click moves to the next column count and wraps; with three counts,
            // index 2 becomes 3 and then 3 % 3 = 0.
            int currentColumnCountIndex = _settings.getPreferredColumnCountIndex();
            currentColumnCountIndex++;
            currentColumnCountIndex %= _availableColumnCounts.length();
            _settings.setPreferredColumnCountIndex(currentColumnCountIndex);
            updateHeaderFontSizes(_settings.getPreferredColumnCount());

            // Requested before the span change so the next layout animates the move to the new
            // column count.
            _layoutManager.requestSimpleAnimationsInNextLayout();
            _layoutManager.setSpanCount(_settings.getPreferredColumnCount());
            _adapter.setSpanCount(_settings.getPreferredColumnCount());

            return true;
        });

        _toolbar.inflateMenu(R.menu.files_grid_view_menu);
        // Runs after inflateMenu because updateItems reads menu item 0.
        setDarkItems();

        // A 1 by 1 bitmap filled with one color, used in the progress view when a file's local
        // image cannot be loaded.
        _defaultUploadingImageDrawable = Bitmap.createBitmap(new int[]{getResources().getColor(
                R.color.branetra_orange)}, 1, 1, Bitmap.Config.ARGB_8888);  // default to a solid color

        // The expanded title is transparent; the visible title is handled through setTitleText and
        // updateTitleOnAppBarChanged.
        _collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        _appBar.addOnOffsetChangedListener(this);
    }

    // Respond to scaling by changing the font sizes of the headers.
    private void updateHeaderFontSizes(int columnCount) {
        TypedArray monthSizes = getResources().obtainTypedArray(R.array.date_header_fonts_month);
        TypedArray yearSizes = getResources().obtainTypedArray(R.array.date_header_fonts_year);

        // The arrays are indexed by column count minus one, so 1 column reads index 0 and 4
        // columns read index 3; 0 px is the fallback when the entry has no value.
        int monthSize = monthSizes.getDimensionPixelSize(columnCount - 1, 0);
        int yearSize = yearSizes.getDimensionPixelSize(columnCount - 1, 0);

        _adapter.updateHeaderTextSizes(monthSize, yearSize);

        // Both arrays are obtained on each call, so they are recycled here once read.
        monthSizes.recycle();
        yearSizes.recycle();
    }

    private void onOngoingProgressStarted() {
        // Each session starts at 0 in indeterminate mode until a file reports positive progress.
        _uploadProgressBar.setProgress(0);
        _uploadProgressBar.setVisibility(View.VISIBLE);
        _uploadProgressBar.setIndeterminate(true);

        setProgressBarStyle(_uploadProgressBar, 0, true);
        setProgressUiVisible(true, true);
    }

    private void onOngoingProgressEnded() {
        // INVISIBLE keeps the bar's space in the layout.
        _uploadProgressBar.setVisibility(View.INVISIBLE);
        _uploadProgressBar.setProgress(0);

        setProgressUiVisible(false, true);
    }

    private void setLightItems() {
        int lightNav = R.drawable.icon_menu_w;
        int lightGrid = R.drawable.icon_thumb_m_w;

        // Both icons are always set together, so this only skips the refresh when the light pair
        // is already shown; repeated offset changes do not redraw the menu.
        if (gridIconRes != lightGrid && navigationIconRes != lightNav) {
            gridIconRes = lightGrid;
            navigationIconRes = lightNav;
            updateItems();
        }
    }

    private void setDarkItems() {
        int darkNav = R.drawable.icon_menu;
        int darkGrid = R.drawable.icon_thumb_m;

        if (gridIconRes != darkGrid && navigationIconRes != darkNav) {
            gridIconRes = darkGrid;
            navigationIconRes = darkNav;
            updateItems();
        }
    }

    /**
     * Cancels the streams without touching the UI, used when going offline and before
     * resubscribing.
     */
    private void unsubscribeFromProgressUpdatesSilent() {
        _progressSubscriptions.unsubscribe();
    }

    private void unsubscribeFromProgressUpdates() {
        onOngoingProgressEnded();
        _progressSubscriptions.unsubscribe();
    }

    private void subscribeToProgressUpdates() {
        // Old streams are cleared first, then a new composite is created so the new subscriptions
        // are not cancelled at once; the service is asked to refresh and start uploads before
        // listening.
        unsubscribeFromProgressUpdatesSilent();

        _progressSubscriptions = new CompositeSubscription();
        sendGetUploadFiles(); // refresh the upload list when we think the data may be stale
        sendStartUploads();
        connectToUploadObserver();
        connectToFilesAddedObservable();
        connectToFileUploadCompleteObservable();
    }

    private void updateItems() {
        if (_toolbar != null) {
            // Item 0 of the inflated menu is the grid toggle; this depends on the menu having been
            // inflated.
            MenuItem gridToggle = _toolbar.getMenu().getItem(0);
            gridToggle.setIcon(gridIconRes);

            if (_hamburgerMenuVisible) {
                _toolbar.setNavigationIcon(navigationIconRes);
            } else {
                // A null icon removes the navigation button.
                _toolbar.setNavigationIcon(null);
            }
        }
    }

    // should only be called on the main thread
    private void updateContent(@NonNull CameraDirectoryListingResponse cameraResponse) {
        // Stored even when the children list is null, so the filter button works as soon as any
        // response arrives.
        _directoryResponse = cameraResponse;
        final List<FileObject> files = cameraResponse.getChildren();
        if (files != null) {
            // A mapping still running for an older listing is cancelled so it cannot overwrite a
            // newer one.
            if (_contentUpdateSubscription != null && !_contentUpdateSubscription.isUnsubscribed()) {
                _contentUpdateSubscription.unsubscribe();
            }
            // In RxJava 1 the subscribeOn nearest the source decides the thread, so the map is
            // built on an io thread; the lifecycle binding stops it with the fragment, and the
            // result is handled on the main thread.
            _contentUpdateSubscription = createUploadMap(files)
                    .subscribeOn(Schedulers.io())
                    .compose(RxLifecycleAndroid.bindFragment(lifecycle()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<CameraUploadsSummary>() {
                @Override
                public void call(CameraUploadsSummary cameraUploadsSummary) {
                    _remoteFiles = cameraUploadsSummary.files;
                    if (fileSelector.isInSelectMode()) {
                        // Selections are updated from the new id map so they follow files across
                        // the listing change.
                        fileSelector.updateSelections(cameraUploadsSummary.fileMap);
                    }
                    _adapter.set(files);

                    // Reports whether the unfiltered listing has any files, even if the filter
                    // hides all of them.
                    MainActivity.cameraListingsLoaded(_directoryResponse != null && _directoryResponse.getUnfilteredChildren().size() > 0);

                    if (_lastScrollPositionIndex != 0) {
                        _layoutManager.scrollToPositionWithOffset(_lastScrollPositionIndex, _lastScrollOffset);
                        // Cleared so later reloads do not jump back to the restored position.
                        _lastScrollPositionIndex = 0;
                        _lastScrollOffset = 0;
                    }
                }
            });
        }
    }

    /**
     * Creates a remote file map so that it can be used to maintain selection state
     * as the file list changes.
     *
     * @param files remote files
     *
     * @return upload map
     */
    private Observable<CameraUploadsSummary> createUploadMap(final List<FileObject> files) {
        return Observable.create(new Observable.OnSubscribe<CameraUploadsSummary>() {
            @Override
            public void call(Subscriber<? super CameraUploadsSummary> subscriber) {

                // Runs once per subscription; files sharing a cache id leave only the last one in
                // the map.
                Map<String, FileObject> fileMap = new HashMap<>();

                for (int i = 0; i < files.size(); i++) {
                    FileObject remoteFile = files.get(i);
                    fileMap.put(remoteFile.getOpaqueCacheId(), remoteFile);
                }

                subscriber.onNext(new CameraUploadsSummary(files, fileMap));
                subscriber.onCompleted();
            }
        });
    }

    protected void sendGetUploadFiles() {
        // Starts the upload service explicitly with this action; there is no null check on
        // getActivity, so it needs an attached activity.
        Intent i = new Intent("com.soldetra.syncapp.GET_UPLOAD_FILES", null, getActivity(), UploadService.class);
        getActivity().startService(i);
    }

    protected void sendStartUploads() {
        Intent i = new Intent("com.soldetra.syncapp.START_UPLOADS", null, getActivity(), UploadService.class);
        getActivity().startService(i);
    }

    private void connectToUploadObserver() {
        // Only subscribes while resumed; otherwise this stream is skipped until the next online
        // notice.
        if (isResumed()) {
            setProgressUiVisible(false, true);
            // Each item of this stream is a separate upload session with its own stream of
            // progress updates.
            _uploadProgressSubscription = SyncApplication.getContext().getUploadProgressObserver()
                    .progressUpdateObservable()
                    .compose(RxLifecycleAndroid.<Observable<UploadProgressObserver.UploadProgressUpdate>>bindFragment(lifecycle()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Observable<UploadProgressObserver.UploadProgressUpdate>>() {
                @Override
                public void onCompleted() {
                    // Ending or failing the session stream hides the progress bar.
                    onOngoingProgressEnded();
                    Log.d(TAG, "upload observable completed");
                }

                @Override
                public void onError(Throwable e) {
                    onOngoingProgressEnded();
                    Log.d(TAG, "upload observable errored out");
                }

                @Override
                public void onNext(Observable<UploadProgressObserver.UploadProgressUpdate> uploadProgressUpdateObservable) {
                    Log.d(TAG, "got new upload session");
                    // Each new session replaces the one being watched.
                    observeUploadProgress(uploadProgressUpdateObservable);
                }
            });
            _progressSubscriptions.add(_uploadProgressSubscription);
        }
    }

    private void connectToFilesAddedObservable() {
        // Also limited to the resumed state; each count of added files triggers a reload.
        if (isResumed()) {
            _filesAddedSubscription = SyncApplication.getContext().getUploadProgressObserver()
                    .filesAddedObservable()
                    .compose(RxLifecycleAndroid.<Integer>bindFragment(lifecycle()))
                    .subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer integer) {
                    // Reload when new files have been added
                    reload();
                }
            });
            _progressSubscriptions.add(_filesAddedSubscription);
        }
    }

    private void connectToFileUploadCompleteObservable() {
        // Unlike the two other connect methods this one does not check isResumed; every completion
        // triggers a reload.
        _fileUploadCompleteSubscription = SyncApplication.getContext().getUploadProgressObserver()
                .fileUploadCompleteObservable()
                .compose(RxLifecycleAndroid.<Boolean>bindFragment(lifecycle()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean updated) {
                // Reload whenever an upload completes.
                reload();
            }
        });
        _progressSubscriptions.add(_fileUploadCompleteSubscription);
    }

    private void observeUploadProgress(Observable<UploadProgressObserver.UploadProgressUpdate> progressObservable) {
        // The bar is shown before subscribing, so it appears even if the session emits nothing.
        onOngoingProgressStarted();

        // Only one session's progress is observed at a time.
        if (_currentProgressSubscriber != null && !_currentProgressSubscriber.isUnsubscribed()) {
            _currentProgressSubscriber.unsubscribe();
        }
        _currentProgressSubscriber = progressObservable
                .compose(RxLifecycleAndroid.<UploadProgressObserver.UploadProgressUpdate>bindFragment(lifecycle()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UploadProgressObserver.UploadProgressUpdate>() {
            @Override
            public void onCompleted() {
                onOngoingProgressEnded();
                Log.d(TAG, "completed");
            }

            @Override
            public void onError(Throwable e) {
                onOngoingProgressEnded();
                Log.d(TAG, "error: " + e.getMessage());
            }

            @Override
            public void onNext(UploadProgressObserver.UploadProgressUpdate uploadProgressUpdate) {
                // Loads a new image only when the uploading file id changes.
                swapUploadingImageDrawable(uploadProgressUpdate.uploadingFileId);
                _uploadProgressView.setFilesRemaining(uploadProgressUpdate.filesRemaining);
                final int currentFileProgress = uploadProgressUpdate.currentFileProgress;
                // A value of 0 keeps the bar at zero in the indeterminate style; any other value
                // switches to determinate mode.
                if (currentFileProgress == 0) {
                    // No progress on the current file yet, keep the bar at 0.
                    _uploadProgressBar.setProgress(0);

                    // indeterminate style until the first positive progress arrives
                    setProgressBarStyle(_uploadProgressBar, 2, true);
                } else {
                    // If we've had at least a positive change, go ahead to determinate mode
                    setProgressBarStyle(_uploadProgressBar, 0, false);
                    // Animates the bar's progress property from its current value to the new one
                    // over 200 ms.
                    ObjectAnimator.ofInt(_uploadProgressBar, "progress", currentFileProgress).setDuration(200).start();
                }
            }
        });
        _progressSubscriptions.add(_currentProgressSubscriber);
    }

    private void swapUploadingImageDrawable(final long fileId) {
        // Updates for the same file leave the image alone, so each file is decoded once.
        if (_currentUploadFileId != fileId) {
            _currentUploadFileId = fileId;

            if (_swapImageSubscriber != null && !_swapImageSubscriber.isUnsubscribed()) {
                _swapImageSubscriber.unsubscribe();
            }
            _swapImageSubscriber = Observable.create(new Observable.OnSubscribe<Bitmap>() {
                @Override
                public void call(Subscriber<? super Bitmap> subscriber) {
                    // Decoded on an io thread at 512 by 512; a null result falls back to the solid
                    // color bitmap.
                    Bitmap drawable = _localInfo.getFullLocalImageBitmap(fileId, 512, 512);
                    if (drawable == null) {
                        drawable = _defaultUploadingImageDrawable;
                    }

                    subscriber.onNext(drawable);
                    subscriber.onCompleted();
                }
            })
            .compose(RxLifecycleAndroid.<Bitmap>bindFragment(lifecycle()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Bitmap>() {
                @Override
                public void call(Bitmap nextImageDrawable) {
                    // Delivered on the main thread, where the view may be changed.
                    _uploadProgressView.setImage(nextImageDrawable);
                }
            });
        }
    }

    /**
     * Links the fragment's progress UI and upload streams to the offline state.
     */
    private class InternalOfflineManager extends OfflineManager {
        @Override
        protected void onOfflineModeKnown(boolean offlineMode) {
            if (_adapter != null) {
                // Rebinds all items so each one reflects the new offline state.
                _adapter.notifyDataSetChanged(); // rebind to update the view state
            }
            _uploadProgressView.setShowOfflineInfo(offlineMode);
            // Offline shows the bar in style 1 and drops the upload streams without hiding it;
            // online hides the bar and resubscribes, which also asks the service to refresh and
            // start uploads.
            if (offlineMode) {
                _uploadProgressBar.setVisibility(View.VISIBLE);
                setProgressBarStyle(_uploadProgressBar, 1, true);
                unsubscribeFromProgressUpdatesSilent();
            } else {
                _uploadProgressBar.setVisibility(View.INVISIBLE);
                subscribeToProgressUpdates();
            }
        }

        @Override
        protected void onOfflineModeKnownAndNotChanged(boolean offlineMode) {
            // Passes false as the second argument when the state is known but unchanged, and true
            // below when it has changed.
            setProgressUiVisible(offlineMode, false);
        }

        @Override
        protected void onOfflineModeChanged(boolean offlineMode) {
            setProgressUiVisible(offlineMode, true);
        }
    }
    @NonNull
    private OfflineManager _offlineManager = new InternalOfflineManager();

    /**
     * Saved grid position and top offset waiting to be applied; 0 means nothing to restore.
     */
    private int _lastScrollPositionIndex;
    private int _lastScrollOffset;

    /**
     * the filter currently applied to the camera listing
     */
    @NonNull
    private CameraDirectoryListingResponse.CameraDirectoryListingFilterConfig _currentFilterConfig =
            CameraDirectoryListingResponse.CameraDirectoryListingFilterConfig.defaultConfig();

    /**
     * Ties the shared selector to this fragment: its context is the activity, which is null while
     * detached, and change notices go to the adapter; renaming is not offered and sharing several
     * files is.
     */
    public class UploadsFileSelector extends FileSelector {
        public UploadsFileSelector() {
            super("Uploads");
        }

        @Override
        public Context getContext() {
            // Returns null when the fragment is not attached.
            return getActivity();
        }

        @Override
        public void notifyDataSetChanged() {
            // Assumes the adapter has been built in setupRecyclerView.
            _adapter.notifyDataSetChanged();
        }

        @Override
        public boolean allowsRename() {
            return false;
        }

        @Override
        public boolean allowMultiShare() {
            return true;
        }
    }
}
