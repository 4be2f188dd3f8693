/*
 * Hosts the app's main screen: a navigation drawer that switches among three screen fragments
 * (gallery, my files and DVR clips), plus floating select, filter and action buttons that act on
 * the current fragment's file selection. onCreate builds a ScreenInfoAdapter over _allScreens,
 * masked by whether the user has DVR, and picks the start screen from the saved index or the
 * launch intent action. It then shows that screen through setCurrentScreen, and the last screen
 * index saved in Settings decides which fragment getDelegateFragment, getCurrentSelector and
 * getCurrentCacheId consult. updateMode recomputes button state from SelectionManager and the
 * share intent, and it runs again after bus events, back-stack changes, offline reports and
 * selection changes. Bus handlers are active only between onResume and onPause, Rx subscriptions
 * are bound to the activity lifecycle, and delete, rename and share requests go to a
 * ForegroundFileOperationWorker.
 */
package com.soldetra.syncapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.backend.error.BadSessionError;
import com.soldetra.syncapp.backend.error.NoVolumesProvisionedError;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.filemonitor.ObserverService;
import com.soldetra.syncapp.backend.filemonitor.OfflineManager;
import com.soldetra.syncapp.backend.restclient.SMAsyncTask;
import com.soldetra.syncapp.backend.restclient.SMHTTP;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.backend.upload.UploadService;
import com.soldetra.syncapp.data.CameraDirectoryListingResponse;
import com.soldetra.syncapp.data.IncomingShareManager;
import com.soldetra.syncapp.data.event.DeleteEvent;
import com.soldetra.syncapp.data.event.RenameFileEvent;
import com.soldetra.syncapp.data.model.FileCollection;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.data.model.Filesystem;
import com.soldetra.syncapp.data.model.UserSelf;
import com.soldetra.syncapp.service.SpaceCheckService;
import com.soldetra.syncapp.service.SpaceUsedStatus;
import com.soldetra.syncapp.task.ForegroundFileOperationWorker;
import com.soldetra.syncapp.ui.dvr.DVRClipFragment;
import com.soldetra.syncapp.ui.filebrowser.MyFilesFragment;
import com.soldetra.syncapp.ui.gallery.GalleryFragment;
import com.soldetra.syncapp.ui.mediapager.MediaPagerActivity;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.settings.SettingsActivity;
import com.soldetra.syncapp.ui.shared.FileSelectorFragment;
import com.soldetra.syncapp.ui.shared.adapter.SelectionManager;
import com.soldetra.syncapp.ui.shared.dialog.SimpleMessageDialog;
import com.soldetra.syncapp.ui.shared.dialog.TextInputDialog;
import com.soldetra.syncapp.ui.widget.CustomSizeDrawerLayout;
import com.soldetra.syncapp.util.FileSelector;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.SMCrashReporter;
import com.soldetra.syncapp.util.ScopedBus;
import com.soldetra.syncapp.util.Strings;
import com.squareup.otto.Subscribe;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.branetra.smsdk.service.DVR;

import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.hockeyapp.android.UpdateManager;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * MainActivity for the app. This basically holds the UI stuff together.
 */
public class MainActivity extends RxAppCompatActivity implements View.OnClickListener, IncomingShareManager, ForegroundFileOperationWorker.ForegroundFileOperationWorkerDelegate {
    /**
     * Used for log message tags.
     */
    private static final String TAG = Log.getLogTag(MainActivity.class);

    /**
     * Formats the used-space fraction after it is scaled to a percentage, always with two
     * decimals; 0.5 becomes "50.00" and 0.07 becomes "7.00".
     */
    private static final DecimalFormat DECIMAL_FORMATTER = new DecimalFormat("#0.00");

    /**
     * A map of screens that can be displayed when a user doesn't have DVR.
     */
    private static final int[] _defaultEnabledScreens = {0, 1};

    /**
     * A map of the screens that can be displayed when a user has DVR.
     */
    private static final int[] _dvrEnabledScreens = {0, 1, 2,};

    /**
     * A full list of all screen info objects
     */
    private static final ScreenInfo[] _allScreens = new ScreenInfo[] {
            new ScreenInfo("fragment_tag_uploads",    GalleryFragment.class,       R.string.photos,                R.drawable.icon_photo_states, true, true, true, R.drawable.icon_filter),
            new ScreenInfo("fragment_tag_myfiles",    MyFilesFragment.class,       R.string.files,                 R.drawable.icon_files_states, true, false, true, R.drawable.icon_sort),
            new ScreenInfo("fragment_tag_dvr_clips",  DVRClipFragment.class,       R.string.dvr_clips_menu_item,   R.drawable.icon_playback_states, false, false, false, R.drawable.icon_filter),
    };

    /**
     * First set by setCurrentScreen during onCreate before anything calls updateMode;
     * updateFilterButton and updateSelectButton read its flags, so it must not be null when the
     * buttons are refreshed.
     */
    private ScreenInfo _currentScreenInfo;

    /**
     * Drawer list adapter whose mask decides which screens are listed. Both masks list screens
     * from index 0 in order, so a masked position and an _allScreens index name the same screen,
     * and code here relies on that.
     */
    private ScreenInfoAdapter _screenAdapter;

    /**
     * All views below are filled by ButterKnife.inject in onCreate and stay null until it has run.
     */
    @InjectView(R.id.drawer_layout)
    CustomSizeDrawerLayout _drawerLayout;

    @InjectView(R.id.view_button)
    ImageButton _viewButton;

    @InjectView(R.id.select_button)
    ImageButton _selectButton;

    @InjectView(R.id.expand_layout)
    View _expandView;

    @InjectView(R.id.expanded_icons)
    View _expandIconsView;

    @InjectView(R.id.option_rename)
    ImageButton _renameIcon;

    @InjectView(R.id.option_move)
    ImageButton _moveIcon;

    @InjectView(R.id.option_download)
    ImageButton _downloadIcon;

    @InjectView(R.id.option_share)
    ImageButton _shareIcon;

    @InjectView(R.id.drawer_user_displayname)
    TextView _userDisplayNameView;

    @InjectView(R.id.drawer_user_email)
    TextView _emailView;

    @InjectView(R.id.drawer_label_spaceused)
    TextView _spaceUsedView;

    @InjectView(R.id.drawer_contents)
    View _drawerContents;

    @InjectView(R.id.mode_list)
    ListView _mainListView;

    @InjectView(R.id.option_list)
    ListView _smallListView;

    @InjectView(R.id.myfiles_checked_count)
    TextView    _checkedCount;

    /**
     * This and the next two buttons are shown only while the developer offline override setting is
     * on; updateMode decides their visibility.
     */
    @InjectView(R.id.dev_override_online_button)
    ImageButton _devOfflineDisableButton;
    @InjectView(R.id.dev_override_offline_button)
    ImageButton _devOfflineEnableButton;
    @InjectView(R.id.dev_clear_manifest_button)
    ImageButton _devClearManifestButton;

    /**
     * Filled by the application component injection at the very start of onCreate; checkForDVR
     * uses it later in the same method.
     */
    @Inject
    DVR _dvr;

    /**
     * Bundle key that onSaveInstanceState sets when the worker reports any running foreground
     * operation, not only a delete; onCreate reads it back to resume tracking.
     */
    private final String DELETING_STATE_KEY = "deleting";

    /**
     * Used for interacting with UI elements from background threads.
     */
    private final Handler _handler = new Handler();

    /**
     * Becomes true only at the end of onCreate; onResume skips its offline, menu and screen-index
     * setup until then.
     */
    private boolean _createFinished = false;

    /**
     * The drawer click handler opens settings only for an item whose tabid equals SETTINGS_ID;
     * every other tabid, such as the help entry's 1, reports a problem instead.
     */
    private final int SETTINGS_ID     = 0;
    private final int SETTINGS_TEMP_ID = 2;

    /**
     * Entries of the lower drawer list, rendered by the ArrayAdapter built in setupDrawer and
     * looked up by list position in its click handler.
     */
    private final DrawerMenuItem[] _menusmallitems = new DrawerMenuItem[] {
            new DrawerMenuItem(R.string.settings,           R.drawable.icon_settings_states,    SETTINGS_ID),
            new DrawerMenuItem(R.string.help_and_feedback,  R.drawable.icon_help_states,        1),
    };

    /**
     * Created in onCreate before the saved state is examined, because a restored foreground
     * operation is handed to it for tracking; onDestroy calls its cleanup.
     */
    private ForegroundFileOperationWorker _foregroundFileOperationWorker;

    /**
     * Collects the Rx subscriptions the activity starts, including the offline toast stream, so
     * onDestroy can end them all with one unsubscribe.
     */
    @NonNull
    private CompositeSubscription _subscriptions = new CompositeSubscription();

    /**
     * A new instance is made on each resume after onCreate has finished and unregistered on pause;
     * it stays null until the first such resume.
     */
    @Nullable
    private OfflineManager _offline;

    /**
     * Serves the IncomingShareManager interface with the current screen's selector, or null when
     * that screen's fragment is not a FileSelectorFragment.
     */
    @Override
    @Nullable
    public FileSelector getFileSelector() {
        return MainActivity.this.getCurrentSelector();
    }

    /**
     * Last loading value seen in LoadingManifestEvent, kept so onLoadManifest reacts only when
     * loading starts or finishes.
     */
    private boolean _isLoadingManifest = false;
    /**
     * Whether the current screen has been set at least once.
     */
    private boolean _screenInitialized = false;

    /**
     * Passed to the foreground worker in onCreate and told in onResume and onPause when the
     * activity becomes visible or hidden.
     */
    private ScopedBus _scopedBus = new ScopedBus();

    @Override
    protected void onResume() {
        super.onResume();
        SyncApplication.bus.register(this);

        _scopedBus.resumed();

        SMCrashReporter.activateAndDisplay(this);

        if (_createFinished) {
            // When the device is offline, the current selector leaves select and move mode, and a
            // share-receiving launch gets a warning; the buttons are then refreshed whether the
            // device is offline or online.
            _offline = new OfflineManager() {
                @Override
                protected void onOfflineModeKnown(boolean isOffline) {
                    Log.d(TAG, "offline: " + isOffline);

                    FileSelector fileSelector = MainActivity.this.getCurrentSelector();

                    if (isOffline && fileSelector != null) {
                        if (fileSelector.isInSelectMode()) {
                            fileSelector.stopSelecting();
                        }

                        if (fileSelector.isInMoveMode()) {
                            fileSelector.endMove();
                        }
                    }

                    if (isOffline && MainActivity.this.isHandlingShare()) {
                        Toast.makeText(MainActivity.this, getString(R.string.cant_upload_right_now), Toast.LENGTH_LONG).show();
                    }

                    updateMode();
                }

                @Override
                protected void onOfflineModeChanged(boolean isOffline) {
                    // Let the user know when the device is back online
                    if (!isOffline) {
                        Toast.makeText(MainActivity.this, getString(R.string.device_back_online), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            _offline.applyAndCheck();

            // Refreshes the buttons and drawer labels right away instead of waiting for the
            // offline callbacks.
            updateMode();

            updateMenuDetails();

            // Remember the index of the screen being shown as the last viewed screen
            for (int i = 0; i < _screenAdapter.getCount(); i++) {
                Object screenInfo = _screenAdapter.getItem(i);
                // ScreenInfo does not override equals, so this matches only the adapter entry that
                // is the same object as _currentScreenInfo; its masked position is saved, and the
                // return ends onResume at the first match.
                if (screenInfo.equals(_currentScreenInfo)) {
                    Settings.get().setLastScreenIndex(i);
                    return;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncApplication.bus.unregister(this);
        _scopedBus.paused();

        // Still null when no resume has run after onCreate, in which case there is nothing to
        // unregister.
        if (_offline != null) {
            _offline.unregister();
        }

        UpdateManager.unregister();
    }

    /**
     * Order matters here: dependency injection comes first, the content view and
     * ButterKnife.inject precede any view access, the adapter exists before setCurrentScreen and
     * setupDrawer, and _createFinished is set only after all of them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SyncApplication.getContext().getComponent().inject(this);

        _foregroundFileOperationWorker = new ForegroundFileOperationWorker(TAG, this, _scopedBus, this);

        // Set custom font
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/IntCircularPTT-Bold.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // space updates come through SyncApplication.spaceUsed, not the bus
        _subscriptions.add(SyncApplication.spaceUsed.compose(RxLifecycleAndroid.bindActivity(this.lifecycle()))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::onSpaceUsedChanged));

        // ask for user details early
        _subscriptions.add(SMAccountManager.get().getUserDetails()
                .compose(RxLifecycleAndroid.bindActivity(this.lifecycle()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserSelf>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error getting user/self data", e);
                    }

                    // The UserSelf value itself is not used here; only a failure of the request is
                    // acted on, by logging it.
                    @Override
                    public void onNext(@NonNull UserSelf userSelf) {

                    }
                })
        );

        startService(new Intent(this, SpaceCheckService.class));

        setContentView(R.layout.main);

        // Must follow setContentView, because every injected view is looked up in the layout it
        // installs and a missing one makes inject fail.
        ButterKnife.inject(this);

        // On recreation, a foreground operation flagged in onSaveInstanceState is picked up again
        // from Filesystem, but only if one is still current.
        if (savedInstanceState != null) {
            boolean isPerformingForegroundOperation = savedInstanceState.getBoolean(DELETING_STATE_KEY, false);
            if (isPerformingForegroundOperation) {
                Filesystem.ForegroundOperation currentForegroundOperation = Filesystem.fs.getCurrentForegroundOperation();
                if (currentForegroundOperation != null) {
                    _foregroundFileOperationWorker.trackForegroundOperation(currentForegroundOperation);
                }
            }
        }

        // Move and download both go to onClick, which passes the pressed view to the current
        // selector to tell them apart.
        _moveIcon.setOnClickListener(this);
        _downloadIcon.setOnClickListener(this);

        _selectButton.setOnClickListener(v -> onSelectPressed());

        boolean hasDVR = Settings.get().userHasDVR();
        // The starting mask comes from the cached DVR flag; checkForDVR later replaces it with the
        // fresh answer.
        _screenAdapter = new ScreenInfoAdapter(_allScreens, hasDVR ? _dvrEnabledScreens : _defaultEnabledScreens);

        // The saved index is the default start screen; each recognised launch action below
        // overrides it.
        int screenIndex = Settings.get().getLastAppScreenIndex();
        String action = getIntent().getAction();

        // Each loop keeps the last index whose tag matches. Here the search runs over masked
        // positions, so with mask {0, 1} the uploads tag matches at position 0.
        if ("com.soldetra.syncapp.SHOW_UPLOADS".equals(action)) {
            for (int i = 0; i < _screenAdapter.getCount(); i++) {
                ScreenInfo screenInfo = _screenAdapter.getScreen(i);
                if (screenInfo.tag.equals("fragment_tag_uploads")) {
                    screenIndex = i;
                }
            }
        } else if ("com.soldetra.syncapp.SHOW_DVR_CLIPS".equals(action)) {
            // The DVR search runs over the unmasked list, so it finds index 2 even when the mask
            // hides the DVR entry, and setCurrentScreen also reads indexes unmasked, so the clips
            // screen is shown.
            for (int i = 0; i < _screenAdapter.getCount(false); i++) {
                ScreenInfo screenInfo = _screenAdapter.getScreen(i, false);
                if (screenInfo.tag.equals("fragment_tag_dvr_clips")) {
                    screenIndex = i;
                }
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            // A share launch opens the files screen, and isHandlingShare then makes updateMode
            // treat the whole session as picking a location.
            for (int i = 0; i < _screenAdapter.getCount(); i++) {
                ScreenInfo screenInfo = _screenAdapter.getScreen(i);
                if (screenInfo.tag.equals("fragment_tag_myfiles")) {
                    screenIndex = i;
                }
            }
        }
        setCurrentScreen(screenIndex);

        // Runs after setCurrentScreen so that setSelectedDrawerItem checks the row for the index
        // just saved.
        setupDrawer();

        checkForDVR();

        _createFinished = true;

        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            updateMode();
        });

        Intent intent = new Intent("com.soldetra.syncapp.START_UPLOADS", null, this, UploadService.class);
        startService(intent);

        startService(new Intent(this, ObserverService.class));

        checkForUpdates();
    }

    /**
     * Reached from the spaceUsed stream set up in onCreate as well as from bus posts; the event
     * value is ignored because updateMenuDetails rereads everything from Settings.
     */
    @Subscribe
    public void onSpaceUsedChanged(SpaceUsedStatus ignored) {
        updateMenuDetails();
    }

    @Subscribe
    public void onUserDetailsChanged(SMAccountManager.UserDetailsChangedEvent ignored) {
        updateMenuDetails();
    }

    /**
     * Reads every value from Settings: a null or empty display name shows as blank, and the space
     * label stays hidden until a used value is known.
     */
    private void updateMenuDetails() {
        String name = Settings.get().getUserDisplayName();

        if (Strings.isNullOrEmpty(name)) {
            name = "";
        }

        _userDisplayNameView.setText(name);
        _emailView.setText(Settings.get().getUserEmail());

        SpaceUsedStatus value = Settings.get().getLastKnownUsed();

        if (value.getUsed() == null) {
            _spaceUsedView.setVisibility(View.GONE);
        } else {
            _spaceUsedView.setVisibility(View.VISIBLE);
            // getUsed is treated as a fraction and multiplied by 100 before formatting, so 0.5
            // fills the template with "50.00".
            _spaceUsedView.setText(String.format(getString(R.string.space_used_template_long), DECIMAL_FORMATTER.format(value.getUsed().doubleValue() * 100.0)));
        }
    }

    /**
     * Asks the DVR service on an IO thread and applies the answer on the main thread. The flag is
     * saved so the next onCreate starts with the right mask, and notifyDataSetChanged updates the
     * drawer list at once. On error, only a log entry is made and the current mask stays.
     */
    private void checkForDVR() {
        _dvr.userHasDVRClips()
                .compose(RxLifecycleAndroid.bindActivity(this.lifecycle()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "failed to get DVR info", e);
                    }

                    @Override
                    public void onNext(Boolean hasDVR) {
                        Settings.get().setHasDVR(hasDVR);

                        if (hasDVR) {
                            _screenAdapter.updateScreenMask(_dvrEnabledScreens);
                        } else {
                            _screenAdapter.updateScreenMask(_defaultEnabledScreens);
                        }
                    }
                });
    }

    /**
     * The index addresses the unmasked _allScreens. Nothing happens if a screen was already set
     * and the index equals the saved one. An out-of-range index falls back to 0, so 5 against
     * three screens shows the first. A fragment already registered under the screen's tag is
     * reused; otherwise one is created through newInstance, which needs a public no-argument
     * constructor.
     */
    private void setCurrentScreen(int screenIndex) {
        int currentScreen = Settings.get().getLastAppScreenIndex();

        if (!_screenInitialized || screenIndex != currentScreen) {
            if (screenIndex < 0 || screenIndex >= _screenAdapter.getCount(false)) {
                screenIndex = 0;
            }

            _currentScreenInfo = _screenAdapter.getScreen(screenIndex, false);

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(_currentScreenInfo.tag);
            if (fragment == null) {
                try {
                    fragment = (Fragment)_currentScreenInfo.clazz.newInstance();
                } catch (InstantiationException e) {
                    Log.wtf(TAG, "one of the screens in MainActivity couldn't be instantiated, bailing");
                    finish();
                } catch (IllegalAccessException e) {
                    Log.wtf(TAG, "one of the screens in MainActivity couldn't be instantiated, bailing");
                    finish();
                }
            }

            // replace removes whatever fragment is in list_container and registers this one under
            // the screen's tag, which getDelegateFragment later uses to find it.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.list_container, fragment, _currentScreenInfo.tag)
                    .commit();

            // This saved index is what getDelegateFragment, myFilesFragmentIsShowing and
            // setSelectedDrawerItem read back as the current screen.
            Settings.get().setLastScreenIndex(screenIndex);

            _screenInitialized = true;

            updateMode();
        }
    }

    @Override
    protected void attachBaseContext(@NonNull Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font set up in onCreate to
        // views inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(@NonNull View v) {
        // Nothing happens when the current screen has no selector; otherwise the selector decides
        // what the view's click means.
        FileSelector selector = getCurrentSelector();
        if (selector != null) {
            selector.onClick(v);
        }
    }

    /**
     * Does nothing unless the current screen supplies a cache id and at least one checked file.
     * The plural title receives the count both as quantity and as format argument, so 1 file and 3
     * files can get different wording.
     */
    @OnClick(R.id.option_delete) public void promptDeletion() {
        CacheFQID cacheId = getCurrentCacheId();
        FileSelector selector = getCurrentSelector();
        final List<FileObject> files = selector != null ? selector.checkedObjects() : null;
        if (cacheId == null || files == null || files.isEmpty()) {
            return;
        }
        String title = getResources().getQuantityString(R.plurals.delete_dialog_title, files.size(), files.size());

        SimpleMessageDialog dialog = SimpleMessageDialog.builder(title)
                .positiveButtonText(R.string.delete_dialog_confirm)
                .negativeButtonText(R.string.dialog_cancel)
                .theme(R.style.DeleteDialog)
                .build();

        // On confirm, the same DeleteEvent is both posted on the bus and passed directly to the
        // worker; the files list was captured when the dialog opened.
        dialog.setOnPositiveButtonClickListener(() -> {
            DeleteEvent event = new DeleteEvent(cacheId, new FileCollection(files));
            SyncApplication.bus.post(event);
            _foregroundFileOperationWorker.onDeleteFiles(event);
        });

        dialog.show(getSupportFragmentManager());
    }

    /**
     * Has the same preconditions as deletion, but only the first checked file is renamed, and its
     * current name is prefilled; updateExpandLayout enables the rename icon only when exactly one
     * row is checked.
     */
    @OnClick(R.id.option_rename) public void promptRename() {
        CacheFQID cacheId = getCurrentCacheId();
        FileSelector selector = getCurrentSelector();
        List<FileObject> selection = null;
        if (selector != null) {
            selection = selector.checkedObjects();
        }
        if (cacheId == null || selection == null || selection.isEmpty()) {
            return;
        }

        // FYI, this dialog does not do rename for multiple selection
        final FileObject file = selection.get(0);
        TextInputDialog dialog = TextInputDialog.builder(R.string.rename_file_title, R.string.rename_file_accept, R.string.dialog_cancel)
                .inputText(file.getName())
                .theme(R.style.RenameDialog)
                .build();

        dialog.setOnTextInputAcceptedListener(input -> {
            // Null or whitespace-only input such as "  " is ignored, so no rename event is created
            // for it.
            if (input != null && input.trim().length() > 0) {
                _foregroundFileOperationWorker.onRenameFile(new RenameFileEvent(input, file, cacheId));
            }
        });

        dialog.show(getSupportFragmentManager());
    }

    /**
     * The selector is only checked for presence here; the worker reads the current selection
     * itself, given the cache id.
     */
    @OnClick(R.id.option_share) public void onShareClick() {
        FileSelector selector = getCurrentSelector();
        CacheFQID cacheId = getCurrentCacheId();

        if (selector != null && cacheId != null) {
            _foregroundFileOperationWorker.shareCurrentSelection(cacheId);
        }
    }

    /**
     * Posts only in normal mode, when neither selecting nor picking a location;
     * getCurrentActivityMode builds the same mode updateMode uses, so this check agrees with the
     * button's visibility.
     */
    @OnClick(R.id.view_button) public void onFilterClicked() {
        ActivityMode mode = getCurrentActivityMode();

        if (!mode.isSelecting && !mode.isSelectingLocation) {
            SyncApplication.bus.post(new MainActivity.FilterButtonClickedEvent());
        }
    }


    /**
     * Cleans up foreground file operations when a manifest load starts or finishes.
     */
    @Subscribe
    public void onLoadManifest(@NonNull SMHTTP.LoadingManifestEvent event) {
        // If we just started loading
        if (event.loading && !_isLoadingManifest) {
            // Tracking is cancelled on both edges, when loading starts and when it finishes.
            _foregroundFileOperationWorker.cancelTracking();
        _handler.postDelayed(() -> {
            // Nothing is done after the delay, whether or not the manifest is still loading
            if (!_isLoadingManifest) {
                return;
            }
        }, 30000);
        } else {
            // If loading just finished
            if (!event.loading && _isLoadingManifest) {
                _foregroundFileOperationWorker.cancelTracking();
            }
        }

        // Stored after the checks so the next event is compared against this one; the sequence
        // true, true, false cancels tracking on the first and third events only.
        _isLoadingManifest = event.loading;
    }

    /**
     * Stays false until a CameraListingLoadedEvent arrives; while false, a screen whose filter
     * needs camera listings hides the view button.
     */
    private boolean _cameraListingsLoaded = false;

    /**
     * Records whether camera listings loaded and refreshes the buttons.
     */
    @Subscribe
    public void onCameraListingsLoaded(CameraListingLoadedEvent event) {
        _cameraListingsLoaded = event.hasResults;

        updateMode();
    }

    /**
     * Lets other code report listing results without holding the activity; the event reaches this
     * activity only while it is registered on the bus, that is, between onResume and onPause.
     */
    public static void cameraListingsLoaded(boolean hasResults) {
        SyncApplication.bus.post(new CameraListingLoadedEvent(hasResults));
    }

    @Subscribe
    public void onFileOpened(@NonNull FileOpenedEvent event) {
        // The cache id and the file-name flag come from the current screen's fragment; with no
        // such fragment, file names are not shown.
        CacheFQID cacheId = getCurrentCacheId();
        boolean showFilename = false;
        if (getDelegateFragment() != null) {
            showFilename = getDelegateFragment().showsFileNames();
        }
        MediaPagerActivity.showGallery(this, event.item, event.directory, event.pathname, event.sortNameDescription,
                event.mode, event.selectionName, cacheId, showFilename, event.filterConfig);
    }

    public ForegroundFileOperationWorker getForegroundFileOperationWorker() {
        return _foregroundFileOperationWorker;
    }

    /**
     * Describes one drawer screen: its fragment class, its drawer label and icon, and which
     * floating buttons it supports. Instances are immutable and compared by identity.
     */
    private static class ScreenInfo {

        private ScreenInfo(String tag, Class<? extends Fragment> clazz, int sideMenuNameRes, int sideMenuIconRes, boolean supportsFilter, boolean filterNeedsCameraListingLoad, boolean supportsSelect, @DrawableRes int viewButtonIcon) {
            this.tag = tag;
            this.clazz = clazz;
            this.sideMenuNameRes = sideMenuNameRes;
            this.sideMenuIconRes = sideMenuIconRes;
            this.supportsFilter = supportsFilter;
            this.filterNeedsCameraListingLoad = filterNeedsCameraListingLoad;
            this.supportsSelect = supportsSelect;
            this.viewButtonIcon = viewButtonIcon;
        }

        /**
         * Used both as the fragment transaction tag and to look screens up by name, such as
         * "fragment_tag_myfiles".
         */
        public final String                             tag;
        public final Class                              clazz;
        public final int                                sideMenuNameRes;
        public final int                                sideMenuIconRes;
        public final boolean                            supportsFilter;
        /**
         * When true, the filter button appears only after camera listings have loaded with
         * results; see updateFilterButton.
         */
        public final boolean                            filterNeedsCameraListingLoad;
        public final boolean                            supportsSelect;
        @DrawableRes
        public final int                                viewButtonIcon;
    }

    /**
     * Lists only the screens named by the current mask, in mask order. It is backed by the fixed
     * _allScreens array, and the mask can be swapped at runtime.
     */
    private class ScreenInfoAdapter extends BaseAdapter {

        private final ScreenInfo[] _allScreens;

        /**
         * Indexes into _allScreens in display order; updateScreenMask replaces it as a whole and
         * notifies the list.
         */
        private int[] _screenMask;

        public ScreenInfoAdapter(ScreenInfo[] allScreens, int[] screenMask) {
            _allScreens = allScreens;
            _screenMask = screenMask;
        }

        public void updateScreenMask(int[] screenMask) {
            _screenMask = screenMask;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return getCount(true);
        }

        /**
         * The masked count is the number of listed screens; the unmasked count is the size of
         * _allScreens, three here.
         */
        public int getCount(boolean masked) {
            return masked ? _screenMask.length : _allScreens.length;
        }

        @Override
        public Object getItem(int position) {
            return getScreen(position, true);
        }

        public ScreenInfo getScreen(int position) {
            return getScreen(position, true);
        }

        /**
         * Masked positions past the end are clamped to the last listed screen: with mask {0, 1},
         * position 2 becomes 1, which maps to _allScreens[1], the files screen. Unmasked positions
         * are not clamped and must already be in range.
         */
        public ScreenInfo getScreen(int position, boolean masked) {
            if (masked) {
                if (position > _screenMask.length - 1) {
                    position = _screenMask.length - 1;
                }
                position = _screenMask[position];
            }

            return _allScreens[position];
        }

        @Override
        public long getItemId(int position) {
            // Returns the unmasked index, so an entry's id stays the same when the mask changes.
            return _screenMask[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so the icon and text are set on every call rather than only
            // when a row is inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.navdrawer_list_item, null);
            }

            TextView textView  = (TextView)convertView.findViewById(R.id.thetextview);

            ScreenInfo screen = (ScreenInfo)getItem(position);
            textView.setCompoundDrawablesWithIntrinsicBounds(screen.sideMenuIconRes, 0, 0, 0);
            textView.setText(screen.sideMenuNameRes);

            return convertView;
        }
    }

    /**
     * One entry in the lower drawer list: its label, its icon and the tabid the click handler
     * branches on.
     */
    private class DrawerMenuItem {
        public int sideMenuNameRes;
        public int sideMenuIconRes;
        public int tabid;

        public DrawerMenuItem(@StringRes int sideMenuNameRes, @DrawableRes int sideMenuIconRes, int tabid) {
            this.sideMenuNameRes = sideMenuNameRes;
            this.sideMenuIconRes = sideMenuIconRes;
            this.tabid = tabid;
        }
    }

    /**
     * A tap on a screen entry closes the drawer first and switches screens 500 ms later; the
     * masked position is passed as an unmasked index, which is valid because both masks start at 0
     * in order.
     */
    private void setupDrawer() {
        _drawerLayout.setDimensions(60);
        _mainListView.setAdapter(_screenAdapter);
        _mainListView.setOnItemClickListener((parent, view, position, id) -> {
            _drawerLayout.closeDrawers();

            _handler.postDelayed(() -> {
                setCurrentScreen(position);
            }, 500);
        });

        _smallListView.setAdapter(new ArrayAdapter<DrawerMenuItem>(this, R.layout.navdrawer_list_item, _menusmallitems) {
            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            @SuppressLint("InflateParams")
            @Nullable
            public View getView(int position, @Nullable View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.navdrawer_list_item, null);
                }
                TextView textView = (TextView)convertView.findViewById(R.id.thetextview);
                DrawerMenuItem item = _menusmallitems[position];
                textView.setCompoundDrawablesWithIntrinsicBounds(item.sideMenuIconRes, 0, 0, 0);
                textView.setText(item.sideMenuNameRes);
                return convertView;
            }
        });

        _smallListView.setOnItemClickListener((parent, view, position, id) -> {

            // The tabid decides the action, not the position; the drawer is closed after either
            // one.
            DrawerMenuItem item = _menusmallitems[position];
            if (item.tabid == SETTINGS_ID) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            } else {
                SyncApplication.reportProblem(MainActivity.this);
            }
            _drawerLayout.closeDrawers();
        });

        setSelectedDrawerItem();
    }

    /**
     * Checks the drawer row at the saved index, which setCurrentScreen has just written during
     * onCreate.
     */
    private void setSelectedDrawerItem() {
        int currentScreenIndex = Settings.get().getLastAppScreenIndex();
        _mainListView.setItemChecked(currentScreenIndex, true);
    }

    @Override
    public void onDestroy() {
        // Subscriptions are ended and the worker is cleaned up before super.onDestroy runs.
        _subscriptions.unsubscribe();
        _foregroundFileOperationWorker.cleanup();

        super.onDestroy();
    }

    private boolean myFilesFragmentIsShowing() {
        // Uses the masked, clamping lookup, so a saved index past the mask's end resolves to the
        // last listed screen.
        ScreenInfo screen = _screenAdapter.getScreen(Settings.get().getLastAppScreenIndex());
        return screen.tag.equals("fragment_tag_myfiles");
    }

    /**
     * Returns true only when the files screen is current, its fragment exists and its
     * onBackPressed reports that it handled the press.
     */
    private boolean myFilesFragmentBack() {
        boolean result = false;
        ScreenInfo screen = _screenAdapter.getScreen(Settings.get().getLastAppScreenIndex());
        if (screen.tag.equals("fragment_tag_myfiles")) {
            MyFilesFragment fragment = (MyFilesFragment)getSupportFragmentManager().findFragmentByTag("fragment_tag_myfiles");
            if (fragment != null && fragment.onBackPressed()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Finds the fragment by the current screen's tag and returns it only when it is a
     * FileSelectorFragment; any other fragment, or none, gives null.
     */
    @Nullable
    private FileSelectorFragment getDelegateFragment() {
        ScreenInfo screen = _screenAdapter.getScreen(Settings.get().getLastAppScreenIndex());
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(screen.tag);
        return !(fragment instanceof FileSelectorFragment) ? null : (FileSelectorFragment)fragment;
    }

    @Nullable
    private CacheFQID getCurrentCacheId() {
        // Null whenever there is no delegate fragment, which makes the delete, rename and share
        // handlers return early.
        return getDelegateFragment() != null ? getDelegateFragment().getCacheId() : null;
    }

    @Nullable
    private FileSelector getCurrentSelector() {
        FileSelectorFragment fragment = getDelegateFragment();
        return fragment == null ? null : fragment.getFileSelector();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remember a running foreground operation so it can be tracked again after recreation
        if (_foregroundFileOperationWorker.isPerformingForegroundOperation()) {
            outState.putBoolean(DELETING_STATE_KEY, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling goes in order: close an open drawer, pop the media pager, leave select
        // mode, let the files screen go back, and only then fall back to the default.
        FileSelector fileSelector = getCurrentSelector();

        if (_drawerLayout.isDrawerOpen(_drawerContents)) {
            _drawerLayout.closeDrawers();
        } else if (getIsGalleryShowing()) {
            super.onBackPressed();
        } else if (fileSelector != null && fileSelector.isInSelectMode()) {
            fileSelector.stopSelecting();
        } else if (myFilesFragmentIsShowing()) {
            if (!myFilesFragmentBack()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private boolean getIsGalleryShowing() {
        // Looks only at the bottom back-stack entry and compares its name with "media_pager".
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 && getSupportFragmentManager().getBackStackEntryAt(0).getName().equals("media_pager")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Toggles select mode on the current selector and refreshes the buttons; without a selector
     * nothing happens.
     */
    public void onSelectPressed() {
        FileSelector selector = getCurrentSelector();
        if (selector != null) {
            if (selector.isInSelectMode()) {
                selector.stopSelecting();
            } else {
                selector.startSelecting();
            }

            updateMode();
        }
    }

    @Subscribe
    public void onSelectionChanged(SelectionManager.SelectionChangeEvent ignored) {
        updateMode();
    }

    /**
     * True whenever the activity's current intent carries ACTION_SEND.
     */
    @Override
    public boolean isHandlingShare() {
        return Intent.ACTION_SEND.equals(getIntent().getAction());
    }

    /**
     * Move mode and a share launch both count as picking a location, which hides the buttons that
     * do not apply there.
     */
    final void updateMode() {
        SelectionManager manager = SelectionManager.getInstance();
        updateMode(new ActivityMode(manager.isSelecting(), manager.isInMoveMode() || this.isHandlingShare()));
    }

    /**
     * Builds the mode exactly as updateMode does, for handlers that need to test it without
     * refreshing the UI.
     */
    private ActivityMode getCurrentActivityMode() {
        SelectionManager manager = SelectionManager.getInstance();
        return new ActivityMode(manager.isSelecting(), manager.isInMoveMode() || this.isHandlingShare());
    }

    /**
     * Outside normal mode, the drawer is locked and the fragment's hamburger menu is hidden. The
     * select, expand and filter updates run last and each reads the same mode.
     */
    private void updateMode(@NonNull ActivityMode mode) {
        Log.i(TAG, "Update mode: " + mode);
        _drawerLayout.setLocked(!mode.equals(ActivityMode.MODE_NORMAL));
        FileSelectorFragment fragment = getDelegateFragment();
        if (fragment != null) {
            fragment.setHamburgerMenuVisible(mode.equals(ActivityMode.MODE_NORMAL));
        }

        if (Settings.get().getDevOfflineOverride()) {
            _devOfflineDisableButton.setVisibility(View.VISIBLE);
            _devOfflineEnableButton.setVisibility(View.VISIBLE);
            _devClearManifestButton.setVisibility(View.VISIBLE);
        } else {
            _devOfflineDisableButton.setVisibility(View.GONE);
            _devOfflineEnableButton.setVisibility(View.GONE);
            _devClearManifestButton.setVisibility(View.GONE);
        }

        updateSelectButton(mode);
        updateExpandLayout(mode);
        updateFilterButton(mode);
    }

    /**
     * When neither selecting nor picking a location, the button shows if the screen supports
     * filtering and either its filter does not need listings or listings have loaded. For example,
     * the photos screen shows it only after listings load, the files screen always shows it, and
     * the DVR screen never does.
     */
    private void updateFilterButton(ActivityMode mode) {
        if (mode.isSelectingLocation || mode.isSelecting) {
            _viewButton.setVisibility(View.GONE);
        } else {
            _viewButton.setVisibility((_cameraListingsLoaded || !_currentScreenInfo.filterNeedsCameraListingLoad) && _currentScreenInfo.supportsFilter ? View.VISIBLE : View.GONE);

            _viewButton.setImageResource(_currentScreenInfo.viewButtonIcon);
        }
    }

    private void updateSelectButton(@NonNull ActivityMode activityMode) {
        // The button is hidden while picking a location, while offline, or on a screen without
        // select support; otherwise it shows the select icon, or the cancel icon while selecting.
        if (activityMode.isSelectingLocation || OfflineManager.getOffline() || !_currentScreenInfo.supportsSelect) {
            _selectButton.setVisibility(View.GONE);
        } else if (!activityMode.isSelecting){
            _selectButton.setBackgroundResource(R.drawable.actionbutton_circle);
            _selectButton.setImageResource(R.drawable.icon_select);
            _selectButton.setVisibility(View.VISIBLE);
        } else {
            _selectButton.setVisibility(View.VISIBLE);
            _selectButton.setBackgroundResource(R.drawable.actionbutton_circle_cancel);
            _selectButton.setImageResource(R.drawable.icon_close_w);
        }
    }

    /**
     * Hides rename, move and the icon row only; the download and share icons keep their own state.
     */
    private void hideAllActions() {
        _renameIcon.setVisibility(View.GONE);
        _moveIcon.setVisibility(View.GONE);
        _expandIconsView.setVisibility(View.GONE);
    }

    /**
     * The bar shows only while selecting. With zero checked rows only the count is shown.
     * Otherwise the icons appear when a selector exists: move and rename follow allowsRename, and
     * download is disabled if a directory is selected. Rename is enabled only for exactly one row,
     * and share for one row or when multi-share is allowed, so 3 rows without multi-share disable
     * both.
     */
    private void updateExpandLayout(@NonNull ActivityMode mode) {
        if (mode.isSelectingLocation) {
            _expandView.setVisibility(View.GONE);
            hideAllActions();
        } else if (!mode.isSelecting) {
            _expandView.setVisibility(View.GONE);
            hideAllActions();
        } else {
            int numRowsChecked = SelectionManager.getInstance().getActiveSelectionCount();
            _checkedCount.setText(String.valueOf(numRowsChecked));
            _expandView.setVisibility(View.VISIBLE);

            if (numRowsChecked == 0) {
                hideAllActions();
            } else {
                FileSelector selector = getCurrentSelector();
                if (selector != null) {
                    _expandIconsView.setVisibility(View.VISIBLE);
                    int renameItemsVisibility = !selector.allowsRename() ? View.GONE : View.VISIBLE;
                    _moveIcon.setVisibility(renameItemsVisibility);
                    _renameIcon.setVisibility(renameItemsVisibility);
                    boolean hasDir = selector.isDirSelected();
                    _downloadIcon.setEnabled(!hasDir);
                    if (numRowsChecked == 1) {
                        _renameIcon.setEnabled(true);
                    } else {
                        _renameIcon.setEnabled(false);
                    }
                    _shareIcon.setEnabled(numRowsChecked == 1 || selector.allowMultiShare());
                }
            }
        }
    }

    /**
     * Created on the first unknown-host error and reused until the lifecycle binding ends it.
     */
    Subscription _internetUnavailableSubscription;
    /**
     * A PublishSubject delivers only values sent after a subscription exists, which is why
     * onInternetNotAvailable subscribes before pushing its value.
     */
    private PublishSubject<Void> unknownHostBufferSubject = PublishSubject.create();

    /**
     * The unknown-host cause is tested first, so it takes precedence even when the error is also
     * one of the two subclasses checked below.
     */
    @Subscribe
    public void onHandlePublicApiError(PublicAPIError error) {
        // On an unknown host, tell them (throttled) that they are offline
        if (error.getCause() instanceof UnknownHostException) {
            onInternetNotAvailable();
        } else if (error instanceof NoVolumesProvisionedError) {
            // Let's kick them back into the setup
            resumeSetup();
        } else if (error instanceof BadSessionError) {
            reauthenticate();
        }
    }

    /**
     * throttleFirst shows the first toast at once and drops further signals for 10 seconds: errors
     * at 0, 3 and 12 seconds give toasts at 0 and 12.
     */
    private void onInternetNotAvailable() {
        // Subscribes when no live subscription exists. Otherwise calls only push into the subject.
        if (_internetUnavailableSubscription == null || _internetUnavailableSubscription.isUnsubscribed()) {
            _internetUnavailableSubscription = unknownHostBufferSubject
                    .compose(RxLifecycleAndroid.bindActivity(this.lifecycle()))
                    .throttleFirst(10, TimeUnit.SECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((aVoid) -> {
                        Toast.makeText(this, R.string.phone_offline, Toast.LENGTH_SHORT).show();
                    });

            _subscriptions.add(_internetUnavailableSubscription);
        }

        unknownHostBufferSubject.onNext(null);
    }

    /**
     * The provisioned flag is cleared before the relaunch, so the restarted app treats the user as
     * not yet set up.
     */
    private void resumeSetup() {
        Settings.get().setHasBeenProvisioned(false);

        SyncApplication.relaunchApp(this);
    }

    /**
     * Records an automatic logout analytics event, then logs the account out; the method is
     * synchronized on the activity.
     */
    private synchronized void reauthenticate() {
        HitBuilders.EventBuilder gabuilder = new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("Autologout");

        SyncApplication.getContext().getTracker().send(gabuilder.build());

        // Sign out
        SMAccountManager.get().logout(this);
    }

    /**
     * Go offline and stay there.
     */
    @OnClick(R.id.dev_override_offline_button)
    public void devGoOffline() {
        OfflineManager.setOffline(true);
    }

    /**
     * Go back online and stay there.
     */
    @OnClick(R.id.dev_override_online_button)
    public void devGoOnline() {
        OfflineManager.setOffline(false);
    }

    /**
     * Runs on the task thread pool. The clear request is sent only when an auth token is
     * available, and the toasts report the task's outcome on completion.
     */
    @OnClick(R.id.dev_clear_manifest_button)
    public void devClearManifest() {
        new SMAsyncTask<Void, Void, Void>() {
            @Override
            @Nullable
            protected Void doInBackgroundSM(Void... voids) throws PublicAPIError {
                String authtoken = SMAccountManager.get().getAuthToken();
                if (authtoken != null) {
                    SMRestClient.devClearManifest(authtoken);
                }
                return null;
            }

            @Override
            protected void onSuccessfulExecuteSM(@Nullable Void result) {
                Toast.makeText(MainActivity.this, "Manifest cleared", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFailedExecuteSM() {
                Toast.makeText(MainActivity.this, "Failed to clear manifest", Toast.LENGTH_SHORT).show();
            }
        }.executeOnExecutor(SMAsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void checkForUpdates() {
    }

    /**
     * Posted by onFilterClicked in normal mode; it carries no data.
     */
    public static class FilterButtonClickedEvent {}

    @Subscribe
    public void openDrawer(MainActivity.DrawerOpenEvent ignored) {
        // Opens the drawer whenever a DrawerOpenEvent is posted while the activity is resumed.
        _drawerLayout.openDrawer(_drawerContents);
    }

    /**
     * Posting this on the bus opens the drawer, through openDrawer.
     */
    public static class DrawerOpenEvent {

    }

    /**
     * The current selection state of the activity.
     */
    private static class ActivityMode {

        /**
         * Default mode for the Activity.
         */
        public static final ActivityMode MODE_NORMAL = new ActivityMode(false, false);

        /**
         * Whether or not we're in the mode to select files.
         */
        public final boolean isSelecting;

        /**
         * Whether or not the buttons are hidden while picking a location.
         */
        public final boolean isSelectingLocation;

        /**
         * Constructor.
         * @param isSelecting whether or not we're in the mode to select files
         * @param isSelectingLocation whether or none of the buttons should be shown (nav/filter)
         */
        ActivityMode(boolean isSelecting, boolean isSelectingLocation) {
            this.isSelecting = isSelecting;
            this.isSelectingLocation = isSelectingLocation;
        }

        /**
         * Two modes are equal when both flags match; MODE_NORMAL is the one with both flags false.
         */
        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ActivityMode that = (ActivityMode) o;

            return isSelecting == that.isSelecting && isSelectingLocation == that.isSelectingLocation;

        }

        @Override
        public int hashCode() {
            // Only isSelecting feeds the hash. Equal modes still hash alike, so it agrees with
            // equals, but modes that differ only in isSelectingLocation share a hash.
            return (isSelecting ? 1 : 0) * 31;
        }

        @Override
        public String toString() {
            // For example, ActivityMode(true, false) prints as "<ActivityMode: selecting>".
            return String.format("<ActivityMode:%s%s>",
                    isSelecting ? " selecting" : "",
                    isSelectingLocation ? " (buttons hidden)" : ""
            );
        }
    }

    /**
     * When a shown screen is determined to have loaded no tabs, then the view button will be hidden
     */
    public static class CameraListingLoadedEvent {
        /**
         * False hides the view button on screens whose filter needs camera listings; see
         * updateFilterButton.
         */
        public final boolean hasResults;

        public CameraListingLoadedEvent(boolean hasResults) {
            this.hasResults = hasResults;
        }
    }

    /**
     * Posted when a file is opened; carries what the media pager needs to show it.
     */
    public static class FileOpenedEvent {
        /**
         * These fields are private yet read directly by onFileOpened, which Java allows because
         * the class is nested in MainActivity; outside code can read only filterConfig.
         */
        private FileObject item;
        private FileObject directory;
        private String pathname;
        private int sortNameDescription;
        private int mode;
        private String selectionName;
        public final CameraDirectoryListingResponse.CameraDirectoryListingFilterConfig filterConfig;

        public FileOpenedEvent(FileObject item, FileObject directory, String pathname, int sortNameDescription, int mode, String selectionName, CameraDirectoryListingResponse.CameraDirectoryListingFilterConfig filterConfig) {
            this.item = item;
            this.directory = directory;
            this.pathname = pathname;
            this.sortNameDescription = sortNameDescription;
            this.mode = mode;
            this.selectionName = selectionName;
            this.filterConfig = filterConfig;
        }
    }
}
