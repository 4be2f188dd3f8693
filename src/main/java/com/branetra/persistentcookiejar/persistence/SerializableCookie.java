package com.branetra.persistentcookiejar.persistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

import timber.log.Timber;

/**
 * Writes a cookie as the hex string of its Java serialization, for storing in SharedPreferences.
 */
public class SerializableCookie implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient Cookie cookie;

    /**
     * Returns null if the cookie cannot be written.
     */
    public String encode(Cookie cookie) {
        this.cookie = cookie;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
        } catch (IOException e) {
            Timber.d(e, "IOException in encodeCookie");
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes.toByteArray()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.name());
        out.writeObject(cookie.value());
        // A session cookie (not persistent) is written with -1 as its expiry.
        out.writeLong(cookie.persistent() ? cookie.expiresAt() : -1L);
        out.writeObject(cookie.domain());
        out.writeObject(cookie.path());
        out.writeBoolean(cookie.secure());
        out.writeBoolean(cookie.httpOnly());
        out.writeBoolean(cookie.hostOnly());
    }
}
