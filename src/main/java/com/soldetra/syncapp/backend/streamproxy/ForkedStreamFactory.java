/*
 * Declares a factory that builds a ForkedStream from a request's header properties.
 */
package com.soldetra.syncapp.backend.streamproxy;

import java.util.Properties;

public interface ForkedStreamFactory {
	ForkedStream createForkedStream(Properties requestHeaders);
}
