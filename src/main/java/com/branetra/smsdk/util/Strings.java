/*
 * Null-or-empty test for strings; a string of spaces counts as non-empty.
 */
package com.branetra.smsdk.util;

import android.support.annotation.Nullable;

public final class Strings {
    private Strings() {
    }

    public static boolean isNullOrEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }
}
