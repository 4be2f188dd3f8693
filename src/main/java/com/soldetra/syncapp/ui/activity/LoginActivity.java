/*
 * Signs the user in with an email and password, then finishes with RESULT_OK once an auth token is
 * saved. Reactive streams over the two text fields and authenticatingSubject enable the login
 * button only while the email matches, the password is non-empty and no request runs; the
 * forgot-password button is disabled only while a request runs. handleLogin shows a blocking
 * progress dialog and runs authenticateUser on the io scheduler. LoginSubscriber takes the result
 * on the main thread and either reports a connection or credential error or records the user and
 * finishes. All subscriptions share _subscriptions, which onDestroy releases.
 */
package com.soldetra.syncapp.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.restclient.ProvisionEvent;
import com.soldetra.syncapp.backend.restclient.ProvisioningClient;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.Strings;

import java.net.UnknownHostException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends Activity {
    private static final String TAG = Log.getLogTag(LoginActivity.class);

    /**
     * These five fields are assigned directly by the injector during ButterKnife.inject, so they
     * must stay visible to it rather than private.
     */
    @InjectView(R.id.login_email_entry)
    EditText _emailField;
    @InjectView(R.id.login_password_entry)
    EditText _passwordField;
    @InjectView(R.id.login_button)
    Button _loginButton;
    @InjectView(R.id.login_forgot_password_button)
    Button _forgotPasswordButton;
    @InjectView(R.id.login_view_terms)
    TextView termsView;

    /**
     * True while an authentication request is in flight; starts at false. As a BehaviorSubject it
     * replays its latest value to each new subscriber, so combineLatest has a state from the
     * start. handleLogin sets it true, and onCompleted, onConnectionError and onCredentialError
     * set it back.
     */
    @NonNull
    private BehaviorSubject<Boolean> authenticatingSubject = BehaviorSubject.create(false);
    /**
     * Holds every open subscription, including the one that dismisses the progress dialog, so
     * onDestroy can release them together.
     */
    @NonNull
    private CompositeSubscription _subscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the font library's default before setContentView inflates the layout, so views
        // without their own fontPath attribute get this font.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/IntCircularPTT-Black.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );

        setContentView(R.layout.activity_login);
        // Must follow setContentView, since the injector looks views up in the inflated layout;
        // the three calls after it use the injected fields.
        ButterKnife.inject(this);
        // With an existing account this starts InitialConfigActivity and finishes this activity,
        // but the setup calls below still run.
        verifySingleAccount();
        configureFieldVerification();
        updateTermsText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Besides stopping the field streams and result delivery, this runs the action added in
        // handleLogin, dismissing a dialog still showing.
        _subscriptions.unsubscribe();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the font library apply fontPath attributes as views are
        // inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //region Actions

    @OnClick(R.id.login_button)
    public void handleLogin() {
        String email = _emailField.getText().toString().trim();
        String password = _passwordField.getText().toString();

        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setTitle(getString(R.string.logging_in));
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so it closes only through LoginSubscriber or the dismiss action added
        // below.
        progressDialog.setCancelable(false);

        progressDialog.show();

        // Disables both buttons through the streams from configureFieldVerification, so a second
        // request cannot start while this one runs.
        authenticatingSubject.onNext(true);

        _subscriptions.add(SMAccountManager.get().authenticateUser(email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoginSubscriber(progressDialog, email))
        );
        // Unsubscribing _subscriptions in onDestroy runs this action, closing the dialog if the
        // activity goes away before a result arrives.
        _subscriptions.add(Subscriptions.create(progressDialog::dismiss));
    }

    //endregion Actions

    //region Login related code
    private void verifySingleAccount() {
        if (SMAccountManager.get().hasAccount()) {
            Toast.makeText(this, "Only one account is supported. To change accounts, " +
                    "please remove the old account first, then add a new one", Toast.LENGTH_LONG).show();
            // Go back to InitialConfigActivity
            startActivity(new Intent(this, InitialConfigActivity.class));
            finish();
        }
    }

    /**
     * Each RxTextView stream adds its own text watcher per subscriber, so validEmailObservable,
     * subscribed here and inside combineLatest, watches the field twice.
     */
    private void configureFieldVerification() {
        // email
        final Observable<Boolean> validEmailObservable = RxTextView.afterTextChangeEvents(_emailField)
                .map((TextViewAfterTextChangeEvent event) -> event.editable().toString().trim())
                .map((String email) -> Patterns.EMAIL_ADDRESS.matcher(email).matches());
        // Not trimmed: a password of only spaces counts as valid.
        final Observable<Boolean> validPasswordObservable = RxTextView.afterTextChangeEvents(_passwordField)
                .map((TextViewAfterTextChangeEvent event) -> event.editable().toString())
                .map((String password) -> password.length() > 0);
        // combineLatest emits only after every source has emitted, then on each change. Example: a
        // matching email, password "x" and authenticating false give true; when handleLogin pushes
        // true the result turns false.
        final Observable<Boolean> loginEnabledObservable = Observable.combineLatest(validEmailObservable, validPasswordObservable, authenticatingSubject, (Boolean emailValid, Boolean passwordValid, Boolean isSearching) -> emailValid && passwordValid && !isSearching);
        _subscriptions.add(
                validEmailObservable
                        .subscribe((Boolean valid) -> {
                            if (valid == null) {
                                _emailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            } else if (valid == false) {
                                // The third argument is the right-hand slot, so the cross or check
                                // icon appears after the text and is replaced on each change.
                                _emailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sm_x_r, 0);
                            } else {
                                _emailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_sm_check_gr, 0);
                            }
                        }));

        _subscriptions.add(loginEnabledObservable
                .subscribe((Boolean enabled) -> _loginButton.setEnabled(enabled)));

        // Depends only on the request state, not on the field contents.
        _subscriptions.add(authenticatingSubject.subscribe((Boolean authenticating) -> _forgotPasswordButton.setEnabled(!authenticating)));
    }

    /**
     * Builds "prefix terms" with only the terms part clickable and styled. Example: a 10-character
     * prefix becomes 11 with the space, so for 5-character terms both spans cover 11 up to 16.
     */
    private void updateTermsText() {
        CharSequence terms = getText(R.string.login_terms_end);
        // Concatenating with " " turns the prefix into a plain String, dropping any styling in
        // that resource.
        CharSequence prefix = getText(R.string.login_terms_prefix) + " ";
        SpannableStringBuilder str = new SpannableStringBuilder()
                .append(prefix)
                .append(terms);

        str.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onViewTerms();
            }

            // Left empty so the span skips the default link underline and color, leaving the look
            // to the TextAppearanceSpan.
            @Override
            public void updateDrawState(TextPaint ds) {
            }
        }, prefix.length(), terms.length() + prefix.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new TextAppearanceSpan(this, R.style.MonkeyFormPageTertiaryLink),
                prefix.length(), terms.length() + prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        termsView.setMovementMethod(new LinkMovementMethod());
        termsView.setText(str);
    }

    private void onConnectionError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.connection_error_dialog_title))
                .setMessage(getString(R.string.connection_error_dialog_message))
                .setPositiveButton(getString(R.string.setup_wifi_settings), (DialogInterface dialog, int which) -> SyncApplication.showWifiSettings(this))
                .setNegativeButton(getString(R.string.dialog_cancel), null);
        builder.create().show();

        // Resetting the flag re-enables the buttons so the user can retry after fixing the
        // connection.
        authenticatingSubject.onNext(false);
    }

    private void onCredentialError(String errorMessage) {
        // setError draws the icon with whatever bounds it already has, so they are set to its
        // intrinsic size first.
        Drawable icon = getResources().getDrawable(R.drawable.icon_sm_x_r);
        if (icon != null) {
            int width = icon.getIntrinsicWidth();
            int height = icon.getIntrinsicHeight();
            icon.setBounds(0, 0, width, height);
        }

        _passwordField.requestFocus();
        // Moves the cursor to the end so the user can edit the password straight away.
        _passwordField.setSelection(_passwordField.length());
        // The message is the exception's message from onError.
        _passwordField.setError(errorMessage, icon);

        authenticatingSubject.onNext(false);
    }

    //endregion Login Related Actions

    //region Click Handler

    @OnClick(R.id.login_forgot_password_button)
    public void onForgotPassword() {
        String url = getResources().getString(R.string.login_forgot_url);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    public void onViewTerms() {
        String url = getResources().getString(R.string.login_terms_url);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    //endregion

    //region Final login
    private void finishLogin(String authToken) {
        // The token is saved before the activity finishes with RESULT_OK.
        SMAccountManager.get().saveAuthToken(authToken);

        setResult(RESULT_OK);
        finish();
    }

    //endregion

    private void checkForSameUser(@NonNull String email) {
        // The placeholder label is replaced on both branches below, so the sent event always says
        // whether the user changed.
        HitBuilders.EventBuilder gabuilder = new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("Login")
                .setLabel("Unknown whether new login");
        SMAccountManager.PreviousUserInfo ui = SMAccountManager.get().getPreviousUserInfo();
        boolean sameUser = (ui != null && !Strings.isNullOrEmpty(ui.email) && email.equals(ui.email));
        LocalFileInformation localFileInformation = new LocalFileInformation(this);
        // Upload state is reset only for a new user.
        if (!sameUser) {
            localFileInformation.resetUploads();
            Log.w(TAG, "User changed, clearing upload information");
            gabuilder.setLabel("Changed from previous username");
        } else {
            // A returning user gets back the device name stored with the previous user info.
            Settings.get().setAndroidDeviceName(ui.deviceName);
            gabuilder.setLabel("Not changed from previous username");
        }
        SyncApplication.getContext().getTracker().send(gabuilder.build());
    }

    /**
     * Carries the dialog and trimmed email from handleLogin so the handlers can close one and
     * record the other.
     */
    private class LoginSubscriber extends Subscriber<String> {
        private final ProgressDialog _progressDialog;
        private final String _email;

        public LoginSubscriber(ProgressDialog progressDialog, String email) {
            _progressDialog = progressDialog;
            _email = email;
        }

        @Override
        public void onCompleted() {
            // Clears the flag when the stream completes; on failure onConnectionError or
            // onCredentialError clear it instead.
            authenticatingSubject.onNext(false);
        }

        @Override
        public void onError(@NonNull Throwable e) {
            _progressDialog.dismiss();
            ProvisioningClient.logError(ProvisionEvent.login, e.toString(), null, null, null);
            Log.v(TAG, "error logging in", e);
            // An UnknownHostException thrown directly or as the immediate cause gets the
            // connection dialog. Any other failure, deeper wrapping included, is shown as a
            // credential error on the password field.
            if (e.getCause() instanceof UnknownHostException || e instanceof UnknownHostException) { //sign-in has been wrapped.
                onConnectionError();
            } else {
                onCredentialError(e.getMessage());
            }
        }

        @Override
        public void onNext(String authToken) {
            _progressDialog.dismiss();
            // Runs before the new email is written to Settings below.
            checkForSameUser(_email);
            Settings.get().setUserEmail(_email);
            Settings.get().setFirstInodeReceived(false);
            ProvisioningClient.log(ProvisionEvent.login, null, _email, null);
            finishLogin(authToken);
        }
    }
}
