package com.soldetra.syncapp.util;

import android.support.annotation.NonNull;
import android.os.SystemClock;

/**
 * Times a piece of work: {@link #stop()} throws {@link TimeoutError} when the work took longer
 * than the limit given to {@link #start(long)}, so its result is discarded.
 */
public final class Timeout {
    private final long deadline;

    private Timeout(long deadline) {
        this.deadline = deadline;
    }

    @NonNull
    public static Timeout start(long millis) {
        return new Timeout(SystemClock.elapsedRealtime() + millis);
    }

    public void stop() {
        if (SystemClock.elapsedRealtime() > deadline) {
            throw new TimeoutError();
        }
    }

    public static class TimeoutError extends RuntimeException {
        public TimeoutError() {
            super("timed out");
        }
    }
}
