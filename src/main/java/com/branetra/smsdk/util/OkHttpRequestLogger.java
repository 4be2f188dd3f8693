/*
 * Builds an OkHttp interceptor that logs each call's method and URL before sending, then its
 * status code, final URL and elapsed milliseconds afterwards, adding headers only in dev mode. A
 * failed call is logged and its exception is rethrown unchanged.
 */
package com.branetra.smsdk.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Logs each request and its response through Timber; in dev mode the headers as well.
 */
public class OkHttpRequestLogger {
    public static Interceptor create(final boolean devMode) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Timber.d("--> %s %s%s", request.method(), request.url(), devMode ? "\n" + request.headers() : "");
                // nanoTime only measures intervals; the difference is truncated to whole
                // milliseconds, e.g. 1,500,000 ns logs as 1 ms.
                long start = System.nanoTime();
                Response response;
                try {
                    response = chain.proceed(request);
                } catch (IOException e) {
                    Timber.d("<-- failed %s: %s", request.url(), e);
                    throw e;
                }
                // The URL comes from the response's own request, which can differ from the one
                // logged before, e.g. after a redirect.
                Timber.d("<-- %d %s (%d ms)%s", response.code(), response.request().url(),
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start), devMode ? "\n" + response.headers() : "");
                return response;
            }
        };
    }
}
