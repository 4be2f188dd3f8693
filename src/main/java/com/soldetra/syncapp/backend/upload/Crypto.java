package com.soldetra.syncapp.backend.upload;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Crypto {
    private Crypto() {
    }

    /**
     * SHA-256 of the rest of the stream, in URL-safe base64 without line breaks (it goes into
     * request paths). The stream is read to its end but not closed.
     */
    @NonNull
    static String sha256_b64(@NonNull InputStream in) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            digest.update(buf, 0, n);
        }
        return Base64.encodeToString(digest.digest(), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
