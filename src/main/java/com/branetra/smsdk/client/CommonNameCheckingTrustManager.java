/*
 * Accepts an X.509 chain only if the leaf certificate's subject has a CN equal, ignoring case, to
 * the configured name and at least one platform trust manager built from the supplied key stores
 * accepts the chain. The constructor builds the delegate list once. Both check methods run
 * validateVolumeId first and then try each delegate in order, returning on the first success. With
 * no configured name every check fails, and getAcceptedIssuers merges the issuers of all
 * delegates.
 */
package com.branetra.smsdk.client;

import android.support.annotation.NonNull;

import com.branetra.smsdk.util.Strings;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import timber.log.Timber;

public class CommonNameCheckingTrustManager implements X509TrustManager {
    /**
     * Delegates are kept in key-store order; one key store can contribute several X509 managers,
     * and non-X509 managers are dropped.
     */
    @NonNull
    private ArrayList<X509TrustManager> trustManagers = new ArrayList<>();
    private final String _commonName;

    public CommonNameCheckingTrustManager(String commonName, @NonNull KeyStore... keystores) {
        _commonName = commonName;
        // Each key store gets its own factory using the default algorithm; any failure is rethrown
        // unchecked, so construction fails instead of yielding a partial list.
        for (KeyStore ks : keystores) {
            TrustManagerFactory tmfactory;
            try {
                tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmfactory.init(ks);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            final TrustManager[] managers = tmfactory.getTrustManagers();
            for (TrustManager manager : managers) {
                if (manager instanceof X509TrustManager) {
                    trustManagers.add((X509TrustManager) manager);
                }
            }
        }
    }

    /**
     * Returns false when no name is configured, returns true when the leaf's subject lists the
     * expected CN, and throws otherwise. The subject is rendered in canonical form and lowercased,
     * then split on commas or plus signs that have no backslash before them, so escaped separators
     * stay inside their value; for example "cn=box1,o=test" splits into "cn=box1" and "o=test" and
     * matches the name "Box1".
     */
    private boolean validateVolumeId(X509Certificate[] chain) throws CertificateException {
        if (!Strings.isNullOrEmpty(_commonName)) {
            X509Certificate maincert = chain[0];
            String canonicalDN = maincert.getSubjectX500Principal().getName("CANONICAL").toLowerCase();
            String expectedCommonName = "cn=" + _commonName.toLowerCase();
            if (!Arrays.asList(canonicalDN.split("(?<!\\\\)[,+]")).contains(expectedCommonName)) {
                CertificateException e = new CertificateException("\n!!!!!!!!\n" +
                        "!!!!!!!! VolumeID doesn't match, or dn invalid: expected volid: " +
                        expectedCommonName + " actual dn: " + canonicalDN);
                Timber.e("Volumeid check failed: " + e);
                throw e;
            }
            return true;
        }
        return false;
    }

    @Override
    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
        // A false result skips the delegates and falls through to the final throw, so a manager
        // built without a name rejects every client chain.
        if (validateVolumeId(chain)) {
            for (X509TrustManager manager : trustManagers) {
                try {
                    // One accepting delegate is enough; rejections from earlier delegates are only
                    // logged.
                    manager.checkClientTrusted(chain, authType);
                    // certificate verified, bail now, we're good!
                    return;
                } catch (CertificateException e) {
                    Timber.e(e, "Certificate failed to verify with one of the available sub-managers: " + e + " - " + manager);
                }
            }
        }

        // no common name to check against, or the chain wasn't trusted by any of the trustManagers
        throw new CertificateException();
    }

    @Override
    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
        // Same flow as checkClientTrusted: a CN mismatch propagates at once, while a delegate's
        // rejection is logged and the next delegate is tried.
        if (validateVolumeId(chain)) {
            for (X509TrustManager manager : trustManagers) {
                try {
                    manager.checkServerTrusted(chain, authType);
                    // certificate verified, bail now, we're good!
                    return;
                } catch (CertificateException e) {
                    Timber.e(e, "Certificate failed to verify with one of the available sub-managers: " + e + " - " + manager);
                }
            }
        }

        // no common name to check against, or the chain wasn't trusted by any of the trustManagers
        throw new CertificateException();
    }

    @NonNull
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Concatenates each delegate's issuers in delegate order; duplicates across delegates are
        // kept.
        ArrayList<X509Certificate> list = new ArrayList<>();
        for (X509TrustManager tm : trustManagers) {
            list.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }
        return list.toArray(new X509Certificate[list.size()]);
    }
}
