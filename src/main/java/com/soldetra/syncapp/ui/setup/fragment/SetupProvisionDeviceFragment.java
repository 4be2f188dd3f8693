/*
 * Drives the device-provisioning step of setup: it scans the local network for an unprovisioned
 * node, lets the user pick the node it finds, provisions that node and reports success or failure
 * to Setup. onNext is the central step function, called on resume, from the next button, when
 * provisioning completes, after the lost-node dialog and on a retry event, and it picks its action
 * from _selectedNode and _provisioningResult. A wifi loss, seen either by the watcher started in
 * onCreate or by onNext's own check, stops scanning and routes to a setup error. The scan, the
 * provisioning and the help timer each run as an Rx subscription delivered on the main thread, and
 * shutdownProvisioning cancels them.
 */
package com.soldetra.syncapp.ui.setup.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.connection.ConnectionStatus;
import com.soldetra.syncapp.backend.discovery.LocalNodeDiscovery;
import com.soldetra.syncapp.backend.discovery.LocalNodeResponse;
import com.soldetra.syncapp.backend.restclient.ProvisionEvent;
import com.soldetra.syncapp.backend.restclient.ProvisioningClient;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.setup.Setup;
import com.soldetra.syncapp.ui.setup.SetupActivity;
import com.soldetra.syncapp.ui.widget.MonkeyProgressWheel;
import com.soldetra.syncapp.util.Log;
import com.squareup.otto.Subscribe;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.net.SocketException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Fragment whose state lives in fields: a null _selectedNode means discovery is still running, a
 * null _provisioningResult means provisioning has not finished, and true or false records its
 * outcome.
 */
@SuppressWarnings("Convert2Lambda")
public class SetupProvisionDeviceFragment extends RxFragment {

    private static final String TAG = Log.getLogTag(SetupProvisionDeviceFragment.class);
    /**
     * Start times in milliseconds, set when scanning and provisioning begin and read by
     * onGetHelpClicked to report how long the phase has been running.
     */
    private long scanStartTimeMillis;
    private long provisionStartTimeMillis;

    @InjectView(R.id.provisioning_title_text)
    TextView _titleTextView;

    @InjectView(R.id.provisioning_progress_bar)
    MonkeyProgressWheel _progressBar;

    @InjectView(R.id.provisioning_next_button)
    Button _nextButton;

    @InjectView(R.id.provisioning_hardware_id)
    TextView _hardwareIdTextView;

    @InjectView(R.id.provisioning_button_group)
    LinearLayout _provisioningButtonGroup;

    @InjectView(R.id.provisioning_status_text)
    TextView _provisioningStatusText;

    @InjectView(R.id.provisioning_device_image)
    ImageView _deviceImage;

    // When device has been selected, _selectedNode gets set from _discoveredNode
    @Nullable
    private LocalNodeResponse _selectedNode;

    /**
     * Latest node reported by the scan; onNextButtonClicked copies it into _selectedNode, and
     * onLostUnprovisionedNode clears it.
     */
    @Nullable
    private LocalNodeResponse _discoveredNode;

    @Nullable
    private ProvisioningState _currentState;

    @InjectView(R.id.get_help_group)
    View _getHelpGroup;
    private Subscription _getHelpTimeoutSubscription;
    private Subscription _scanSubscription;

    /**
     * True while a scan subscription is live; onDeviceDiscovered ignores nodes while it is false,
     * and scanForUnprovisionedNodes will not start a second scan while it is true.
     */
    private boolean _scanning;

    private Subscription _wifiStatusObservable;

    private ConnectionStatus _connectionStatus;
    private Subscription _provisionSubscription;

    /**
     * Null until provisioning finishes; the provisioning subscriber sets it to true on completion
     * or false on error, and retryProvisioning resets it to null.
     */
    @Nullable
    private Boolean _provisioningResult;
    /**
     * Saved in onSaveInstanceState, so the tech-can-leave dialog is not shown again after the
     * fragment is recreated.
     */
    private boolean _techToldToLeave = false;

    private ProvisioningClient _provisioningClient;

    @NonNull
    public static SetupProvisionDeviceFragment newInstance() {
        final Bundle args = new Bundle();
        final SetupProvisionDeviceFragment fragment = new SetupProvisionDeviceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SetupProvisionDeviceFragment() {
        _currentState = null;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the dialog flag, defaulting to false when the saved bundle has no entry for
            // it.
            _techToldToLeave = savedInstanceState.getBoolean("techToldToLeave", false);
        }
        // Monitor wifi access point status
        _wifiStatusObservable = SyncApplication.getContext().getConnectionStatus().wifiConnectionStatus()
                .compose(RxLifecycleAndroid.<Boolean>bindFragment(lifecycle()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        // Only a false emission counts as a lost connection; a true emission does
                        // nothing, so reconnecting does not restart the flow on its own.
                        if (!aBoolean) {
                            onWifiConnectionLost();
                        }
                    }
                });

        // Set here so that the client exists before the first onResume reaches onNext.
        _provisioningClient = ProvisioningClient.ProvisioningClientFactory.get();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_provisioning_discovery, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        // Fills the @InjectView fields; the UI methods below use them, and onNext first touches
        // them from onResume, which runs after this.
        ButterKnife.inject(this, view);
    }

    private void showTechCanLeaveDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.provisioning_tech_can_leave))
                .setPositiveButton(
                        getString(R.string.ok),
                        null);

        // The only button has no listener, so OK just closes the dialog; because it is not
        // cancelable, back or a touch outside does not close it.
        final AlertDialog dialog = alertDialogBuilder.create();
        //Prevent dismissing the dialog by touching outside/back button
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluates the screen on every resume: it starts or restarts searching, starts
        // provisioning, or shows the finished result.
        onNext();
        // Registered only between resume and pause, so RetrySetupEvent is handled only while the
        // screen is in the foreground.
        SyncApplication.bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SyncApplication.bus.unregister(this);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Stored here because onNext reads it on each resume.
        _connectionStatus = SyncApplication.getContext().getConnectionStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_wifiStatusObservable != null) {
            _wifiStatusObservable.unsubscribe();
        }

        // Cancels the scan, provisioning and help-timer subscriptions along with the fragment.
        shutdownProvisioning();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the tech flag is persisted; the found and selected nodes and the result are not.
        outState.putBoolean("techToldToLeave", _techToldToLeave);
    }

    private void shutdownProvisioning() {
        // Each cancel below is guarded because the subscription may never have been started.
        stopScanningForNodes();

        if (_provisionSubscription != null) {
            _provisionSubscription.unsubscribe();
        }

        if (_getHelpTimeoutSubscription != null) {
            _getHelpTimeoutSubscription.unsubscribe();
        }
    }

    public boolean isFinishedProvisioning() {
        // True after either outcome, success or failure.
        return _provisioningResult != null;
    }

    private void onNext() {
        // The wifi check comes first, so none of the branches below run without a connection.
        if (!_connectionStatus.isWifiConnected()) {
            onWifiConnectionLost();
        } else {
            // Wifi is connected, proceed to scanning
            Log.d(TAG, "wifi is connected, proceed to scanning");

            // A null selected node means the user has not yet pressed Next on a found node, so
            // discovery continues.
            if (_selectedNode == null) {
                // If we haven't found/selected a node yet, we're still discovering
                onProvisioningSearch();
            } else {
                Log.d(TAG, "The selected node is up to date and ready to provision");

                // Scanning stops once a node is chosen, so later scan results no longer update the
                // screen.
                stopScanningForNodes();

                // We selected a node so it's provisioning (if _provisioningResult is null) or it's done...
                if (_provisioningResult == null) {
                    // We haven't subscribed to _provisionSubscription after we selected a device
                    if (_provisionSubscription == null || _provisionSubscription.isUnsubscribed()) {
                        // This branch runs only when no live provisioning subscription exists, so
                        // a resume during provisioning leaves the running work alone and changes
                        // nothing.
                        _titleTextView.setText(getString(R.string.provisioning_status_title));
                        _provisioningStatusText.setVisibility(View.GONE);
                        hideAllButtons();

                        tintSoldeTraDeviceImage(true);
                        _progressBar.setVisibility(View.VISIBLE);

                        // While provisioning, the help button appears after five minutes, instead
                        // of the one minute used while searching.
                        showGetHelpButtonAfterDelay(5, TimeUnit.MINUTES);

                        provisionStartTimeMillis = System.currentTimeMillis();
                        ProvisioningClient.log(ProvisionEvent.startProvision, _selectedNode.hwId, null, _selectedNode.version);
                        // Each NodeState updates the status text; completion sets the result to
                        // true and re-enters onNext to show the outcome, while an error records
                        // false and takes the failure path.
                        _provisionSubscription = _provisioningClient.provisionDevice(_selectedNode)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<ProvisioningClient.NodeState>() {
                                    @Override
                                    public void onCompleted() {
                                        _provisioningResult = true;
                                        // With the result no longer null, this second onNext call
                                        // takes the finished branch and shows success.
                                        SetupProvisionDeviceFragment.this.onNext();
                                        ProvisioningClient.log(ProvisionEvent.finishProvision, _selectedNode.hwId, null, _selectedNode.version);
                                    }

                                    @Override
                                    public void onError(@NonNull Throwable e) {
                                        _provisioningResult = false;
                                        String error;
                                        String extraErrorInfo;
                                        // Errors of the client's own exception type carry a cause
                                        // code and extra info; any other throwable is reported as
                                        // UNKNOWN_PROVISIONING_ERROR with its message.
                                        if (e instanceof ProvisioningClient.ProvisioningException) {
                                            ProvisioningClient.ProvisioningException provisioningException =
                                                    (ProvisioningClient.ProvisioningException) e;
                                            error = provisioningException.getErrorCause();
                                            extraErrorInfo = provisioningException.getExtraInfo();
                                        } else {
                                            error = "UNKNOWN_PROVISIONING_ERROR";
                                            extraErrorInfo = e.getMessage();
                                        }
                                        onProvisioningFailure(error, extraErrorInfo);
                                        // The log prefers the selected node's hardware id and
                                        // version, falls back to the discovered node's, and sends
                                        // nulls when neither is set.
                                        String hwid = null;
                                        Integer version = null;
                                        if (_selectedNode != null) {
                                            hwid = _selectedNode.hwId;
                                            version = _selectedNode.version;
                                        } else if (_discoveredNode != null) {
                                            hwid = _discoveredNode.hwId;
                                            version = _discoveredNode.version;
                                        }
                                        ProvisioningClient.logError(ProvisionEvent.finishProvision, error +
                                                " (extra info: " + extraErrorInfo + ")", hwid, null, version);
                                    }

                                    @Override
                                    public void onNext(ProvisioningClient.NodeState nodeState) {
                                        _provisioningStatusText.setVisibility(View.VISIBLE);
                                        // The dialog shows the first time a state says the tech
                                        // can leave; the flag keeps later states, and a recreated
                                        // fragment, from showing it again.
                                        if (!_techToldToLeave && nodeState.techCanLeave) {
                                            _techToldToLeave = true;
                                            showTechCanLeaveDialog();
                                            ProvisioningClient.log(ProvisionEvent.deviceAssociated, _selectedNode.hwId, null, _selectedNode.version);
                                        }
                                        setProvisioningStatus(nodeState.status);
                                    }
                                });
                    }
                } else {
                    Log.d(TAG, "provisioning finished, checking result: " + _provisioningResult);

                    // Finished branch: the progress display is cleared and the hardware id is made
                    // invisible while its layout space is kept.
                    tintSoldeTraDeviceImage(false);
                    _progressBar.setVisibility(View.GONE);
                    _provisioningStatusText.setVisibility(View.GONE);
                    _hardwareIdTextView.setVisibility(View.INVISIBLE);

                    // The outcome is stored whether it is true or false.
                    Settings.get().setHasBeenProvisioned(_provisioningResult);

                    if (_provisioningResult) {
                        onProvisioningSuccess();
                    } else {
                        // A false result reached through onNext is reported without the original
                        // cause, which onError has already passed on.
                        onProvisioningFailure("UNKNOWN_PROVISIONING_ERROR", null);
                    }
                }
            }
        }
    }

    private void onWifiConnectionLost() {
        stopScanningForNodes();
        // Clearing the state means the next onNext starts again from its wifi check.
        _currentState = null;

        hideAllButtons();

        // Show failure screen
        String reason = "WIFI_OFF";
        // The error carries the discovered node's details when a node has been found.
        Setup.setupError(getHelpInfo(reason, null));
    }

    private void onProvisioningSearch() {
        // Register start time when the scanning started for logging purposes
        scanStartTimeMillis = System.currentTimeMillis();

        // While searching, the help button appears after one minute.
        showGetHelpButtonAfterDelay(1, TimeUnit.MINUTES);

        _currentState = ProvisioningState.SEARCHING;
        _provisioningStatusText.setVisibility(View.GONE);
        _titleTextView.setText(getString(R.string.provisioning_searching_title_text));

        tintSoldeTraDeviceImage(true);
        _progressBar.setVisibility(View.VISIBLE);
        hideAllButtons();

        try {
            // A SocketException from creating or starting the scanner is reported as
            // DISCOVERY_ERROR along with the exception message.
            scanForUnprovisionedNodes(LocalNodeDiscovery.LocalNodeDiscoveryFactory.get());
        } catch (final SocketException e) {
            String reason = "DISCOVERY_ERROR";
            Log.wtf(TAG, "IOException while trying to scan for unprovisioned nodes: " + reason);
            Setup.setupError(getHelpInfo(reason, e.getMessage()));
        }
    }

    @Nullable
    private SetupActivity.HelpInfo getHelpInfo(String reason, @Nullable String extraInfo) {
        // Uses the discovered node's details when one exists; otherwise only the reason and extra
        // info come from the arguments.
        return _discoveredNode != null ? new SetupActivity.HelpInfo(
                _discoveredNode, reason, extraInfo) : new SetupActivity.HelpInfo("", 0, "", reason, extraInfo);
    }

    /**
     * Called whenever a local node is discovered.
     */
    private void onDeviceDiscovered(@NonNull final LocalNodeResponse node) {
        // Nodes that arrive after scanning has stopped are ignored.
        if (_scanning) {
            _provisioningStatusText.setVisibility(View.VISIBLE);
            // isChange compares the new node with the previous one using equals, so a repeated
            // identical report is logged once, while a node whose fields changed is logged again.
            boolean isChange = !node.equals(_discoveredNode);
            _discoveredNode = node;
            _titleTextView.setText(getString(R.string.provisioning_space_monkey_found));

            _hardwareIdTextView.setVisibility(View.VISIBLE);
            _hardwareIdTextView.setText(node.hwId);

            // A node counts as ready only when its status is exactly "waiting" and its version is
            // at least 5; for example, waiting at version 5 shows the next button, while waiting
            // at version 4 shows its status and hides the buttons.
            if (_discoveredNode.status.equals("waiting") && _discoveredNode.version >= 5) {
                tintSoldeTraDeviceImage(false);
                setProvisioningStatus(getString(R.string.welcome_button_get_started));
                _progressBar.setVisibility(View.GONE);
                _provisioningStatusText.setVisibility(View.GONE);
                showDeviceReadyButtons();
                if (isChange) {
                    // don't keep logging the same info over and over again
                    ProvisioningClient.log(ProvisionEvent.finishDiscovery, node.hwId, null, node.version);
                }
            } else {
                setProvisioningStatus(_discoveredNode.status);
                hideAllButtons();
                if (isChange) {
                    // don't keep logging the same info over and over again
                    ProvisioningClient.logError(ProvisionEvent.finishDiscovery, "Node not ready; status: " +
                            _discoveredNode.status, node.hwId, null, node.version);
                }
            }
        }
    }

    /**
     * Sets the status line's text only; callers set its visibility.
     */
    private void setProvisioningStatus(String status) {
        _provisioningStatusText.setText(status);
    }

    private void onProvisioningSuccess() {

        _currentState = ProvisioningState.SUCCESS;
        // Stopping the help timer keeps the help button from appearing over the finished screen.
        if (_getHelpTimeoutSubscription != null) {
            _getHelpTimeoutSubscription.unsubscribe();
        }
        _titleTextView.setText(getString(R.string.finished));

        tintSoldeTraDeviceImage(false);
        _nextButton.setText(R.string.provisioning_fragment_next);

        showProvisioningFinishedButtons();
    }

    private void onProvisioningFailure(String error, @Nullable String extraErrorInfo) {
        // Scanning is stopped again inside shutdownProvisioning; Setup then receives the selected
        // node, which is null when the failure comes during discovery.
        stopScanningForNodes();

        shutdownProvisioning();

        Setup.provisioningFailed(_selectedNode, error, extraErrorInfo);
    }

    private void tintSoldeTraDeviceImage(final boolean tint) {
        if (tint) {
            // Fades the device image to 30% opacity while work is running and back to full opacity
            // when the user's input is awaited.
            _deviceImage.animate()
                    .alpha(0.30f)
                    .start();
        } else {
            _deviceImage.animate()
                    .alpha(1.0f)
                    .start();
        }
    }

    private void enableNextButton(final boolean enable) {
        _nextButton.setEnabled(enable);
        // A disabled next button is also made invisible but keeps its layout space, unlike the
        // help group, which is set to GONE.
        _nextButton.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    private void hideAllButtons() {
        enableNextButton(false);
    }

    private void showDeviceReadyButtons() {
        enableNextButton(true);
        hideGetHelpButton();
    }

    private void showProvisioningFinishedButtons() {
        enableNextButton(true);
        hideGetHelpButton();
    }

    @OnClick(R.id.provisioning_next_button)
    public void onNextButtonClicked() {
        // A true result finishes setup with the selected node; otherwise, if a node has been
        // found, the press selects it and onNext starts provisioning it.
        if (_provisioningResult != null && _provisioningResult) {
            Setup.provisioningSucceeded(_selectedNode);
        } else if (_discoveredNode != null) {
            _selectedNode = _discoveredNode;
            onNext();
        }
    }

    @OnClick(R.id.get_help_button)
    void onGetHelpClicked() {

        // The phase that is taking too long is judged from _selectedNode; for example, a scan
        // started at 1000 and help pressed at 61000 reports a scan running for 60000 milliseconds.
        if (_selectedNode == null) {

            long scanDuration = System.currentTimeMillis() - scanStartTimeMillis;

            onProvisioningFailure("DISCOVERY_TAKING_TOO_LONG", "Scan was running for " + scanDuration + " milliseconds");
        } else {
            long provisionDuration = System.currentTimeMillis() - provisionStartTimeMillis;
            onProvisioningFailure("UPDATE_TAKING_TOO_LONG", "Provisioning was running for " + provisionDuration + " milliseconds");

        }
    }

    private void onLostUnprovisionedNode() {
        // The node is cleared before the dialog appears, and OK re-runs onNext, which with no node
        // selected restarts searching.
        _discoveredNode = null;
        final AlertDialog lostNodeDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.setup_provisioning_connection_error))
                .setMessage(getActivity().getString(R.string.setup_provisioning_connection_error_message))
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNext();
                    }
                })
                .create();
        lostNodeDialog.show();
    }

    private void stopScanningForNodes() {
        if (_scanSubscription != null) {
            _scanSubscription.unsubscribe();
        }
        // The flag is cleared even when no subscription exists, so a later scan can start.
        _scanning = false;
    }

    private void showGetHelpButtonAfterDelay(final long delay, final TimeUnit timeUnit) {
        // Help is hidden at once, and any earlier timer is cancelled so only the latest delay
        // counts.
        hideGetHelpButton();

        // Wait for the given delay, then show the "Get help" button
        if (_getHelpTimeoutSubscription != null) {
            _getHelpTimeoutSubscription.unsubscribe();
        }
        // Observable.empty() emits nothing and completes after the delay, so onCompleted shows the
        // button; a delay of 1 minute shows it 60 seconds later, and an error shows it as well.
        _getHelpTimeoutSubscription = Observable.empty()
                .delay(delay, timeUnit)
                .compose(RxLifecycleAndroid.<Object>bindFragment(lifecycle()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        showGetHelpButton();
                    }

                    @Override
                    public void onError(final Throwable e) {
                        showGetHelpButton();
                    }

                    @Override
                    public void onNext(final Object o) {

                    }
                });
    }

    private void showGetHelpButton() {
        // Showing help also disables and hides the next button.
        enableNextButton(false);
        _getHelpGroup.setVisibility(View.VISIBLE);
    }

    private void hideGetHelpButton() {
        _getHelpGroup.setVisibility(View.GONE);
    }

    private void scanForUnprovisionedNodes(@NonNull final LocalNodeDiscovery scanner) {

        // A scan that is already running is left alone, so repeated calls do not stack
        // subscriptions.
        if (!_scanning) {
            _scanning = true;

            // Start new scan
            if (_scanSubscription != null) {
                _scanSubscription.unsubscribe();
            }

            ProvisioningClient.log(ProvisionEvent.startDiscovery, null, null, null);
            _scanSubscription = scanner.scanForUnprovisionedDevices()
                    .compose(RxLifecycleAndroid.<LocalNodeResponse>bindFragment(lifecycle()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<LocalNodeResponse>() {
                        @Override
                        public void onCompleted() {
                            // Completion only clears the flag and does not restart scanning.
                            _scanning = false;
                        }

                        @Override
                        public void onError(final Throwable error) {
                            // Losing the found node clears scanning and shows the lost-node
                            // dialog; any other error goes to the setup error screen as
                            // DISCOVERY_ERROR.
                            if (error instanceof LocalNodeDiscovery.LostLocalNodeException) {
                                fail("lost node");
                                _scanning = false;
                                onLostUnprovisionedNode();
                            } else {
                                String reason = "DISCOVERY_ERROR";
                                fail(reason);
                                Log.e(TAG, reason);
                                Setup.setupError(getHelpInfo(reason, error.getMessage()));
                                _scanning = false;
                            }
                        }

                        // Logs a discovery failure with the last discovered node's id and version,
                        // or with nulls when no node has been found.
                        private void fail(String error) {
                            ProvisioningClient.logError(ProvisionEvent.startDiscovery, error,
                                    (_discoveredNode != null ? _discoveredNode.hwId : null),
                                    null, (_discoveredNode != null ? _discoveredNode.version : null));
                        }

                        @Override
                        public void onNext(@NonNull final LocalNodeResponse node) {
                            onDeviceDiscovered(node);
                        }
                    });
        }
    }

    /**
     * Phase kept in _currentState: SEARCHING when scanning starts, SUCCESS on success, and null
     * after a wifi loss.
     */
    private enum ProvisioningState {
        PRE_LAUNCH, SEARCHING, PROVISIONING, SUCCESS, FAILURE
    }

    @Subscribe
    public void onRetryRequested(Setup.RetrySetupEvent event) {
        retryProvisioning();
    }

    private void retryProvisioning() {
        // Clearing both fields sends onNext back into discovery; the discovered node is kept until
        // the next scan result replaces it.
        _selectedNode = null;
        _provisioningResult = null;
        onNext();
    }
}
