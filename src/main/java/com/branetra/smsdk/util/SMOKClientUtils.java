/*
 * Turns a PKCS#12 stream and its passphrase into TLS components: key managers that present the
 * client key, and a trust manager backed by an in-memory store of certificates taken from the same
 * file.
 */
package com.branetra.smsdk.util;

import com.branetra.smsdk.client.CommonNameCheckingTrustManager;
import com.branetra.smsdk.client.TLSComponents;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

public class SMOKClientUtils {

    /**
     * Client key managers from the PKCS#12; trust from the CA certificates it holds (its
     * certificate entries and the key entry's chain above the client certificate), checked by a
     * CommonNameCheckingTrustManager so the server certificate's CN must equal commonName.
     */
    public static TLSComponents loadTLSComponents(InputStream p12, String passphrase, String commonName)
            throws GeneralSecurityException, IOException {
        // The same passphrase opens the file and unlocks its private keys.
        char[] password = passphrase.toCharArray();
        KeyStore clientStore = KeyStore.getInstance("PKCS12");
        clientStore.load(p12, password);

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(clientStore, password);

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store; a KeyStore must be loaded before entries can
        // be added.
        trustStore.load(null, null);
        for (String alias : Collections.list(clientStore.aliases())) {
            if (clientStore.isCertificateEntry(alias)) {
                trustStore.setCertificateEntry(alias, clientStore.getCertificate(alias));
            } else {
                Certificate[] chain = clientStore.getCertificateChain(alias);
                // Index 0 is the client's own certificate and is skipped; e.g. a chain of leaf,
                // intermediate and root adds alias-ca-1 and alias-ca-2, and a key entry with no
                // chain adds nothing.
                for (int i = 1; chain != null && i < chain.length; i++) {
                    trustStore.setCertificateEntry(alias + "-ca-" + i, chain[i]);
                }
            }
        }

        return new TLSComponents(keyManagerFactory.getKeyManagers(),
                new TrustManager[]{new CommonNameCheckingTrustManager(commonName, trustStore)});
    }
}
