/*
 * Holds a set of objects and ties their registration on the application bus to its owner's
 * lifecycle: resumed registers them all, paused unregisters them all.
 */
package com.soldetra.syncapp.util;

import android.support.annotation.NonNull;

import com.soldetra.syncapp.SyncApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps its objects registered on {@link SyncApplication#bus} only between resumed() and
 * paused() of its owner.
 */
public class ScopedBus {
    /**
     * A set, so an object given twice is kept once.
     */
    private final Set<Object> objects = new HashSet<>();
    private boolean active;

    public void register(@NonNull Object object) {
        // add is false for a known object, so nothing is registered twice; while paused, the
        // object is only remembered.
        if (objects.add(object) && active) {
            SyncApplication.bus.register(object);
        }
    }

    public void resumed() {
        // The guard keeps repeated calls from registering everything again.
        if (active) return;
        active = true;
        for (Object object : objects) {
            SyncApplication.bus.register(object);
        }
    }

    public void paused() {
        if (!active) return;
        active = false;
        for (Object object : objects) {
            SyncApplication.bus.unregister(object);
        }
    }
}
