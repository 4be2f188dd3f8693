/*
 * Logs each message twice: to android.util.Log, and through the synchronized write method as a
 * timestamped line in a file that moves aside to one backup once it passes 1 MiB. Every level
 * method passes its message to a three-argument form that does both, writing the level letter V,
 * D, I, W, E, or A for wtf. The checkTime helpers only warn through w, so a time in the wrong unit
 * shows up in both outputs. exportLogs reads the same two files that write produces, older part
 * first.
 */
package com.soldetra.syncapp.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Observable;

/**
 * The app's logging: each line goes to android.util.Log and to a log file in the app's files
 * directory (logs/sm.log, with the previous part in logs/sm.log.1), which exportLogs hands on.
 */
public final class Log {
    /**
     * Size in bytes (1,048,576) beyond which write renames sm.log to sm.log.1 and starts a new
     * file.
     */
    private static final long MAX_LOG_FILE_BYTES = 1024 * 1024;
    /**
     * Month-day and time to milliseconds, e.g. 02-03 08:15:00.123; only used inside the
     * synchronized write, since SimpleDateFormat must not be used by threads at once.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Open appender on logFile; null before the first write and after any failure, which makes the
     * next write reopen the file.
     */
    @Nullable private static PrintWriter writer;
    /**
     * Path the writer was opened on, compared with the current path so a changed files directory
     * gets a new writer.
     */
    @Nullable private static File logFile;

    private Log() {
    }

    @NonNull
    public static String getLogTag(@NonNull Class<?> cls) {
        // For example, this class gives the tag sm:Log, the same prefix that TimberSMTree adds.
        return "sm:" + cls.getSimpleName();
    }

    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    public static void v(String tag, String msg, @Nullable Throwable tr) {
        android.util.Log.v(tag, msg, tr);
        write('V', tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, @Nullable Throwable tr) {
        android.util.Log.d(tag, msg, tr);
        write('D', tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, @Nullable Throwable tr) {
        android.util.Log.i(tag, msg, tr);
        write('I', tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, @Nullable Throwable tr) {
        android.util.Log.w(tag, msg, tr);
        write('W', tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, @Nullable Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        write('E', tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        // The cast picks the Throwable overload; a bare null would be ambiguous with the
        // String-detail overload.
        wtf(tag, msg, (Throwable) null);
    }

    public static void wtf(String tag, @NonNull Throwable tr) {
        // The exception's message becomes the log text and may be null.
        wtf(tag, tr.getMessage(), tr);
    }

    public static void wtf(String tag, String msg, String detail) {
        // Joined with one space, e.g. "bad" and "42" log "bad 42", with no throwable.
        wtf(tag, msg + " " + detail);
    }

    public static void wtf(String tag, String msg, @Nullable Throwable tr) {
        android.util.Log.wtf(tag, msg, tr);
        write('A', tag, msg, tr);
    }

    /** Warns when a time in microseconds is not between 1973 and 2286 (likely the wrong unit). */
    public static void checkTimeMicros(String tag, String label, @Nullable Long micros) {
        checkTime(tag, label, micros, 1000000L, "microseconds");
    }

    public static void checkTimeMillis(String tag, String label, @Nullable Long millis) {
        checkTime(tag, label, millis, 1000L, "milliseconds");
    }

    public static void checkTimeSeconds(String tag, String label, @Nullable Long seconds) {
        checkTime(tag, label, seconds, 1L, "seconds");
    }

    private static void checkTime(String tag, String label, @Nullable Long value, long perSecond, String unit) {
        // Accepts 10^8 to 10^10 seconds scaled by perSecond: 1391415300000 given to
        // checkTimeMillis lies between 10^11 and 10^13 and passes, while the same number given to
        // checkTimeSeconds exceeds 10^10 and warns. A null value is not checked.
        if (value != null && (value < 100000000L * perSecond || value > 10000000000L * perSecond)) {
            w(tag, label + " = " + value + " does not look like a time in " + unit);
        }
    }

    /**
     * Merges the log file parts into one file in the cache directory and copies it to
     * cache/exported_logs/SM_ExportedLog.txt (served by the app's FileProvider), emitting that file.
     */
    @NonNull
    public static Observable<File> exportLogs(@NonNull Activity activity) {
        final File merged = new File(activity.getCacheDir(), "logs_merged.txt");
        final File destination = new File(activity.getCacheDir(), "exported_logs");
        File current = file(activity);
        // Cleared before merging so each export starts without an earlier merged file.
        merged.delete();
        // The .1 part holds older lines than sm.log, so it goes first to keep the merged file in
        // time order.
        return FileUtils.mergeFilesAndExport(new File[]{new File(current.getPath() + ".1"), current}, merged.getPath())
                .flatMap(file -> {
                    ExportLogOnSubscribe onSubscribe = new ExportLogOnSubscribe();
                    onSubscribe.source = file;
                    onSubscribe.destination = destination;
                    return Observable.create(onSubscribe);
                });
    }

    @NonNull
    private static File file(@NonNull Context context) {
        // Resolved on every call from the context, so write notices if the path changes.
        return new File(new File(context.getFilesDir(), "logs"), "sm.log");
    }

    /**
     * Synchronized because writer and logFile are static state shared by log calls from any
     * thread.
     */
    private static synchronized void write(char level, String tag, String msg, @Nullable Throwable tr) {
        try {
            Context context = SyncApplication.getContext();
            // Until the application context exists, lines reach only android.util.Log.
            if (context == null) {
                return;
            }
            File file = file(context);
            // Reopens when there is no writer, when the path differs from the one opened, or when
            // the file has grown past the limit; the size is checked on every line.
            if (writer == null || !file.equals(logFile) || file.length() > MAX_LOG_FILE_BYTES) {
                if (writer != null) {
                    writer.close();
                }
                // After the rename, file still names sm.log, so the FileWriter below starts a new
                // file there.
                if (file.length() > MAX_LOG_FILE_BYTES) {
                    file.renameTo(new File(file.getPath() + ".1"));
                }
                logFile = file;
                // Creates the logs directory on first use, before FileWriter opens a file inside
                // it.
                file.getParentFile().mkdirs();
                // Append mode keeps lines from earlier runs.
                writer = new PrintWriter(new FileWriter(file, true));
            }
            // For example "02-03 08:15:00.123 W/sm:Log: message".
            writer.println(FORMAT.format(new Date()) + " " + level + "/" + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(writer);
            }
            // Flushed per line so the file holds every line when exportLogs reads it.
            writer.flush();
        } catch (Exception e) {
            // Logging never throws to its caller; dropping the writer makes the next call try to
            // reopen.
            writer = null;
        }
    }
}
