/*
 * Contract for saving a batch of OkHttp cookies and for wiping everything saved.
 */
package com.branetra.persistentcookiejar.persistence;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookiePersistor {
    void saveAll(Collection<Cookie> cookies);
    void clear();
}
