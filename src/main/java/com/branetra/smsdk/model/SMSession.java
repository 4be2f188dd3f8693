package com.branetra.smsdk.model;

import android.support.annotation.Nullable;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.branetra.persistentcookiejar.ClearableCookieJar;
import com.branetra.smsdk.util.Strings;

import java.io.IOException;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import timber.log.Timber;

/**
 * inflate must run before any other method. Every other method, reset included, dereferences
 * sessionModel or _cookieJar.
 */
public class SMSession {
    public static String SESSION_COOKIE_KEY = "session";

    protected ClearableCookieJar _cookieJar;
    @Nullable private SessionStorage _storage;
    private SMSessionModel sessionModel;

    @JsonObject
    public static class SMSessionModel {
        @JsonField
        public int version = 1;
        @JsonField
        public String sessionToken;
        @JsonField
        public boolean demoModeEnabled;
        @JsonField
        public String _accountsURL;
        @JsonField
        public String volumeId;
        @JsonField
        public SMAddress volumeAddress;
    }

    /**
     * The bridge between a {@link SMSession} and how it should persist data.
     */
    public interface SessionStorage {
        /**
         * saves the session model.
         *
         * @param smSessionModel the session object that will be saved
         */
        void saveSMSession(SMSessionModel smSessionModel) throws IOException;

        void clearAllData();

        @Nullable SMSessionModel getSMSessionModel();
    }

    /**
     * This method resets all stored information, this is useful when logging a user out and starting from a clean state.
     * It will delete any cookies in use and any stored session data.
     */
    public void reset(SessionStorage sessionStorage) {
        // The cookie jar from inflate is kept, but the storage is replaced by the one passed in.
        // The new empty model is not saved; the storage is only cleared.
        _cookieJar.clear();

        sessionModel = new SMSessionModel();
        _storage = sessionStorage;
        _storage.clearAllData();
    }

    /**
     * Sets the bridge on how to persist the session data and cookies
     */
    public void inflate(SessionStorage sessionStorage, ClearableCookieJar cookieJar) {
        _storage = sessionStorage;
        _cookieJar = cookieJar;

        // A null result means nothing was stored yet. The default model is saved at once so that
        // the next load finds it.
        sessionModel = _storage.getSMSessionModel();
        if( sessionModel == null ) {
            sessionModel = new SMSessionModel();
            saveSessionModel();
        }
    }

    public String getBaseUrl() {
        // An empty stored URL counts as unset and falls back to the default.
        return !Strings.isNullOrEmpty(sessionModel._accountsURL) ? sessionModel._accountsURL : System.getProperty("syncapp.sdk_accounts_url", "https://accounts.soldetra.com");
    }

    private void saveSessionModel() {
        if (_storage == null) {
            Timber.e("unable to save SMSession, no storage set!");
        } else {
            if( sessionModel == null ) {
                sessionModel = new SMSessionModel();
            }

            try {
                _storage.saveSMSession(sessionModel);
            } catch (IOException e) {
                // A failed save is only logged; the in-memory model is still used.
                Timber.e(e, "unable to save SMSession!");
            }
        }
    }

    public boolean isDemoModeEnabled() {
        return sessionModel.demoModeEnabled;
    }

    public boolean isValid() {
        // Demo mode counts as valid even with no session cookie.
        return sessionModel.demoModeEnabled || !Strings.isNullOrEmpty(getSessionToken());
    }

    @Nullable
    public String getSessionToken() {
        // The token comes from the cookie jar, not from sessionModel.sessionToken. The first
        // cookie matching the base URL and named SESSION_COOKIE_KEY is taken.
        List<Cookie> cookies = _cookieJar.loadForRequest(HttpUrl.parse(getBaseUrl()));
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (SESSION_COOKIE_KEY.equals(cookie.name())) {
                    return cookie.value();
                }
            }
        }

        return null;
    }
}
