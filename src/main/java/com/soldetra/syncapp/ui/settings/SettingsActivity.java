/*
 * Runs the settings screen: toggles kept in Settings, device renaming, logout, a storage usage
 * panel, version lines, a hidden developer-settings entry, and two bandwidth limits stored on the
 * server. onCreate binds the views and wires each toggle through attachSetting. onResume
 * subscribes to user details and the spaceUsed stream, starts a bandwidth load and watches offline
 * mode, and onPause tears these down again. Bandwidth limits flow through two Slider objects: a
 * load fills them, each edit queues a one-second debounced save, and a finished save commits the
 * sent values as the new remote ones. DeviceSettingsState picks the status line from offline,
 * loading and saving flags and locks the sliders.
 */
package com.soldetra.syncapp.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.filemonitor.ObserverService;
import com.soldetra.syncapp.backend.filemonitor.OfflineManager;
import com.soldetra.syncapp.backend.restclient.DeviceConfigResponse;
import com.soldetra.syncapp.backend.upload.UploadService;
import com.soldetra.syncapp.data.model.Filesystem;
import com.soldetra.syncapp.data.model.UserSelf;
import com.soldetra.syncapp.service.SpaceCheckService;
import com.soldetra.syncapp.service.SpaceUsedStatus;
import com.soldetra.syncapp.ui.shared.dialog.TextInputDialog;
import com.soldetra.syncapp.ui.widget.RightCheckboxLayout;
import com.soldetra.syncapp.ui.widget.SpaceUsedBarView;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.Strings;
import com.squareup.otto.Subscribe;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Extends RxAppCompatActivity so that lifecycle() can tie each request to the activity through
 * RxLifecycleAndroid.bindActivity.
 */
public class SettingsActivity extends RxAppCompatActivity {
    private static final String TAG = Log.getLogTag(SettingsActivity.class);
    /**
     * The view fields below stay null until ButterKnife.inject in onCreate fills them. They must
     * not be private, because the injector writes them directly.
     */
    @InjectView(R.id.setting_device_name_value) TextView _androidNameValue;
    @InjectView(R.id.setting_auto_upload) RightCheckboxLayout _autoUploadCheckbox;
    @InjectView(R.id.setting_use_data) RightCheckboxLayout _useCellDataCheckbox;
    @InjectView(R.id.setting_notify_on_upload) RightCheckboxLayout _notifyOnUploadCheckbox;
    @InjectView(R.id.setting_limit_camera) RightCheckboxLayout _limitCameraUploads;
    @InjectView(R.id.version_line1) TextView _versionLine1;
    @InjectView(R.id.version_line2) TextView _versionLine2;
    @InjectView(R.id.user_displayname) TextView _userDisplayNameView;
    @InjectView(R.id.user_email) TextView _emailView;
    @InjectView(R.id.space_used_percent) TextView _spaceUsedView;
    @InjectView(R.id.space_used_bar) SpaceUsedBarView _spaceUsedBar;
    @InjectView(R.id.playback_color) TextView _playbackColor;
    @InjectView(R.id.gb_free) TextView _gbFreeView;
    @InjectView(R.id.gb_used) TextView _gbUsedView;
    @InjectView(R.id.space_used_message) TextView _outMessage;
    @InjectView(R.id.out_of_space_learn_more) View _learnMoreLink;
    @InjectView(R.id.device_settings) View _deviceSettings;
    @InjectView(R.id.device_settings_status) TextView _deviceSettingsStatus;
    @InjectView(R.id.device_settings_loading) ProgressBar _deviceSettingsLoading;
    @InjectView(R.id.device_settings_offline) ProgressBar _deviceSettingsOffline;
    @InjectView(R.id.setting_limit_incoming) RightCheckboxLayout _limitIncoming;
    @InjectView(R.id.setting_limit_incoming_value) SeekBar _limitIncomingValue;
    @InjectView(R.id.setting_limit_incoming_value_display) TextView _limitIncomingDisplay;
    @InjectView(R.id.setting_limit_outgoing) RightCheckboxLayout _limitOutgoing;
    @InjectView(R.id.setting_limit_outgoing_value) SeekBar _limitOutgoingValue;
    @InjectView(R.id.setting_limit_outgoing_value_display) TextView _limitOutgoingDisplay;
    @InjectView(R.id.device_settings_gb_upload_time) TextView _deviceGbUploadTime;
    @InjectView(R.id.device_settings_max_per_month) TextView _deviceMaxPerMonth;
    @InjectView(R.id.enter_dev_settings) View _enterDevSettings;

    /**
     * Created along with the activity on the UI thread, so the debounced save and the hide-status
     * runnables posted to it run there too.
     */
    private Handler _handler = new Handler();
    /**
     * Latest queued debounced save. A posted runnable only saves if it is still this object, so
     * replacing or clearing the field turns older posts into no-ops.
     */
    private Runnable _bandwidthSaveCallback = null;
    private OfflineManager _offline = null;
    /**
     * Set when a load starts and cleared by its onCompleted or onError. isBandwidthLoading reads
     * it to hold saves back.
     */
    private Subscription _deviceLoadSubscription;
    /**
     * Set while a save request is in flight; saveBandwidthSettings will not start a second one
     * until it has ended.
     */
    private Subscription _deviceSaveSubscription;
    /**
     * Recreated in every onResume because onPause unsubscribes it. An unsubscribed
     * CompositeSubscription immediately unsubscribes anything added to it later.
     */
    private CompositeSubscription _subscriptions;
    /**
     * Also recreated in every onResume, and it starts in the loading state.
     */
    private DeviceSettingsState _deviceSettingsState;
    // The slider position is a logarithmic scale of kbps.
    // getUISliderKbps and setUISliderKbps are reversed versions of each other
    private static final double MIN_LOG_LINSPACE = Math.log(15) / Math.log(1.025);
    private static final double MAX_LOG_LINSPACE = Math.log(99716) / Math.log(1.025);
    private static final double SCALE_SHIFT = 10e5 / (MAX_LOG_LINSPACE - MIN_LOG_LINSPACE);
    /**
     * _incomingSlider carries the ingress limit and _outgoingSlider the egress limit; only the
     * outgoing one also drives the upload-time and monthly-usage labels.
     */
    private Slider _incomingSlider;
    private Slider _outgoingSlider;
    /**
     * One line is picked at random when the developer entry is revealed or opened, at most once
     * per resume.
     */
    private static final String[] devOpenMessages = {
            "You're giving me a TIME MACHINE to treat my SLEEP DISORDER.",
            "All right, screw this nineteenth-century garbage.",
            "Do not mess with time.",
            "The tattered cloak lay empty within the cage.",
            "Although you are ambitious, you have no ambition.",
            "It is only a childish thing, that the human species has not yet outgrown.",
            "THAT'S CHEATING!",
            "THAT'S TECHNIQUE!",
            "Don't believe everything you think.",
            "Of course it was my fault. There's no one else here who could be responsible for anything."
    };
    /**
     * Reset in onResume, so each resume can show one message again.
     */
    private boolean devSettingsFunnyMessageShown = false;
    /**
     * Counts clicks on the about section for this activity instance. It stops rising at 10 and is
     * not reset on resume.
     */
    private int aboutClicks = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the default font before the layout is inflated; attachBaseContext wraps the context
        // so that this font is applied to the views.
        CalligraphyConfig.initDefault(
                new CalligraphyConfig.Builder().setDefaultFontPath("fonts/IntCircularPTT-Bold.ttf")
                        .setFontAttrId(R.attr.fontPath).build());
        setContentView(R.layout.activity_settings);
        // Must follow setContentView, since the injector looks the views up in the inflated
        // layout.
        ButterKnife.inject(this);

        // Set callbacks
        final Settings settings = Settings.get();
        _androidNameValue.setText(settings.getAndroidDeviceName());
        // Each toggle writes its Settings value when it changes. The two upload toggles then
        // restart the upload service, and the camera toggle starts ObserverService again.
        attachSetting(_autoUploadCheckbox.getCheckbox(), settings::isAutoUploadEnabled,
                settings::setAutoUploadEnabled, this::restartUploadService);
        attachSetting(_useCellDataCheckbox.getCheckbox(), settings::isShouldUseData,
                settings::setShouldUseData, this::restartUploadService);
        attachSetting(_notifyOnUploadCheckbox.getCheckbox(), settings::isNotificationsEnabled,
                settings::setNotificationsEnabled,
                () -> Log.i(TAG, "Notify: " + Settings.get().isNotificationsEnabled()));
        attachSetting(_limitCameraUploads.getCheckbox(), settings::getRestrictUploads,
                settings::setRestrictUploads, () -> startService(
                        new Intent(this, ObserverService.class)));

        // Set version
        PackageInfo pInfo;
        // When the lookup fails, onCreate returns at this point. The version lines, sliders, space
        // check service and user info below are therefore set up only when the package info is
        // found.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "An exception occurred", e);
            return;
        }
        // version_line1 is filled with the version name and version_line2 with the version code.
        String message = String.format(getString(R.string.version_line1), pInfo.versionName);
        _versionLine1.setText(message);
        message = String.format(getString(R.string.version_line2), pInfo.versionCode);
        _versionLine2.setText(message);

        // Set up bandwidth sliders
        _incomingSlider = new Slider(this, _limitIncomingValue, _limitIncoming, _limitIncomingDisplay, null, null);
        _outgoingSlider = new Slider(this, _limitOutgoingValue, _limitOutgoing, _limitOutgoingDisplay, _deviceGbUploadTime, _deviceMaxPerMonth);

        // Start checking the status of the disk space
        startService(new Intent(this, SpaceCheckService.class));

        // Fills the name and email from Settings right away; onUserDetailsChanged refreshes them
        // later.
        updateInfo();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @OnClick(R.id.logout_button)
    public void onLogOut() {
        // Logout happens only on the positive button; Cancel just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Confirm Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Logout", (dialog, which) -> {
                    SMAccountManager.get().logout(SettingsActivity.this);
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.dismiss();
                })
                .create().show();
    }

    @OnClick(R.id.setting_device_name)
    public void onOpenDeviceNameDialog() {
        // The dialog opens with the current device name already filled in.
        TextInputDialog dialog = TextInputDialog.builder(R.string.rename_device_title,
                R.string.rename_device_accept, R.string.dialog_cancel)
                .inputText(Settings.get().getAndroidDeviceName())
                .inputHint(R.string.phone_name_example).theme(R.style.RenameDialog).build();
        dialog.setOnTextInputAcceptedListener(new TextInputDialog.OnTextInputAcceptedListener() {
            @Override public void onTextInputAccepted(String input) {
                // Null, blank or whitespace-only input is ignored. Accepted input is saved as
                // typed, without trimming, and shown at once.
                if (input != null && input.trim().length() > 0) {
                    Settings.get().setAndroidDeviceName(input);
                    _androidNameValue.setText(input);
                }
            }
        });
        dialog.show(getSupportFragmentManager());
    }

    /**
     * Called with each value from the spaceUsed stream, on the main thread. getUsed is a fraction
     * (0.5 shows as 50%) and getDvrDaysAvailable a day count. Either may be null, and every flag
     * below is false when its value is null.
     */
    public void onSpaceUsedChanged(SpaceUsedStatus value) {
        final boolean someOut, smOut, dvrOut, dvrRunningOut;
        // Any value under 1 is also under 30, so dvrOut implies dvrRunningOut, and someOut covers
        // it too.
        dvrRunningOut = value.getDvrDaysAvailable() != null && value.getDvrDaysAvailable() < 30;
        dvrOut = value.getDvrDaysAvailable() != null && value.getDvrDaysAvailable() < 1;
        smOut = value.getUsed() != null && value.getUsed() > 0.99;
        someOut = smOut || dvrRunningOut;

        Func3<Integer, Integer, Integer, Integer> clamp =
                (x, min, max) -> Math.max(Math.min(x, max), min);
        // OUT OF SPACE MESSAGES
        // Sooooo many cases. Always 0 or 1 message.
        String message = "";
        // Checked from most severe down. With used 0.995 and 12 days, dvrRunningOut and smOut are
        // both set, so dvr_out_of_space wins. With used 0.5 and 12 days it falls through to
        // dvr_running_out with 12. With used 0.5 and null days the message stays empty and hidden.
        if (dvrOut || (dvrRunningOut && smOut)) {
            message = getString(R.string.dvr_out_of_space);
        } else if (smOut) {
            message = getString(R.string.monkey_out_of_space);
        } else if (dvrRunningOut) {
            message = String.format(getString(R.string.dvr_running_out), value.getDvrDaysAvailable());
        }
        _outMessage.setText(message);
        // The message and the learn-more link share one visibility, so when no flag is set the
        // empty text stays hidden.
        _outMessage.setVisibility(someOut ? View.VISIBLE : View.GONE);
        _learnMoreLink.setVisibility(someOut ? View.VISIBLE : View.GONE);

        _spaceUsedBar.setSpaceUsed(value.getUsed(), value.getDvrPortionUsed());

        // SPACE NUMBERS
        if (value.getUsed() == null) {
            _spaceUsedView.setVisibility(View.GONE);
            _gbUsedView.setVisibility(View.GONE);
            _gbFreeView.setVisibility(View.GONE);
        } else {
            _spaceUsedView.setVisibility(View.VISIBLE);
            _gbUsedView.setVisibility(View.VISIBLE);
            _gbFreeView.setVisibility(View.VISIBLE);
            _spaceUsedView.setText(String.format(getString(R.string.space_used_template_short),
                    String.valueOf((int) (100 * value.getUsed()))));
            // Space is shown as 1000 units split into used and free, clamped so free never goes
            // negative. Used 0.4237 gives 42%, 423 used and 577 free; used 1.2 gives 1000 used and
            // 0 free.
            int usedGb = clamp.call((int) (value.getUsed() * 1000), 0, 1000);
            _gbUsedView.setText(String.format(getString(R.string.gb_used_template_short), usedGb));
            _gbFreeView.setText(String.format(getString(R.string.gb_unused_template_short), 1000 - usedGb));
        }

        // SPACE PLAYBACK COLOR
        _playbackColor.setVisibility(value.getDvrPortionUsed() != null ? View.VISIBLE : View.GONE);
        if (value.getDvrDaysAvailable() != null) {
            // Unboxes the Double and truncates it, so 12.7 days is both shown and pluralized as
            // 12.
            int avail = (int) (double) value.getDvrDaysAvailable();
            _playbackColor.setText(
                    getResources().getQuantityString(R.plurals.playback_color_label, avail, avail));
        }
    }

    /**
     * Delivered over SyncApplication.bus, which this activity is registered with only between
     * onResume and onPause.
     */
    @Subscribe
    public void onUserDetailsChanged(SMAccountManager.UserDetailsChangedEvent event) {
        updateInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so bus events reach the screen only while
        // it is resumed.
        SyncApplication.bus.register(this);
        devSettingsFunnyMessageShown = false;
        devSettingsUpdateAboutAppearance();
        _subscriptions = new CompositeSubscription();
        // This kicks off getting the user/self data
        _subscriptions.add(SMAccountManager.get().getUserDetails().compose(
                RxLifecycleAndroid.bindActivity(lifecycle())).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<UserSelf>() {
                    @Override public void onCompleted() {
                    }

                    // Errors are only logged; the name and email keep whatever Settings already
                    // holds.
                    @Override public void onError(Throwable e) {
                        Log.e(TAG, "Error getting user/self data", e);
                    }

                    // The emitted UserSelf is not used here. Name and email come from Settings in
                    // updateInfo, which onUserDetailsChanged calls.
                    @Override public void onNext(@NonNull UserSelf userSelf) {
                    }
                }));

        // Each SpaceUsedStatus goes to onSpaceUsedChanged on the main thread until onPause
        // unsubscribes the set.
        _subscriptions.add(SyncApplication.spaceUsed.compose(
                RxLifecycleAndroid.bindActivity(lifecycle())).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::onSpaceUsedChanged));
        // Fresh state starts in loading, so the sliders stay locked until loadBandwidthSettings
        // finishes successfully.
        _deviceSettingsState = new DeviceSettingsState();
        // Does nothing while offline; the OfflineManager below starts a load again once the device
        // is back online.
        loadBandwidthSettings();
        // Created after _deviceSettingsState, which both of its callbacks use.
        _offline = new OfflineManager() {
            // Only refreshes the status line and the lock state; it does not start a load.
            @Override protected void onOfflineModeKnown(boolean offline) {
                _deviceSettingsState.updateDeviceSettingsStatusUi();
            }

            @Override protected void onOfflineModeChanged(boolean offline) {
                if (!offline) {
                    loadBandwidthSettings();
                } else {
                    _deviceSettingsState.updateDeviceSettingsStatusUi();
                }
            }
        };
        _offline.applyAndCheck();
    }

    /**
     * Does nothing while offline. Otherwise it locks the sliders through the loading state,
     * requests the device config and fills both sliders from it.
     */
    private void loadBandwidthSettings() {
        if (!OfflineManager.getOffline()) {
            _deviceSettingsState.setLoading();
            // observeOn delivers the callbacks on the main thread. While this field is set and
            // live, the slider changes made by set() in onNext do not queue saves.
            _deviceLoadSubscription = Filesystem.fs.getDeviceConfig()
                    .compose(RxLifecycleAndroid.bindActivity(lifecycle()))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<DeviceConfigResponse>() {
                        @Override public void onCompleted() {
                            // A completed load ends the loading state; a failed one keeps the
                            // sliders locked. Clearing the field is what lets isBandwidthLoading
                            // report false and saves go ahead.
                            _deviceSettingsState.setLoaded();
                            _deviceLoadSubscription = null;
                        }

                        @Override public void onError(Throwable e) {
                            Log.i(TAG, "error", e);
                            // Stays in the loading state, so the sliders remain locked until a
                            // later load completes, such as the one started when the device comes
                            // back online.
                            _deviceSettingsState.setLoading();
                            _deviceLoadSubscription = null;
                        }

                        @Override public void onNext(DeviceConfigResponse deviceConfig) {
                            // set() also flips the checkbox and moves the bar, which fires the
                            // Slider listeners. queueBandwidthSave returns early because this load
                            // is still live, so the loaded values are not sent straight back.
                            _incomingSlider.set(deviceConfig.bandwidth.getIngressKbps());
                            _outgoingSlider.set(deviceConfig.bandwidth.getEgressKbps());
                            Log.i(TAG, "Device config: " + deviceConfig.bandwidth.getEgressKbps() + ", " +
                                    deviceConfig.bandwidth.getIngressKbps() + ", " +
                                    deviceConfig.bandwidth.getEgressKbpsSetBy());
                        }
                    });
            // Adding the load to _subscriptions lets onPause cancel it if it is still running.
            _subscriptions.add(_deviceLoadSubscription);
        }
    }

    /**
     * Ties one checkbox row, SeekBar and label to a bandwidth limit in kbps, where null means no
     * limit. inRemoteValue holds the value last loaded or saved, and isUnchanged compares the UI
     * against it to decide whether a save is needed.
     */
    static class Slider {
        @Nullable
        private Long inRemoteValue;
        /**
         * Starts locked, so the row shows placeholders until DeviceSettingsState unlocks it.
         */
        private boolean inLocked = true;
        private SeekBar inBar;
        private RightCheckboxLayout inCheckBox;
        private TextView inTextView;
        private final SettingsActivity inActivity;

        @Nullable
        private TextView inGbHours;

        @Nullable
        private TextView inMonthlyUsage;

        /**
         * gbHours and monthlyUsage may be null; update skips whichever is missing.
         */
        private Slider(SettingsActivity activity, SeekBar bar, RightCheckboxLayout checkBox,
                       TextView textView, @Nullable TextView gbHours,
                       @Nullable TextView monthlyUsage) {
            inBar = bar;
            inCheckBox = checkBox;
            inTextView = textView;
            inGbHours = gbHours;
            inMonthlyUsage = monthlyUsage;
            // Both the checkbox and the bar report every change, including changes made in code by
            // set(), to onBandwidthSettingsChanged.
            inCheckBox.getCheckbox().setOnCheckedChangeListener(
                    (buttonView, isChecked) -> activity.onBandwidthSettingsChanged());
            inActivity = activity;
            inBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                    // fromUser is ignored, so programmatic setProgress calls count as changes too.
                    activity.onBandwidthSettingsChanged();
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    activity.onBandwidthSettingsChanged();
                }
            });
        }

        /**
         * An unchecked box matches a remote value of null. A checked box matches only when the
         * kbps read back from the bar equals the remote value, so a remote value the bar cannot
         * produce, such as one that is not a multiple of 10, counts as changed.
         */
        private boolean isUnchanged() {
            if (!inCheckBox.getCheckbox().isChecked()) {
                return inRemoteValue == null;
            } else {
                return Long.valueOf(getUISliderKbps()).equals(inRemoteValue);
            }
        }

        private void setUISliderKbps(long valueInKbps) {
            // Rounds to the nearest 10 kbps and shifts so that 300 kbps maps to 15, whose log is
            // MIN_LOG_LINSPACE, which is progress 0. Example: 1510 kbps shifts to 1225, log base
            // 1.025 about 287.97, minus 109.67 gives 178.3, times about 2805 gives progress near
            // 500000, the middle of the bar. Values of 300 or less end at progress 0, because a
            // shifted value at or below zero yields a negative infinity or NaN log, and NaN casts
            // to 0.
            double shiftedKbps = (Math.round(valueInKbps / 10.0) * 10 - 300) + 15;
            double logKbps = Math.log(shiftedKbps) / Math.log(1.025);
            logKbps -= MIN_LOG_LINSPACE;
            double kbpsSlider = logKbps * SCALE_SHIFT;
            // Clamp to the slider range
            if (kbpsSlider > 1e6) kbpsSlider = 1e6;
            else if (kbpsSlider < 0) kbpsSlider = 0;
            // The max is set on every call and matches the 10e5 numerator of SCALE_SHIFT.
            inBar.setMax(1000000);
            inBar.setProgress((int) kbpsSlider);
        }

        /**
         * Inverse of setUISliderKbps. Progress 0 gives 15 - 15 + 300 = 300 kbps; progress 1000000
         * gives 99716 + 285 = 100001, rounded to 100000. The result is always a multiple of 10.
         */
        private long getUISliderKbps() {
            double logKbps = inBar.getProgress();
            logKbps = logKbps / SCALE_SHIFT;
            logKbps += MIN_LOG_LINSPACE;
            double actualKbps = (Math.round((Math.pow(1.025, logKbps) - 15 + 300) / 10.0) * 10);
            return (long) actualKbps;
        }

        @Nullable
        public Long get() {
            // An unchecked box means no limit, returned as null; otherwise the bar's kbps is
            // returned.
            if (!inCheckBox.getCheckbox().isChecked()) {
                return null;
            } else {
                return getUISliderKbps();
            }
        }

        public void set(@Nullable Long kbps) {
            // Records the value as the server's and mirrors it in the UI. null unchecks the box
            // and parks the bar at 300 kbps, so isUnchanged stays true until the user edits the
            // row.
            inRemoteValue = kbps;
            inCheckBox.getCheckbox().setChecked(inRemoteValue != null);
            setUISliderKbps(inRemoteValue != null ? inRemoteValue : 300);
        }

        public void update() {
            // Locked rows show placeholder dots, hide the bar and disable the checkbox. Unlocked
            // rows show either a grey no-limit label or the kbps in white with the derived
            // figures.
            if (inLocked) {
                inTextView.setText(R.string.dots);
                inBar.setEnabled(false);
                inBar.setVisibility(View.INVISIBLE);
                inCheckBox.setEnabled(false);
                if (inMonthlyUsage != null) {
                    inMonthlyUsage.setText(R.string.dots);
                }
                if (inGbHours != null) {
                    inGbHours.setText(R.string.dots);
                }
            } else {
                inCheckBox.setEnabled(true);
                boolean enabled = inCheckBox.getCheckbox().isChecked();
                long kbps = getUISliderKbps();
                inBar.setEnabled(enabled);
                inBar.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
                if (!enabled) {
                    inTextView.setText(R.string.no_bandwidth_limit);
                    int grey = ContextCompat.getColor(inActivity, R.color.disabled_text_grey);
                    inTextView.setTextColor(grey);
                    if (inGbHours != null) {
                        inGbHours.setText(R.string.dots);
                        inGbHours.setTextColor(grey);
                    }
                    if (inMonthlyUsage != null) {
                        inMonthlyUsage.setText(R.string.dots);
                        inMonthlyUsage.setTextColor(grey);
                    }
                } else {
                    inTextView.setText(String.format(inActivity.getString(R.string.bandwidth_kbps), kbps));
                    int white = ContextCompat.getColor(inActivity, R.color.white);
                    inTextView.setTextColor(white);
                    if (inMonthlyUsage != null) {
                        String monthlyText;
                        // Example: 1000 kbps gives 1000 × 2.6298e6 / 8e6 ≈ 328.7, shown with
                        // gigabytes_format. Below 1 the value is multiplied by 1000 for
                        // megabytes_format, and below 10 it uses gigabytes_format_few.
                        double gbPerMonth = kbps * 2.6298e6 / 8000000.0;
                        if (gbPerMonth < 1.0) {
                            monthlyText = String.format(
                                    inActivity.getString(R.string.megabytes_format),
                                    gbPerMonth * 1000);
                        } else if (gbPerMonth < 10.0) {
                            monthlyText = String.format(
                                    inActivity.getString(R.string.gigabytes_format_few), gbPerMonth);
                        } else {
                            monthlyText = String.format(
                                    inActivity.getString(R.string.gigabytes_format), gbPerMonth);
                        }
                        inMonthlyUsage.setText(monthlyText);
                        inMonthlyUsage.setTextColor(white);
                    }
                    if (inGbHours != null) {
                        // Seconds for 8,000,000 kilobits at this rate. For example, 1000 kbps
                        // gives 8000 s, which formatDuration turns into 2 hours and 13 minutes
                        // through hours_minutes.
                        inGbHours.setText(formatDuration((1000 * 1000) * 8.0 / kbps));
                        inGbHours.setTextColor(white);
                    }
                }
            }
        }

        public void commit(@Nullable Long kbps) {
            // Records the saved value as the new remote value, then asks the activity to save
            // again. That save goes ahead only if the UI now differs from what was saved.
            inRemoteValue = kbps;
            inActivity.saveBandwidthSettings();
        }

        public void setUiLocked(boolean locked) {
            // Called by DeviceSettingsState on every status refresh; the row is redrawn each time.
            inLocked = locked;
            update();
        }

        // Format seconds into [X days] [Y hours|minutes|seconds]
        private String formatDuration(double s) {
            // s is cast to long before dividing, so days, hours and minutes are whole quotients
            // and only secondRemainder keeps a fraction. All four values are passed, and the
            // chosen template decides which to print: 80 s gives 1 minute and 20 s, so
            // minutes_seconds; 400 s gives 6 minutes, so minutes.
            long days = (long) s / TimeUnit.DAYS.toSeconds(1);
            double dayRemainder = s % TimeUnit.DAYS.toSeconds(1);
            long hours = (long) dayRemainder / TimeUnit.HOURS.toSeconds(1);
            double hourRemainder = dayRemainder % TimeUnit.HOURS.toSeconds(1);
            long minutes = (long) hourRemainder / TimeUnit.MINUTES.toSeconds(1);
            double secondRemainder = hourRemainder % TimeUnit.MINUTES.toSeconds(1);
            int stringResourceId;
            if (days > 0) {
                stringResourceId = R.string.days_hours_minutes;
            } else if (hours > 0) {
                stringResourceId = R.string.hours_minutes;
            } else if (minutes >= 5) {
                stringResourceId = R.string.minutes;
            } else {
                stringResourceId = R.string.minutes_seconds;
            }
            return String.format(inActivity.getString(stringResourceId), days, hours, minutes,
                    secondRemainder);
        }
    }

    private synchronized void onBandwidthSettingsChanged() {
        // Every checkbox or bar change lands here. A save is queued and both rows are redrawn,
        // since each row handles its own locking and labels.
        queueBandwidthSave();
        _incomingSlider.update();
        _outgoingSlider.update();
    }

    private synchronized void queueBandwidthSave() {
        // Nothing is queued while a load is live, so values being loaded are not saved back. Each
        // call replaces the token, which makes earlier posts stale: edits at 0, 0.4 and 0.9 s give
        // a single save at about 1.9 s.
        if (isBandwidthLoading()) return;
        _bandwidthSaveCallback = new Runnable() {
            @Override public void run() {
                if (this == _bandwidthSaveCallback) {
                    _bandwidthSaveCallback = null;
                    saveBandwidthSettings();
                }
            }
        };
        _handler.postDelayed(_bandwidthSaveCallback, 1000);
    }

    private boolean isBandwidthLoading() {
        // True only while the load subscription exists and is still live, and while the
        // subscription set has not been torn down by onPause.
        return _deviceLoadSubscription != null && !_deviceLoadSubscription.isUnsubscribed() &&
                _subscriptions != null && !_subscriptions.isUnsubscribed();
    }

    private synchronized void saveBandwidthSettings() {
        // Returns when neither row differs from its remote value, when a save is already in
        // flight, or when a load is live.
        if (_incomingSlider.isUnchanged() && _outgoingSlider.isUnchanged()) return;
        if (_deviceSaveSubscription != null && !_deviceSaveSubscription.isUnsubscribed() &&
                _subscriptions != null && !_subscriptions.isUnsubscribed()) return;
        if (isBandwidthLoading()) return;

        // We may have a queued save pending
        if (_bandwidthSaveCallback != null) {
            // Clearing the token makes any posted debounce runnable a no-op, since this call does
            // its save.
            _bandwidthSaveCallback = null;
        }

        // When offline, this call returns after the token has been cleared, so the pending edit is
        // not sent by it.
        if (OfflineManager.getOffline()) {
            return;
        }

        // we have changes, initiate a save
        final DeviceConfigResponse config = new DeviceConfigResponse();
        config.bandwidth = new DeviceConfigResponse.BandwidthSettings();
        // get() gives null for an unchecked row, which sends no limit for that direction.
        config.bandwidth.setEgressKbps(_outgoingSlider.get());
        config.bandwidth.setIngressKbps(_incomingSlider.get());
        config.bandwidth.setEgressKbpsSetBy(null);

        // Saving shows a status but, unlike loading or offline, does not lock the sliders, so the
        // user can keep editing during the request.
        _deviceSettingsState.setSaving();
        _deviceSaveSubscription = Filesystem.fs.setDeviceConfig(config)
                .compose(RxLifecycleAndroid.bindActivity(lifecycle()))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override public void onCompleted() {
                        Log.i(TAG, "Setting saved");
                        // Incoming is committed while _deviceSaveSubscription is still set.
                        // Outgoing is committed after the field is cleared, so its save check can
                        // start a new request if either row changed while this one was in flight.
                        _incomingSlider.commit(config.bandwidth.getIngressKbps());
                        _deviceSettingsState.setSaved();
                        _deviceSaveSubscription = null;
                        _outgoingSlider.commit(config.bandwidth.getEgressKbps());
                    }

                    @Override public void onError(Throwable e) {
                        Log.e(TAG, "error saving bandwidth");
                        // The remote values stay as they were, so the rows still count as changed
                        // and the next edit tries the save again.
                        _deviceSettingsState.setSaveFailed();
                    }

                    @Override public void onNext(Integer progress) {
                        Log.i(TAG, "Saving bandwidth setting, progress: " + progress);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncApplication.bus.unregister(this);
        // Mirrors onResume, where the bus, the subscriptions and the offline listener are all set
        // up again. An edit still waiting out its debounce is saved now; saves stay out of the
        // subscriptions, so the unsubscribe below does not cancel it.
        if (_bandwidthSaveCallback != null) saveBandwidthSettings();
        // Also cancels a load that is still running; the next onResume builds a new set.
        _subscriptions.unsubscribe();
        // Stops the offline callbacks until onResume creates a new OfflineManager.
        _offline.unregister();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void updateInfo() {
        String username = Settings.get().getUserDisplayName();
        // A null or empty display name is shown as an empty string; the email is set as stored.
        if (Strings.isNullOrEmpty(username)) {
            username = "";
        }
        _userDisplayNameView.setText(username);
        _emailView.setText(Settings.get().getUserEmail());
    }

    /**
     * Asks the upload service to restart so it picks up the current upload settings.
     */
    final void restartUploadService() {
        Intent intent =
                new Intent("com.soldetra.syncapp.RESTART_UPLOADS", null, this, UploadService.class);
        startService(intent);
        Log.i(TAG, "Upload: " + Settings.get().isAutoUploadEnabled());
        Log.i(TAG, "Data: " + Settings.get().isShouldUseData());
    }

    /**
     * Attaches a set of callbacks to a boolean setting.
     *
     * @param checkbox Checkbox representing setting
     * @param get Getter for setting
     * @param set Setter for setting
     * @param sideEffect If non-null, callback run once the setting is set.
     */
    private void attachSetting(CheckBox checkbox, Func0<Boolean> get, Action1<Boolean> set,
                               @Nullable Action0 sideEffect) {
        // The initial state is set before the listener is attached, so filling the checkbox calls
        // neither set nor the side effect.
        checkbox.setChecked(get.call());
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The setter runs before the side effect, so restartUploadService and the other
            // callbacks see the new value.
            set.call(isChecked);
            if (sideEffect != null) sideEffect.call();
        });
    }

    /**
     * Our resident Easter egg. Clicking the 'about' section 10 times reveals the entry to the
     * developer settings.
     */
    @OnClick(R.id.about_section)
    public void devSettingsOnAboutClick() {
        // Counting stops once the entry is revealed. The tenth click shows enter_dev_settings and
        // one message; later clicks do nothing.
        if (!canEnterDevSettings()) {
            aboutClicks++;
            devSettingsUpdateAboutAppearance();
            if (canEnterDevSettings()) {
                devSettingsShowFunnyMessage();
            }
        }
    }

    private void devSettingsUpdateAboutAppearance() {
        // Also called from onResume, so once revealed the entry stays visible across resumes of
        // this instance.
        _enterDevSettings.setVisibility(canEnterDevSettings() ? View.VISIBLE : View.GONE);
    }

    @OnClick(R.id.enter_dev_settings)
    public void onEnterDevSettings() {
        // Shows a message only if none has been shown since the last resume, then opens
        // DeveloperSettingsActivity.
        devSettingsShowFunnyMessage();
        Intent intent = new Intent(this, DeveloperSettingsActivity.class);
        startActivity(intent);
    }

    private void devSettingsShowFunnyMessage() {
        if (!devSettingsFunnyMessageShown) {
            devSettingsFunnyMessageShown = true;
            // A new Random on each call picks one of the lines.
            String message = devOpenMessages[new Random().nextInt(devOpenMessages.length)];
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canEnterDevSettings() {
        return aboutClicks >= 10;
    }

    /**
     * Chooses one status to show, with priority offline, then loading, then saving, then saved
     * within the last 2000 ms, then none. It locks both sliders only when offline or loading.
     */
    private class DeviceSettingsState {
        @Nullable
        private Long _saved;
        private final int SAVED_DELAY = 2000;
        private boolean _saving = false;
        private boolean _loading = false;
        @Nullable
        private Runnable _hideSavedCallback = null;

        private DeviceSettingsState() {
            // Starts in loading so a fresh state keeps the sliders locked. The UI is not refreshed
            // here, only by the next setter or offline callback.
            _loading = true;
        }

        public void setSaving() {
            _saving = true;
            updateDeviceSettingsStatusUi();
        }

        public void setSaved() {
            _saving = false;
            _saved = SystemClock.elapsedRealtime();
            updateDeviceSettingsStatusUi();
        }

        public void setLoaded() {
            _loading = false;
            updateDeviceSettingsStatusUi();
        }

        public void setLoading() {
            _loading = true;
            updateDeviceSettingsStatusUi();
        }

        public void setSaveFailed() {
            // Leaves _saved unchanged, so an earlier save's saved status can show again while it
            // is still within its 2000 ms.
            _saving = false;
            updateDeviceSettingsStatusUi();
        }

        private void updateDeviceSettingsStatusUi() {
            boolean isOffline = false;
            boolean isLoading = false;
            boolean statusVisible = true;
            // Milliseconds the saved status has left. A save at 10000 ms checked at 10500 ms gives
            // 1500, so a hide runnable is posted for 1500 ms later; at 12000 ms or after, the
            // value is no longer positive and the status hides.
            Long saveDelta = (_saved == null) ? null : _saved + SAVED_DELAY - SystemClock
                    .elapsedRealtime();
            // Offline is checked first, so it wins even while a load or save is under way.
            if (OfflineManager.getOffline()) {
                isOffline = true;
                _deviceSettingsStatus.setText(R.string.device_settings_offline);
            } else if (_loading) {
                isLoading = true;
                _deviceSettingsStatus.setText(R.string.device_settings_loading);
            } else if (_saving) {
                _deviceSettingsStatus.setText(R.string.device_settings_saving);
            } else if (saveDelta != null && saveDelta > 0) {
                _deviceSettingsStatus.setText(R.string.device_settings_saved);
                // Each refresh during the window posts a new runnable and replaces the token; only
                // the newest one clears _saved and refreshes again.
                _hideSavedCallback = new Runnable() {
                    @Override public void run() {
                        if (this == _hideSavedCallback) {
                            _hideSavedCallback = null;
                            _saved = null;
                            updateDeviceSettingsStatusUi();
                        }
                    }
                };
                _handler.postDelayed(_hideSavedCallback, saveDelta);
            } else {
                statusVisible = false;
            }
            // Saving alone never locks. The section is dimmed to 0.25 alpha only while locked.
            boolean locked = isOffline || isLoading;
            _incomingSlider.setUiLocked(locked);
            _outgoingSlider.setUiLocked(locked);
            _deviceSettings.setAlpha(locked ? 0.25f : 1.0f);
            _deviceSettingsOffline.setVisibility(isOffline ? View.VISIBLE : View.GONE);
            _deviceSettingsLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            _deviceSettingsStatus.setVisibility(statusVisible ? View.VISIBLE : View.GONE);
            // Offline uses its own color; every other status uses simple_blue.
            _deviceSettingsStatus.setTextColor(ContextCompat
                    .getColor(SettingsActivity.this,
                            isOffline ? R.color.bandwidth_offline : R.color.simple_blue));
        }
    }
}
