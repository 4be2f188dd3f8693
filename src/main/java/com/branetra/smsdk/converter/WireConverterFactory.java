package com.branetra.smsdk.converter;

import retrofit2.Converter;

/**
 * Converter slot for Wire protocol-buffer messages. The SDK's services use no Wire message types,
 * so it declines every type and Retrofit moves on to the next factory (LoganSquare).
 */
public final class WireConverterFactory extends Converter.Factory {
    public static WireConverterFactory create() {
        return new WireConverterFactory();
    }

    private WireConverterFactory() {
    }
}
