/*
 * Retry guard that throws RetryAbortError when OfflineManager reports offline mode, or when Wi-Fi
 * was required but is not connected at the moment of the check.
 */
package com.soldetra.syncapp.backend.upload;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.error.RetryAbortError;
import com.soldetra.syncapp.backend.filemonitor.OfflineManager;
import com.soldetra.syncapp.backend.restclient.SMHTTP;

public class ManualUploadCheckCallback implements SMHTTP.RetryCheckCallback {
	private final boolean _requireWifi;


	public ManualUploadCheckCallback(boolean requireWifi) {
		_requireWifi = requireWifi;
	}

	/**
	 * Takes the Wi-Fi state at construction as the requirement. A callback made while on Wi-Fi
	 * aborts later if Wi-Fi drops, and one made off Wi-Fi never checks it.
	 */
	public ManualUploadCheckCallback() {
		this(SyncApplication.getContext().getConnectionStatus().isWifiConnected());
	}

	@Override
	public void check() throws RetryAbortError {
		boolean wifiConnected = SyncApplication.getContext().getConnectionStatus().isWifiConnected();

		if(_requireWifi && !wifiConnected) {
			throw new RetryAbortError();
		}

		if(OfflineManager.getOffline()) {
			throw new RetryAbortError();
		}
	}
}
