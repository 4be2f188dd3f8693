/*
 * Shows the device's folders one at a time, kept as a stack of FileObjects with the home folder at
 * the bottom. showCurrentDir takes the cached DirectoryListingLoader for the top folder's url, or
 * makes one, then clears the rows and calls reload; the answer comes back through onLoadFinished,
 * which sorts the children by _sortType into the adapter. browseToPath pushes a folder, while
 * onBackPressed and the breadcrumbs pop one, and the stack, upload target and sort order survive
 * recreation through the saved state. The bus, the upload-complete receiver and the offline
 * manager live from onResume to onPause, and reload only loads while resumed, so onResume's reload
 * covers folders chosen earlier.
 */
package com.soldetra.syncapp.ui.filebrowser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.backend.filemonitor.OfflineManager;
import com.soldetra.syncapp.data.DirectoryListingResponse;
import com.soldetra.syncapp.data.IncomingShareManager;
import com.soldetra.syncapp.data.event.CreateFolderEvent;
import com.soldetra.syncapp.data.event.DeleteEvent;
import com.soldetra.syncapp.data.event.MoveEvent;
import com.soldetra.syncapp.data.model.FileCollection;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.loader.CachedLoader;
import com.soldetra.syncapp.loader.DirectoryListingLoader;
import com.soldetra.syncapp.loader.LoadFinishedCallback;
import com.soldetra.syncapp.service.SingleFileUploadService;
import com.soldetra.syncapp.service.UploadProgressObserver;
import com.soldetra.syncapp.task.ItemMetadataLoader;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.ui.shared.FileSelectorFragment;
import com.soldetra.syncapp.ui.shared.SMContentFragment;
import com.soldetra.syncapp.ui.shared.adapter.SelectionManager;
import com.soldetra.syncapp.ui.shared.dialog.TextInputDialog;
import com.soldetra.syncapp.ui.widget.DirectoryBreadcrumbView;
import com.soldetra.syncapp.util.FileSelector;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.ScopedBus;
import com.squareup.otto.Subscribe;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func2;

/**
 * Files screen. Shows one folder of the device at a time, from the home folder down, with
 * breadcrumbs and back to go up. It also hosts select and move mode for its files and, while the
 * activity handles a share, the choice of the folder that receives the shared file.
 */
public class MyFilesFragment extends SMContentFragment implements FileSelectorFragment,
        MyFilesFragmentRecyclerViewAdapter.DirectoryNavigator, LoadFinishedCallback<DirectoryListingResponse> {
    private static final String TAG = Log.getLogTag(MyFilesFragment.class);
    /**
     * The adapter, the file selector and the file-open event all get this name, so they refer to
     * the same selection.
     */
    private static final String SELECTION_NAME = "MyFiles";
    /**
     * Matched in onActivityResult to tell the upload picker's result apart from any other result.
     */
    private static final int PICK_FILE_REQUEST = 1;

    @InjectView(R.id.refresh_layout)
    SwipeRefreshLayout _refreshLayout;

    @InjectView(R.id.files_progress_bar)
    SmoothProgressBar _smoothProgress;

    @InjectView(R.id.uploaded_listview)
    RecyclerView _recyclerView;

    /**
     * The empty-folder view: hidden while a folder loads, and shown by showChildren when the
     * folder has no children.
     */
    @InjectView(R.id.empty)
    View _goneView;

    @InjectView(R.id.cancel_move_button)
    ImageButton _cancelMoveButton;

    @InjectView(R.id.move_here_button)
    Button _moveHereButton;

    @InjectView(R.id.cancel_upload_button)
    ImageButton _cancelUploadButton;

    @InjectView(R.id.upload_here_button)
    Button _uploadHereButton;

    @InjectView(R.id.myfiles_main_content)
    CoordinatorLayout _rootLayout;

    @InjectView(R.id.appbar)
    AppBarLayout _appBar;

    @InjectView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout _collapsingToolbar;

    @InjectView(R.id.file_view_toolbar)
    Toolbar _toolbar;

    @InjectView(R.id.breadcrumb_container)
    DirectoryBreadcrumbView _breadcrumbView;

    /**
     * The folders from the home folder (index 0) down to the one shown. The home folder is listed
     * by the url "/" and learns its content id from its first listing.
     */
    private ArrayList<FileObject> _backstack;

    /**
     * One loader per folder url, reused when the folder is shown again.
     */
    @NonNull
    private Map<String, DirectoryListingLoader> _loaders = new HashMap<>();
    /**
     * The loader of the folder shown, taken from _loaders by showCurrentDir. It is null until
     * onViewCreated shows the first folder, which is why reload checks it.
     */
    private DirectoryListingLoader _loader;

    private MyFilesFragmentRecyclerViewAdapter _adapter;
    /**
     * Created in onCreate. Its pending work is cancelled on every folder change and in onDestroy.
     */
    private ItemMetadataLoader _metadataLoader;
    private MenuItem _addItem;
    /**
     * Kept so setHamburgerMenuVisible can be called before the toolbar exists; setupToolbar later
     * applies it through updateItems.
     */
    private boolean _hamburgerMenuVisible = true;
    /**
     * The move mode the rows were last drawn for, so updateModeViews redraws them only when the
     * mode actually flips.
     */
    private boolean _showingMoveMode;

    /**
     * 0 name ascending, 1 name descending, 2 folders first then name ascending, as the media pager
     * reads it.
     */
    private int _sortType = 2;

    /**
     * The folder that receives the file picked for upload.
     */
    private FileObject _uploadTarget;

    /**
     * A new one is made in each onResume and unregistered in onPause; it is null before the first
     * resume.
     */
    @Nullable
    private OfflineManager _offlineManager;

    /**
     * Handed to every loader, and told of resume and pause together with the global bus
     * registration.
     */
    @NonNull
    private ScopedBus _scopedBus = new ScopedBus();

    /**
     * As an inner class, its getContext and notifyDataSetChanged reach this fragment's activity
     * and adapter.
     */
    @NonNull
    private FileSelector _fileSelector = new MyFilesFileSelector();

    /**
     * Reloads the folder shown when a single file upload into it has finished.
     */
    private final BroadcastReceiver _uploadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the folder under "destInode", the key startUpload also gives the upload
            // service. Only a match with the folder shown, by FileObject.equals, triggers a
            // reload, so uploads into other folders are ignored here.
            if (currentDir().equals(intent.getParcelableExtra("destInode"))) {
                reload();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the activity, so it is made here rather than when the field is initialised.
        _metadataLoader = new ItemMetadataLoader(getActivity());

        // Restores what onSaveInstanceState stored, so a rotation keeps the folder, the pending
        // upload target and the sort order.
        if (savedInstanceState != null) {
            _backstack = savedInstanceState.getParcelableArrayList("backstack");
            _uploadTarget = savedInstanceState.getParcelable("upload_target");
            _sortType = savedInstanceState.getInt("sort_type", 2);
        }
        // The stack is never left empty. A fresh start, or a saved empty list, begins at the home
        // folder, and currentDir and currentUrl rely on there being at least one entry.
        if (_backstack == null || _backstack.isEmpty()) {
            FileObject home = new FileObject();
            home.setLink("/");
            _backstack = new ArrayList<>();
            _backstack.add(home);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myfiles, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds the @InjectView fields and @OnClick methods; nothing below may touch the views
        // before this call.
        ButterKnife.inject(this, view);

        // The adapter starts empty and pointed at the current folder; its rows arrive later
        // through onLoadFinished.
        _adapter = new MyFilesFragmentRecyclerViewAdapter(getActivity(), new ArrayList<FileObject>(), _fileSelector,
                _metadataLoader, currentDir(), SELECTION_NAME, this);
        // A long press starts selecting with the pressed file, unless a mode is already active.
        _adapter.setLongClickListener(position -> {
            // An incoming share blocks a long press too, though it is not a selector mode.
            if (!_fileSelector.isInSelectMode() && !_fileSelector.isInMoveMode() && !isHandlingShare()) {
                _fileSelector.startSelecting();
                // The pressed row is marked right after select mode begins, so the first long
                // press already selects one item.
                _fileSelector.setSelected(_adapter.getItem(position));
            }
        });
        _recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        _recyclerView.setAdapter(_adapter);

        // Pull-to-refresh reloads the folder shown; onLoadFinished stops the spinner even when the
        // answer is null.
        _refreshLayout.setOnRefreshListener(this::reload);
        // Each breadcrumb tap goes up one level, exactly like back.
        _breadcrumbView.setListener(this::onBackPressed);

        setupToolbar();
        setProgressBarStyle(_smoothProgress, 0, true);

        // Progress UI starts hidden. The offline manager shows it while offline.
        setProgressUiVisible(false, false);
        // Order matters: updateModeViews needs the adapter made above, and showCurrentDir needs
        // the adapter and views. Its reload does nothing yet because the fragment is not resumed.
        updateModeViews();
        showCurrentDir();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match the ones read back in onCreate.
        outState.putParcelableArrayList("backstack", _backstack);
        outState.putParcelable("upload_target", _uploadTarget);
        outState.putInt("sort_type", _sortType);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts delivery to the @Subscribe methods below; nothing arrives while paused.
        SyncApplication.bus.register(this);
        _scopedBus.resumed();
        // Balanced with unregisterReceiver in onPause, which throws IllegalArgumentException for a
        // receiver that is not registered.
        getActivity().registerReceiver(_uploadCompleteReceiver,
                new IntentFilter(UploadProgressObserver.SINGLE_FILE_UPLOAD_COMPLETE_BROADCAST_ACTION));

        // A new manager each resume replaces the one unregistered in the last pause.
        _offlineManager = new InternalOfflineManager();
        _offlineManager.applyAndCheck();
        updateModeViews();
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        SyncApplication.bus.unregister(this);
        _scopedBus.paused();
        getActivity().unregisterReceiver(_uploadCompleteReceiver);

        // Null only if the fragment pauses without ever having resumed.
        if (_offlineManager != null) {
            _offlineManager.unregister();
        }
    }

    @Override
    public void onDestroy() {
        // Every loader made for any folder is abandoned, not only the current one.
        for (DirectoryListingLoader loader : _loaders.values()) {
            loader.abandon();
        }
        _metadataLoader.cancelAll();
        super.onDestroy();
    }

    /**
     * Goes up one folder. At the home folder, move mode is ended instead; otherwise false is
     * returned so the activity handles back.
     */
    public boolean onBackPressed() {
        if (_backstack.size() > 1) {
            _backstack.remove(_backstack.size() - 1);
            showCurrentDir();
            return true;
        }
        // In a subfolder back always goes up first, even in move mode; only at the home folder
        // does back end the move.
        if (_fileSelector.isInMoveMode()) {
            _fileSelector.endMove();
            return true;
        }
        return false;
    }

    /**
     * Opens a folder, or shows a file in the media pager with the folder's other files.
     */
    @Override
    public void browseToPath(int position) {
        FileObject item = _adapter.getItem(position);
        if (item.isDirectory()) {
            // The pushed folder becomes the top of the stack, so currentUrl now uses its link and
            // the breadcrumbs grow by one.
            _backstack.add(item);
            showCurrentDir();
        } else {
            // The event carries the folder, childBasePath and the current _sortType along with the
            // file.
            SyncApplication.bus.post(new MainActivity.FileOpenedEvent(item, currentDir(), childBasePath(), _sortType, 0,
                    SELECTION_NAME, null));
        }
    }

    /**
     * Checks the new folder's name against blank names and the names in the folder shown, then
     * asks for the folder to be made.
     */
    public void onAddFolderAccepted(FileObject parent, CacheFQID fqid, String name) {
        // A null name is treated like an empty one, and spaces around the name are dropped, so "
        // a " becomes "a" and an all-space name counts as blank.
        String folderName = name == null ? "" : name.trim();
        if (folderName.length() == 0) {
            Toast.makeText(getActivity(), R.string.myfiles_folder_name_blank, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only exact, case-sensitive matches against the rows loaded now count: "Photos" passes
        // when "photos" is listed.
        for (FileObject child : _adapter.getItems()) {
            if (folderName.equals(child.getName())) {
                Toast.makeText(getActivity(), R.string.myfiles_folder_name_exists, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Making the folder is left to a bus subscriber.
        SyncApplication.bus.post(new CreateFolderEvent(folderName, parent, fqid));
    }

    /**
     * The toolbar's navigation button opens the drawer in normal mode.
     */
    void onViewCreatedClick(View view) {
        // With the navigation icon hidden, a click does nothing.
        if (_hamburgerMenuVisible) {
            SyncApplication.bus.post(new MainActivity.DrawerOpenEvent());
        }
    }

    @OnClick(R.id.cancel_move_button)
    void onCancelMove() {
        _fileSelector.endMove();
    }

    /**
     * Moves the selected files into the folder shown.
     */
    @OnClick(R.id.move_here_button)
    void onMoveHere() {
        List<FileObject> files = _fileSelector.checkedObjects();
        // Nothing is posted when no file is checked, but move mode ends either way.
        if (files != null && !files.isEmpty()) {
            // Both the cache id and the destination come from the folder shown at the moment of
            // the tap.
            SyncApplication.bus.post(new MoveEvent(getCacheId(), new FileCollection(files), currentDir()));
        }
        _fileSelector.endMove();
    }

    @OnClick(R.id.cancel_upload_button)
    void onCancelUpload() {
        ((IncomingShareManager) getActivity()).finish();
    }

    /**
     * Uploads the shared file into the folder shown and closes the share.
     */
    @OnClick(R.id.upload_here_button)
    void onUploadHere() {
        // The upload bar only shows when updateModeViews finds an IncomingShareManager activity
        // handling a share, so the cast holds here.
        IncomingShareManager share = (IncomingShareManager) getActivity();
        Uri stream = share.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // The upload runs in SingleFileUploadService, so finishing the activity right away does
        // not stop it.
        startUpload(stream, currentDir());
        share.finish();
    }

    @Subscribe
    public void onUploadChosen(UploadChoiceDialog.UploadChosenEvent event) {
        // CREATE_FOLDER asks for a name with the event's parent folder and cache id; any other
        // choice picks a file to upload.
        if (event.choice == UploadChoiceDialog.UploadChoice.CREATE_FOLDER) {
            TextInputDialog dialog = TextInputDialog.builder(R.string.new_folder, R.string.ok, R.string.dialog_cancel)
                    .theme(R.style.RenameDialog)
                    .build();
            dialog.setOnTextInputAcceptedListener(
                    MyFilesFragmentOnTextInputAcceptedListener.lambdaFactory$(this, event.parentFolder, event.cacheId));
            dialog.show(getFragmentManager());
        } else {
            // Stored before the picker opens, and saved with the instance state, because the
            // result arrives later in onActivityResult, possibly after the fragment was recreated.
            _uploadTarget = event.parentFolder;
            // Any MIME type is allowed, and CATEGORY_OPENABLE limits the picker to content that
            // can be opened as a stream.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(pick, getString(R.string.upload_file)), PICK_FILE_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every condition must hold, so a cancelled pick, an empty result or a lost target starts
        // nothing.
        if (requestCode == PICK_FILE_REQUEST && resultCode == Activity.RESULT_OK && data != null
                && data.getData() != null && _uploadTarget != null) {
            startUpload(data.getData(), _uploadTarget);
        }
    }

    @Subscribe
    public void onSelectionChanged(SelectionManager.SelectionChangeEvent ignored) {
        // The mode bars and rows are recomputed on every selection change.
        updateModeViews();
    }

    /**
     * The sort button of the Files screen steps through the sort orders.
     */
    @Subscribe
    public void onFilterButtonClicked(MainActivity.FilterButtonClickedEvent event) {
        // Steps 2, 0, 1, 2 and so on, starting from the default of 2.
        _sortType = (_sortType + 1) % 3;
        // Re-sorts the rows already shown without reloading.
        showChildren(new ArrayList<>(_adapter.getItems()));
    }

    @Subscribe
    public void onWillDeleteFiles(DeleteEvent ignored) {
        // A delete ends selecting before the files go.
        _fileSelector.stopSelecting();
    }

    @Override
    public void onLoadFinished(@Nullable DirectoryListingResponse data) {
        // Stops the pull-to-refresh spinner for every answer, null included.
        _refreshLayout.setRefreshing(false);
        if (data == null) {
            // Nothing cached yet: the bar stays until the answer from the device arrives.
            Log.d(TAG, "no cached listing for " + currentUrl());
            return;
        }
        // INVISIBLE keeps the bar's space in the layout.
        _smoothProgress.setVisibility(View.INVISIBLE);

        // The home folder learns its content id here, so moves, uploads and new folders can name it.
        FileObject dir = currentDir();
        // Filled only once: a folder that already has a content id keeps it.
        if (dir.getRawContentId() == null && data.getDirectory() != null) {
            dir.setContentId(data.getDirectory().getRawContentId());
        }
        // A null child list counts as empty, which shows the empty view.
        showChildren(data.getChildren() != null ? data.getChildren() : new ArrayList<FileObject>());
    }

    @Override
    public boolean isListening() {
        // Loader results are only wanted while attached and resumed, the same resumed condition
        // that reload uses.
        return isAdded() && isResumed();
    }

    @Nullable
    @Override
    public CachedLoader getLoader() {
        // Null until onViewCreated has shown a folder.
        return _loader;
    }

    @NonNull
    @Override
    public FileSelector getFileSelector() {
        return _fileSelector;
    }

    @NonNull
    @Override
    public CacheFQID getCacheId() {
        // Keyed by the directory cache's namespace and the folder's url, so the home folder is
        // always "/" here, like its loader.
        return new CacheFQID(SyncApplication.getContext().directoryResponseCache.getNamespace(), currentUrl());
    }

    @Override
    public void setHamburgerMenuVisible(boolean visible) {
        // Until the view exists, updateItems does nothing because _toolbar is null.
        _hamburgerMenuVisible = visible;
        updateItems();
    }

    @Override
    public boolean showsFileNames() {
        return true;
    }

    @Override
    protected CoordinatorLayout getRootLayout() {
        return _rootLayout;
    }

    @Override
    protected AppBarLayout getAppBar() {
        return _appBar;
    }

    private void setupToolbar() {
        setTitleText(getString(R.string.files), _toolbar);
        _toolbar.setNavigationOnClickListener(MyFilesFragmentOnClickListener.lambdaFactory$(this));

        // The add button offers a new folder or an upload into the folder shown.
        _addItem = _toolbar.getMenu().add(R.string.upload_file).setIcon(R.drawable.icon_upload);
        _addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Any menu item click opens the choice dialog for the folder shown, without checking which
        // item was tapped.
        _toolbar.setOnMenuItemClickListener(menuItem -> {
            UploadChoiceDialog.newInstance(currentDir(), getCacheId()).show(getFragmentManager(), "upload_choice");
            return true;
        });
        // Applies a visibility set by setHamburgerMenuVisible before the toolbar existed.
        updateItems();

        // A transparent expanded title hides the title while the app bar is expanded.
        _collapsingToolbar.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        _appBar.addOnOffsetChangedListener((appBar, offset) -> updateTitleOnAppBarChanged(appBar, _toolbar, offset));
    }

    private void updateItems() {
        if (_toolbar != null) {
            if (_hamburgerMenuVisible) {
                _toolbar.setNavigationIcon(R.drawable.icon_menu);
            } else {
                _toolbar.setNavigationIcon(null);
            }
            // The add button is hidden together with the menu icon, so no upload can be started
            // while the hamburger is hidden.
            _addItem.setVisible(_hamburgerMenuVisible);
        }
    }

    /**
     * Move mode shows the move bar and redraws the rows; a share shows the upload bar instead.
     */
    private void updateModeViews() {
        // Does nothing before onViewCreated, since the buttons and adapter do not exist yet;
        // onViewCreated calls this itself.
        if (_adapter == null) {
            return;
        }
        boolean moving = _fileSelector.isInMoveMode();
        int moveVisibility = moving ? View.VISIBLE : View.GONE;
        // Move mode wins over a share: while moving, the upload bar stays hidden even during a
        // share.
        int uploadVisibility = !moving && isHandlingShare() ? View.VISIBLE : View.GONE;
        _cancelMoveButton.setVisibility(moveVisibility);
        _moveHereButton.setVisibility(moveVisibility);
        _cancelUploadButton.setVisibility(uploadVisibility);
        _uploadHereButton.setVisibility(uploadVisibility);

        // Only a change of mode redraws all rows, so ordinary selection events cause no full
        // redraw.
        if (moving != _showingMoveMode) {
            _showingMoveMode = moving;
            _adapter.notifyDataSetChanged();
        }
    }

    private boolean isHandlingShare() {
        // An activity that is not an IncomingShareManager is never handling a share.
        return getActivity() instanceof IncomingShareManager && ((IncomingShareManager) getActivity()).isHandlingShare();
    }

    private void startUpload(Uri stream, FileObject destination) {
        Intent intent = new Intent(getActivity(), SingleFileUploadService.class);
        // The destination travels as the Parcelable extra "destInode", the key the completion
        // receiver above compares against.
        intent.putExtra("destInode", destination);
        intent.putExtra(Intent.EXTRA_STREAM, stream);
        getActivity().startService(intent);
    }

    @NonNull
    private FileObject currentDir() {
        // Cannot fail on an empty stack, because onCreate always leaves the home folder in it and
        // onBackPressed never pops the last entry.
        return _backstack.get(_backstack.size() - 1);
    }

    /**
     * The url a folder is listed and cached under: "/" for the home folder, else its link.
     */
    @NonNull
    private String currentUrl() {
        return _backstack.size() == 1 ? "/" : currentDir().getLink();
    }

    /**
     * The base path of the files in the folder shown, e.g. "" in the home folder and "/a/b" in b.
     */
    private String childBasePath() {
        return _backstack.size() == 1 ? "" : currentDir().getFullPath();
    }

    private void showCurrentDir() {
        // Metadata requests for the old folder's rows are cancelled before those rows are cleared.
        _metadataLoader.cancelAll();
        // Loaders are kept per url and never removed here, so revisiting a folder reuses the one
        // made before, and all of them are abandoned together in onDestroy.
        _loader = _loaders.get(currentUrl());
        if (_loader == null) {
            // childBasePath is read now, while this folder is on top of the stack.
            _loader = new DirectoryListingLoader(this, currentUrl(), _scopedBus, childBasePath());
            _loaders.put(currentUrl(), _loader);
        }

        _adapter.setCurrentDir(currentDir());
        // The old rows, the empty view and the progress bar are reset together, so the previous
        // folder's list does not show under the new breadcrumbs; onLoadFinished hides the bar
        // again.
        _adapter.clear();
        _goneView.setVisibility(View.GONE);
        _smoothProgress.setVisibility(View.VISIBLE);
        _breadcrumbView.updateBackstack(_backstack);
        // The breadcrumbs only react when there is a level to go up to.
        _breadcrumbView.setEnabled(_backstack.size() > 1);
        reload();
    }

    private void reload() {
        // Results are only taken while resumed, so onResume loads when this is too early.
        if (isResumed() && _loader != null) {
            _loader.load(false);
        }
    }

    private void showChildren(@NonNull List<FileObject> children) {
        Func2<? super FileObject, ? super FileObject, Integer> sort;
        // Any value other than 0 or 1 falls to folders first, so a saved value out of range still
        // sorts.
        switch (_sortType) {
            case 0:
                sort = FileObject.SORT_NAME_ASC_FUNC2;
                break;
            case 1:
                sort = FileObject.SORT_NAME_DESC_FUNC2;
                break;
            default:
                sort = FileObject.SORT_TYPE_NAME_ASC_FUNC2;
        }
        // toSortedList over a synchronous Observable.from completes at once, so
        // toBlocking().first() returns a new sorted list without waiting and the input list is not
        // reordered.
        _adapter.replaceAll(Observable.from(children).toSortedList(sort).toBlocking().first());
        _adapter.notifyDataSetChanged();
        // The empty view follows the input's size, which equals the sorted list's size.
        _goneView.setVisibility(children.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Offline shows the offline info in the expanded app bar; online hides it.
     */
    private class InternalOfflineManager extends OfflineManager {
        @Override
        protected void onOfflineModeKnown(boolean offlineMode) {
            // When the mode is first known, only the offline info in the progress view is
            // switched.
            _uploadProgressView.setShowOfflineInfo(offlineMode);
        }

        @Override
        protected void onOfflineModeKnownAndNotChanged(boolean offlineMode) {
            // Same visibility rule as a change, but with false as the second argument where a
            // change passes true.
            setProgressUiVisible(offlineMode, false);
        }

        @Override
        protected void onOfflineModeChanged(boolean offlineMode) {
            setProgressUiVisible(offlineMode, true);
        }
    }

    /**
     * A selector bound to this fragment: its context is the current activity, and redraws go to
     * the adapter once that exists.
     */
    public class MyFilesFileSelector extends FileSelector {
        public MyFilesFileSelector() {
            super(SELECTION_NAME);
        }

        @Override
        public Context getContext() {
            // Null while the fragment is detached, as getActivity is.
            return getActivity();
        }

        @Override
        public void notifyDataSetChanged() {
            // The selector can change before onViewCreated makes the adapter, so a null adapter is
            // skipped.
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }

        @Override
        public boolean allowsRename() {
            return true;
        }
    }
}
