/*
 * Lets callers ask whether a share is being handled, get its Intent, and finish it.
 */
package com.soldetra.syncapp.data;

import android.content.Intent;

public interface IncomingShareManager {
    boolean isHandlingShare();
    Intent getIntent();
    void finish();
}
