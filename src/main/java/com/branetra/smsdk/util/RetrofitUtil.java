/*
 * Builds a Retrofit instance for a base URL on the given OkHttp client, converting bodies with
 * Wire and then LoganSquare and returning calls as RxJava Observables.
 */
package com.branetra.smsdk.util;

import com.branetra.smsdk.converter.WireConverterFactory;
import com.github.aurae.retrofit2.LoganSquareConverterFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

/**
 * Builds the SDK's Retrofit clients: Wire first, then LoganSquare, with Observable return types.
 */
public class RetrofitUtil {
    public static Retrofit buildRetrofitClient(OkHttpClient client, String baseUrl) {
        // Retrofit asks converter factories in the order they were added, so Wire is tried before
        // LoganSquare. The base URL must end in "/" or Retrofit rejects it.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(WireConverterFactory.create())
                .addConverterFactory(LoganSquareConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }
}
