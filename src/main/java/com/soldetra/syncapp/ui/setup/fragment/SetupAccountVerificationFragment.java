/*
 * Runs the account check step of device setup. On each resume it shows a waiting state, fetches
 * the user's details off the main thread and handles the result on the main thread. A failed
 * request, or a filesystem with a root volume that isn't initialized yet, goes to Setup.setupError
 * with a HelpInfo cause code. Otherwise setDisplay either finishes the step through
 * Setup.accountVerified or, for a user who needs an installer and isn't provisioned, shows
 * instructions and enables the next button. Tapping that button finishes the step with the stored
 * _userSelf.
 */
package com.soldetra.syncapp.ui.setup.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.data.model.UserSelf;
import com.soldetra.syncapp.ui.setup.Setup;
import com.soldetra.syncapp.ui.setup.SetupActivity;
import com.soldetra.syncapp.ui.widget.MonkeyProgressWheel;
import com.soldetra.syncapp.util.Strings;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;
import com.trello.rxlifecycle.components.support.RxFragment;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SetupAccountVerificationFragment extends RxFragment {

    @NonNull
    public static SetupAccountVerificationFragment newInstance(@Nullable UserSelf userSelf) {
        final Bundle arguments = new Bundle();
        final SetupAccountVerificationFragment fragment = new SetupAccountVerificationFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @InjectView(R.id.account_verification_progress_wheel) MonkeyProgressWheel _progressBar;
    @InjectView(R.id.account_verification_check_icon) ImageView _checkIcon;

    @InjectView(R.id.account_verification_done_button) Button _nextButton;

    @InjectView(R.id.account_verification_stage_list) View _stageList;
    @InjectView(R.id.account_verification_title_text) TextView _title;
    @InjectView(R.id.account_verification_done_instructions) TextView _instructions;


    /**
     * Kept so onDestroy can stop a request that is still running.
     */
    private Subscription _accountVerifySubscriber;
    /**
     * Set by setDisplay; it is the value passed to Setup.accountVerified.
     */
    private UserSelf _userSelf;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_account_verification, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ButterKnife.inject(this, view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to the fragment resets the screen and starts a new
        // request.
        verifyAccountDetails();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_accountVerifySubscriber != null) {
            _accountVerifySubscriber.unsubscribe();
        }
    }

    private void verifyAccountDetails() {
        // Waiting state: the next button is disabled so the step can't be finished while the check
        // runs.
        _progressBar.setVisibility(View.VISIBLE);
        _checkIcon.setVisibility(View.INVISIBLE);
        _nextButton.setEnabled(false);
        _stageList.setVisibility(View.INVISIBLE);
        _title.setText(R.string.provisioning_verify_account_volume);
        _instructions.setText(getActivity().getString(R.string.setup_verification_one_moment));

        final SMAccountManager accountManager = SMAccountManager.get();
        // bindFragment ends the subscription at the lifecycle event that matches the one it
        // started in, here pause after resume. subscribeOn moves the request to the io scheduler,
        // and observeOn brings the callbacks back to the main thread where the views are changed.
        _accountVerifySubscriber = accountManager.getUserDetails()
                .compose(RxLifecycleAndroid.<UserSelf>bindFragment(lifecycle()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserSelf>() {
                    @Override
                    public void onCompleted() {
                        // Do nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        // We got an error from the server checking for UserSelf
                        String extraInfo;
                        // A PublicAPIError adds its toString() text; any other error adds its
                        // message, which may be null.
                        if (e instanceof PublicAPIError) {
                            PublicAPIError publicAPIError = (PublicAPIError) e;
                            extraInfo = publicAPIError.toString();
                        } else {
                            extraInfo = e.getMessage();
                        }
                        // ACCOUNT_VERIFICATION_OTHER covers any failure of the request itself,
                        // with the error text carried as extra info.
                        Setup.setupError(new SetupActivity.HelpInfo("", 0, "", "ACCOUNT_VERIFICATION_OTHER", extraInfo));
                    }

                    @Override
                    public void onNext(@NonNull UserSelf userSelf) {
                        // All three checks must hold to report WAITING_ON_FILESYSTEM. A null
                        // filesystem, an empty root volume id or an initialized filesystem all go
                        // to setDisplay.
                        if(userSelf.getFilesystem() != null &&
                                !Strings.isNullOrEmpty(userSelf.getFilesystem().getRootVolumeId()) &&
                                !userSelf.getFilesystem().isInitialized()) {
                            // The filesystem has a root volume but is not initialized yet
                            Setup.setupError(new SetupActivity.HelpInfo("", 0, "", "WAITING_ON_FILESYSTEM", null));
                        } else {
                            setDisplay(userSelf);
                        }
                    }
                });
    }

    private void setDisplay(@NonNull UserSelf userSelf) {
        _userSelf = userSelf;
        // Example: requiresInstaller true and provisioned false shows the instructions and waits
        // for a tap. requiresInstaller false, or provisioned true, finishes the step at once.
        if (userSelf.isRequiresInstaller() && !userSelf.isProvisioned()) {
            // If they are a branetra customer but not provisioned, show instructions to go to branetra to provision their device.
            showBranetraInstructions();
        } else {
            onPreLaunchFinished();
        }
    }

    @OnClick(R.id.account_verification_done_button)
    public void onNextClicked() {
        // The button is enabled by the instructions screen, which shows after setDisplay has
        // stored _userSelf.
        onPreLaunchFinished();
    }

    private void onPreLaunchFinished() {
        Setup.accountVerified(_userSelf);
    }

    private void showBranetraInstructions() {
        // Undoes the waiting state from verifyAccountDetails.
        _progressBar.setVisibility(View.INVISIBLE);
        _checkIcon.setVisibility(View.VISIBLE);
        _nextButton.setEnabled(true);
        _stageList.setVisibility(View.VISIBLE);
        _title.setText(getString(R.string.provisioning_non_progress_done_text));
        _instructions.setText(getString(R.string.provisioning_non_progress_done_instructions));
    }
}
