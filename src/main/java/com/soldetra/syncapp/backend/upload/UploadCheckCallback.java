/*
 * Retry guard that throws RetryAbortError whenever the connection status, checked against the
 * current Settings on every call, says uploads are not allowed, so a setting or network change
 * takes effect at the next retry.
 */
package com.soldetra.syncapp.backend.upload;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.error.RetryAbortError;
import com.soldetra.syncapp.backend.restclient.SMHTTP;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Log;

public class UploadCheckCallback implements SMHTTP.RetryCheckCallback {
	private static final String TAG = Log.getLogTag(UploadCheckCallback.class);

	@Override
	public void check() throws RetryAbortError {
		boolean uploadsEnabled = SyncApplication.getContext().getConnectionStatus().canUpload(Settings.get());

		if(!uploadsEnabled) {
			throw new RetryAbortError();
		}
	}
}
