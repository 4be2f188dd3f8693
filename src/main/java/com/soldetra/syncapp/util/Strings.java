package com.soldetra.syncapp.util;

import android.support.annotation.Nullable;

public final class Strings {
    private Strings() {
    }

    public static boolean isNullOrEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    /** With trim set, a string of only whitespace counts as empty too. */
    public static boolean isNullOrEmpty(@Nullable String s, boolean trim) {
        return s == null || (trim ? s.trim() : s).isEmpty();
    }
}
