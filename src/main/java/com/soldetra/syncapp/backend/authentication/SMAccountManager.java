package com.soldetra.syncapp.backend.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.data.model.UserSelf;
import com.soldetra.syncapp.ui.activity.LogoutProgressActivity;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.Strings;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The signed-in account: its auth token (kept in Settings), login, the user's details and logout.
 * One instance per application, from SyncApplication.getAccountManager().
 */
public class SMAccountManager {
    private static final String TAG = Log.getLogTag(SMAccountManager.class);
    // A file of its own, so that what logout clears from Settings survives here.
    private static final String PREVIOUS_USER_PREFS = "previous_user";

    /**
     * Posted on SyncApplication.bus when new user details are stored in Settings.
     */
    public static class UserDetailsChangedEvent {
    }

    /**
     * Who was signed in before the last logout.
     */
    public static class PreviousUserInfo {
        public final String email;
        public final String deviceName;

        public PreviousUserInfo(String email, String deviceName) {
            this.email = email;
            this.deviceName = deviceName;
        }
    }

    private final SyncApplication _application;

    public SMAccountManager(SyncApplication application) {
        _application = application;
    }

    @NonNull
    public static SMAccountManager get() {
        return SyncApplication.getContext().getAccountManager();
    }

    public boolean hasAccount() {
        return !Strings.isNullOrEmpty(getAuthToken());
    }

    @Nullable
    public String getAuthToken() {
        return Settings.get().getAuthToken();
    }

    public void saveAuthToken(String authToken) {
        Settings.get().setAuthToken(authToken);
    }

    /**
     * Emits the auth token. A refused login fails with the server's message; an answer without a
     * token fails with a message of its own. Network errors such as UnknownHostException pass
     * through unchanged.
     */
    public Observable<String> authenticateUser(final String email, final String password) {
        return Observable.fromCallable(() -> {
            String authToken = SMRestClient.authenticate(email, password);
            if (authToken == null) {
                throw new SMRestClient.AuthenticationException("Could not sign in. Please check your email and password.");
            }
            return authToken;
        });
    }

    /**
     * Fetches /users/self, stores the display name and email in Settings and posts a
     * UserDetailsChangedEvent.
     */
    public Observable<UserSelf> getUserDetails() {
        return Observable.fromCallable(() -> {
            String authToken = getAuthToken();
            if (authToken == null) {
                throw new PublicAPIError("not logged in");
            }
            UserSelf userSelf = SMRestClient.getUserSelf(authToken);
            Settings settings = Settings.get();
            String displayName = userSelf.getDisplayName();
            if (displayName != null) {
                settings.setUserDisplayName(displayName);
            }
            settings.setUserEmail(userSelf.getEmail());
            SyncApplication.bus.post(new UserDetailsChangedEvent());
            return userSelf;
        });
    }

    /**
     * Null if nobody has logged out on this device yet.
     */
    @Nullable
    public PreviousUserInfo getPreviousUserInfo() {
        SharedPreferences prefs = previousUserPrefs();
        String email = prefs.getString("email", null);
        return email == null ? null : new PreviousUserInfo(email, prefs.getString("deviceName", null));
    }

    /**
     * Remembers the user for the next login, shows the logout screen while
     * SyncApplication.logout() clears everything, then starts the app afresh.
     */
    public void logout(final Activity activity) {
        Settings settings = Settings.get();
        if (settings.getUserEmail() != null) {
            previousUserPrefs().edit()
                    .putString("email", settings.getUserEmail())
                    .putString("deviceName", settings.getAndroidDeviceName())
                    .commit();
        }
        activity.startActivity(new Intent(activity, LogoutProgressActivity.class));
        _application.logout()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> SyncApplication.relaunchApp(activity), e -> {
                    Log.e(TAG, "error while logging out", e);
                    SyncApplication.relaunchApp(activity);
                });
    }

    private SharedPreferences previousUserPrefs() {
        return _application.getSharedPreferences(PREVIOUS_USER_PREFS, Context.MODE_PRIVATE);
    }
}
