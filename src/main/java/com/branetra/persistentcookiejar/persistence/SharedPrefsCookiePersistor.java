/*
 * Writes OkHttp cookies into Android SharedPreferences, one string entry per cookie, and can wipe
 * every stored entry. Entries are keyed by scheme, domain, path and name through createCookieKey,
 * so a later cookie with the same key overwrites the earlier entry.
 */
package com.branetra.persistentcookiejar.persistence;

import android.content.SharedPreferences;

import java.util.Collection;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor implements CookiePersistor {

    /**
     * Must be assigned before saveAll or clear runs; nothing in this class sets it.
     */
    protected SharedPreferences sharedPreferences;

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A cookie is stored if it matches a fixed URL, if its lowercased domain contains a fixed
        // substring, or if it is persistent; session cookies that pass neither of the first two
        // tests are skipped.
        for (Cookie cookie : cookies) {
            if (cookie.matches(HttpUrl.parse("https://cloudvault.example"))) {
                editor.putString(createCookieKey(cookie), new SerializableCookie().encode(cookie));
            } else if (cookie.domain().toLowerCase().contains("homeguard")) {
                editor.putString(createCookieKey(cookie), new SerializableCookie().encode(cookie));
            } else if (cookie.persistent()) {
                editor.putString(createCookieKey(cookie), new SerializableCookie().encode(cookie));
            }
        }
        // All puts from the loop are written as one batch, and apply commits it asynchronously.
        editor.apply();
    }

    private static String createCookieKey(Cookie cookie) {
        return createCookieHostString(cookie) + "|" + cookie.name();
    }

    protected static String createCookieHostString(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path();
    }

    @Override
    public void clear() {
        sharedPreferences.edit().clear().apply();
    }
}
