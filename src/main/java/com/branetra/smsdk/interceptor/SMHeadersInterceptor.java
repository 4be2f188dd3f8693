/*
 * Adds seven client-identification headers to each request passing through this OkHttp
 * interceptor, taking the values from an SMClientInfo and filtering them to printable ASCII first.
 * intercept rebuilds the request from a copy of the original's builder and passes the rebuilt
 * request down the chain, so the incoming Request object itself is not modified.
 */
package com.branetra.smsdk.interceptor;

import com.branetra.smsdk.model.SMClientInfo;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class SMHeadersInterceptor implements Interceptor {
    private final SMClientInfo _smClientInfo;

    public SMHeadersInterceptor(SMClientInfo smClientInfo) {
        _smClientInfo = smClientInfo;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        Request.Builder requestBuilder = original.newBuilder();
        // addHeader appends rather than replaces, so if the request already carries one of these
        // names it ends up with both values.
        requestBuilder.addHeader("X-SM-Client-Id", stripIllegalHeaderCharacters(_smClientInfo.deviceID()));
        requestBuilder.addHeader("X-SM-Client-Name", stripIllegalHeaderCharacters(_smClientInfo.clientName()));
        requestBuilder.addHeader("X-SM-Client-Os", stripIllegalHeaderCharacters(_smClientInfo.clientOS()));
        requestBuilder.addHeader("X-SM-Client-Codebase", stripIllegalHeaderCharacters(_smClientInfo.codebaseIdentifier()));
        requestBuilder.addHeader("X-SM-Client-Device-Type", stripIllegalHeaderCharacters(_smClientInfo.deviceType()));
        requestBuilder.addHeader("X-SM-Client-Core-Version", stripIllegalHeaderCharacters(_smClientInfo.clientCoreVersion()));
        requestBuilder.addHeader("X-SM-Client-Release-Version", stripIllegalHeaderCharacters(_smClientInfo.clientReleaseVersion()));

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }

    /**
     * Keeps only characters 32 through 126, so "ab\tcé" becomes "abc"; the input must be non-null
     * because length() is called on it, so every SMClientInfo getter has to return a string.
     */
    private String stripIllegalHeaderCharacters(String toStrip) {
        // headers can only have characters 32 to 126 inclusive
        StringBuilder builder = new StringBuilder(toStrip.length());

        for(int i=0,n=toStrip.length(); i < n; i++) {
            char ch = toStrip.charAt(i);

            // only allow regular "writable" characters, they start at 32 with a single space and go to ~ at 126
            if( ch > 31 && ch < 127) {
                builder.append(ch);
            }
        }

        return builder.toString();
    }
}
