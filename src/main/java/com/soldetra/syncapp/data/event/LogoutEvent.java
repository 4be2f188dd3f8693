package com.soldetra.syncapp.data.event;

/**
 * Carries no data, so receivers react to the type alone.
 */
public class LogoutEvent {
    /** Event is only a signal */
    public LogoutEvent() {
    }
}
