package com.branetra.smsdk.model;

/**
 * Values sent as headers on every request. None may be null, since the interceptor calls length()
 * on each one.
 */
public interface SMClientInfo {
    String deviceID();

    String clientName();

    String clientOS();

    String codebaseIdentifier();

    String deviceType();

    /**
     * returns the version of the sm-core library
     */
    String clientCoreVersion();

    /**
     * returns the version of the application using the sm-core library
     */
    String clientReleaseVersion();
}
