/*
 * Lazily builds one CertificateManager and one BasicNodeResolver from it, keeping both in static
 * fields shared by every caller until clearClientInfo empties them. The methods that build or
 * clear the cache are synchronized, so concurrent first calls load the certificates only once.
 */
package com.soldetra.syncapp.backend.restclient;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.backend.authentication.CertificateManager;
import com.soldetra.syncapp.backend.discovery.BasicNodeResolver;
import com.soldetra.syncapp.backend.error.APIConnectionFailed;
import com.soldetra.syncapp.backend.error.PublicAPIError;

import java.io.IOException;

public class ClientManager {

    private ClientManager() {
    }


    @Nullable
    private static NodeClient cachedClient = null;
    @Nullable
    private static BasicNodeResolver cachedResolver = null;

    //certificates are loaded once and shared by the resolver
    @Nullable
    private static CertificateManager cachedCerts = null;

    @NonNull
    public synchronized static BasicNodeResolver getResolver(String authtoken) throws APIConnectionFailed, PublicAPIError {
        try {
            if (cachedCerts == null) {
                // Only the first caller's token is used; tokens passed on later calls are ignored
                // until the cache is cleared.
                cachedCerts = CertificateManager.loadCertificates(authtoken);
            }
            if (cachedResolver == null) {
                cachedResolver = new BasicNodeResolver(cachedCerts);
            }
            return cachedResolver;
        } catch (IOException e) {
            throw new APIConnectionFailed(e);
        }
    }

    @Nullable
    public static BasicNodeResolver getExistingResolver() {
        return cachedResolver;
    }

    @Nullable
    public synchronized static CertificateManager getCerts(String authtoken) throws APIConnectionFailed, PublicAPIError {
        // Called for its side effect of loading the certificates and the resolver together.
        getResolver(authtoken);
        return cachedCerts;
    }

    public synchronized static void clearClientInfo() {
        cachedCerts = null;
        cachedResolver = null;
        cachedClient = null;
    }

}
