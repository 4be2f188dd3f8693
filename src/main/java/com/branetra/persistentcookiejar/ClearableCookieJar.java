package com.branetra.persistentcookiejar;

import okhttp3.CookieJar;

/**
 * A CookieJar whose cookies can all be dropped at once, as SMSession.reset does on logout.
 */
public interface ClearableCookieJar extends CookieJar {
    void clear();
}
