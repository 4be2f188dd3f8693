/*
 * Lists provisioning milestones, each paired with the hyphenated string that ProvisionLogMessage
 * copies into its event field.
 */
package com.soldetra.syncapp.backend.restclient;

public enum ProvisionEvent {
    firstStart("first-start"),
    login("login"),
    startDiscovery("start-discovery"),
    finishDiscovery("finish-discovery"),
    startProvision("start-provision"),
    gotProvisionToken("got-provision-token"),
    deviceAssociated("device-associated"),
    finishProvision("finish-provision"),
    firstInodeReceived("first-inode-received");

    String event;

    ProvisionEvent(String event) {
        this.event = event;
    }
}
