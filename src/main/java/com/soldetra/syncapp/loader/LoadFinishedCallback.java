/*
 * Receives a loader's results and says which loader and listening state apply.
 */
package com.soldetra.syncapp.loader;

import android.support.annotation.Nullable;

public interface LoadFinishedCallback<D> {
    void onLoadFinished(@Nullable D data);

    @Nullable
    CachedLoader getLoader();

    boolean isListening();
}
