/*
 * Builds one string from an iterator's remaining items, putting the separator only between
 * neighbouring items.
 */
package com.soldetra.syncapp.util;

import android.support.annotation.NonNull;

import java.util.Iterator;

public final class Joiner {
    private Joiner() {
    }

    /** Joins the remaining items with the separator between them. */
    @NonNull
    public static String joinOn(@NonNull Iterator<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        while (items.hasNext()) {
            sb.append(items.next());
            // Checking hasNext after appending leaves no trailing separator: items a, b with ","
            // give "a,b", and no items give "".
            if (items.hasNext()) sb.append(separator);
        }
        return sb.toString();
    }
}
