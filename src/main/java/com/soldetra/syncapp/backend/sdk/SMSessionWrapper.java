/*
 * Adapts the SDK session so its token always comes from the account manager: get builds an
 * instance and inflates it from the given storage and cookie jar, and a session counts as valid
 * only while that token is non-empty.
 */
package com.soldetra.syncapp.backend.sdk;

import android.support.annotation.Nullable;

import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.util.Strings;
import com.branetra.persistentcookiejar.ClearableCookieJar;
import com.branetra.smsdk.model.SMSession;

public class SMSessionWrapper extends SMSession {

	public static SMSession get(SessionStorage settings, ClearableCookieJar cookieJar) {
		SMSession instance = new SMSessionWrapper();

		instance.inflate(settings, cookieJar);
		return instance;
	}

	@Nullable
	@Override
	public String getSessionToken() {
		return SMAccountManager.get().getAuthToken();
	}

	@Override
	public boolean isValid() {
		return !Strings.isNullOrEmpty(getSessionToken());
	}
}
