/*
 * Formats microsecond timestamps and byte counts for display.
 */
package com.soldetra.syncapp.util;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DisplayUtil
{
    @NonNull
    private static SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());

    private DisplayUtil() {
    }

    public static String prettyDate(long dateMicros) {
        Log.checkTimeMicros("sm:DisplayUtil", "prettyDate", dateMicros);
        // Dividing by 1000 turns microseconds into the milliseconds that SimpleDateFormat expects.
        return sdf.format(dateMicros / 1000);
    }

    public static String humanReadableByteCount(long nBytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (nBytes < unit) return nBytes + " B";
        // exp is the whole power of the unit: 1536 with si false gives exp 1, prefix Ki and "1.5
        // KiB". Counts below the unit, negatives included, return early as plain bytes.
        int exp = (int) (Math.log(nBytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", nBytes / Math.pow(unit, exp), pre);
    }
}
