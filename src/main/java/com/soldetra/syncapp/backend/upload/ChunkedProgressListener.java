/*
 * Converts per-request byte counts from the HTTP layer into one overall percentage across a
 * multi-chunk upload. Calls to transferred() report progress within the current request on top of
 * a base offset. The uploader advances that offset with addAmountTransferred() after each finished
 * or skipped chunk. The callback fires only when the integer percentage changes.
 */
package com.soldetra.syncapp.backend.upload;

import android.content.Context;

import com.soldetra.syncapp.backend.restclient.CountingOutputStream;

public class ChunkedProgressListener implements CountingOutputStream.ProgressListener {

    private long transferredOffset = 0;
    private long totalSize;
    private int percentTransferred = 0;
    private final Context context;
    private ChunkedFileUpload.ProgressCallback callback;

    ChunkedProgressListener(Context context, long totalSize, ChunkedFileUpload.ProgressCallback callback) {
        this.totalSize = totalSize;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onBeforeRequest(long requestSize) {
    }

    @Override
    public void transferred(long num) {
        // With a total of 10,000,000, an offset of 8,000,000 and 500,000 bytes sent, the result is
        // (int)(0.85 * 100) = 85.
        int percentTransferred = (int) (((float) (transferredOffset + num) / (float) totalSize) * 100.0f);
        // The callback may be null, and repeated equal percentages are suppressed.
        if (callback != null && this.percentTransferred != percentTransferred) {
            callback.onProgress(percentTransferred);
            this.percentTransferred = percentTransferred;
        }
    }

    /**
     * Should be called only after a chunk completes, so that transferred() counts restart from the
     * new base.
     */
    public void addAmountTransferred(long num) {
        transferredOffset += num;
    }
}
