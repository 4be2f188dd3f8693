package com.soldetra.syncapp.backend.authentication;

import com.soldetra.syncapp.util.Strings;
import com.branetra.persistentcookiejar.ClearableCookieJar;
import com.branetra.smsdk.model.SMSession;

import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookie jar of the SDK's authenticated client: every accounts and directory request carries the
 * app's auth token as the session cookie. The token lives in Settings (SMAccountManager), so
 * cookies the servers set are not kept, and clearing the jar drops the token.
 */
public class SMDVRCookieJar implements ClearableCookieJar {

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String authToken = SMAccountManager.get().getAuthToken();
        if (Strings.isNullOrEmpty(authToken)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Cookie.Builder()
                .name(SMSession.SESSION_COOKIE_KEY)
                .value(authToken)
                .hostOnlyDomain(url.host())
                .build());
    }

    @Override
    public void clear() {
        SMAccountManager.get().saveAuthToken(null);
    }
}
