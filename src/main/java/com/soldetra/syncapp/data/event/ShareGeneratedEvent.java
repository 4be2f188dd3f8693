/*
 * Carries the link string that a share or gallery request returned.
 */
package com.soldetra.syncapp.data.event;

public class ShareGeneratedEvent {
    public final String url;
    public ShareGeneratedEvent(String url) {
        this.url = url;
    }
}
