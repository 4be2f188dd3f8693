/*
 * Passes a response body's type and length through unchanged and wraps its source so that every
 * read reports progress to the listener. The wrapped source is built on the first source() call
 * and returned on later calls, so all reads share one running total rather than each wrapper
 * counting from zero.
 */
package com.branetra.smsdk.service;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and reports to the listener, after each read, how many bytes have been
 * read so far; done is true once the source is exhausted.
 */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    private final ResponseBody _responseBody;
    private final ProgressListener _progressListener;
    private BufferedSource _bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        _responseBody = responseBody;
        _progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return _responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return _responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (_bufferedSource == null) {
            _bufferedSource = Okio.buffer(new ForwardingSource(_responseBody.source()) {
                // Counts bytes over all reads through this one wrapper.
                private long _totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // -1 marks the end of the stream and must not lower the total; e.g. reads of
                    // 8192, then 1808, then -1 report 8192, 10000 and 10000, the last with done
                    // true.
                    _totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // contentLength is passed on as the wrapped body gives it, -1 when unknown, so
                    // a listener cannot always work out a fraction. The listener is also called on
                    // the final read that returns -1.
                    _progressListener.update(_totalBytesRead, _responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            });
        }
        return _bufferedSource;
    }
}
