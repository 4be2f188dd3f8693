/*
 * Holds the two addresses known for one device, a local and a public SMAddress, in final fields
 * that are set in the constructor and read through getters.
 */
package com.branetra.smsdk.model;

public class SMDeviceConnectionInfo {
    private final SMAddress _localAddress;
    private final SMAddress _publicAddress;

    public SMDeviceConnectionInfo(SMAddress localAddress, SMAddress publicAddress) {
        _localAddress = localAddress;
        _publicAddress = publicAddress;
    }

    public SMAddress getLocalAddress() {
        return _localAddress;
    }

    public SMAddress getPublicAddress() {
        return _publicAddress;
    }
}
