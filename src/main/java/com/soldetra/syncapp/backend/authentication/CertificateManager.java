/*
 * Fetches the client's private key, client certificate and CA certificate as PEM text, plus a root
 * volume ID, from the REST client, and keeps one instance per auth token. loadCertificates returns
 * the cached instance or builds one through loadFromAccounts, which runs parseJson and then stores
 * the volume ID in Settings. truststore and keystore convert the PEM strings into KeyStore
 * objects. Both read the fields that parseJson fills, so they need a successful load first.
 */
package com.soldetra.syncapp.backend.authentication;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state about the current certificates.
 */
public class CertificateManager {
    private static final String TAG = Log.getLogTag(CertificateManager.class);

    /**
     * One manager per auth token, read and written only inside the synchronized loadCertificates;
     * no code in this class removes entries.
     */
    @NonNull
    private static Map<String, CertificateManager> cachedCerts = new HashMap<>();
    /**
     * PEM text taken from the server JSON; these stay null until parseJson succeeds.
     */
    private String key, cert, caCert;
    private String rootVolumeId;

    private static CertificateFactory certFactory;
    static {
        Security.addProvider(new BouncyCastleProvider());
        try {
            certFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new RuntimeException("Cannot get correct SSL factories");
        }
    }


    /**
     * Synchronized so two callers with the same token cannot both fetch. The map key is the
     * argument, but the fetch uses whatever token SMAccountManager returns. The instance is stored
     * only after loadFromAccounts returns, so if it throws, nothing is cached and the next call
     * tries again.
     */
    @NonNull
    public static synchronized CertificateManager loadCertificates(String authtoken)
            throws IOException, PublicAPIError{
        CertificateManager ret = cachedCerts.get(authtoken);
        if (ret == null) {
            ret = new CertificateManager();
            ret.loadFromAccounts();
            cachedCerts.put(authtoken, ret);
        }
        return ret;
    }


    /**
     * Any IOException from the fetch or from parseJson propagates before Settings is touched, so
     * the last volume ID changes only after a successful parse.
     */
    public void loadFromAccounts() throws IOException, PublicAPIError {
        String authToken = SMAccountManager.get().getAuthToken();
        if (authToken == null) {
            throw new PublicAPIError("not logged in");
        }
        String json = SMRestClient.getClientCerts(authToken);
        parseJson(json);
        Settings.get().setLastVolumeId(rootVolumeId);
    }


    /**
     * Loading with null creates an empty store. Every certificate in both PEM strings, client
     * first and then CA, becomes a trusted entry.
     */
    @NonNull
    public KeyStore truststore() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        KeyStore trustStore;
        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);

        PEMParser[] parsers = {
                new PEMParser(new StringReader(getCert())),
                new PEMParser(new StringReader(getCaCert()))
        };
        for (PEMParser pp : parsers) {
            X509CertificateHolder holder;
            while ((holder = (X509CertificateHolder) pp.readObject()) != null) {
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(
                        new ByteArrayInputStream(holder.getEncoded()));
                // The alias uses the current entry count, so entries come out as "0:trust-cert",
                // "1:trust-cert" and so on, and each add increases the size, which keeps aliases
                // distinct.
                trustStore.setCertificateEntry(trustStore.size() + ":trust-cert", cert);
            }
        }
        return trustStore;
    }


    /**
     * Creates and serializes a keystore with client certs
     */
    @Nullable
    public KeyStore keystore() {
        String authToken = SMAccountManager.get().getAuthToken();

        if (authToken == null) {
            return null;
        }

        KeyStore store = null;
        try {
            PEMParser pkp = new PEMParser(new StringReader(getKey()));
            PEMKeyPair pk = (PEMKeyPair) pkp.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            KeyPair kp = converter.getKeyPair(pk);

            store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, authToken.toCharArray());

            PEMParser[] parsers = {new PEMParser(new StringReader(getCert())),
                    new PEMParser(new StringReader(getCaCert()))};
            List<Certificate> certificateList = new ArrayList<>();
            for (PEMParser pp : parsers) {
                X509CertificateHolder holder;
                while ((holder = (X509CertificateHolder) pp.readObject()) != null) {
                    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(
                            new ByteArrayInputStream(holder.getEncoded()));
                    certificateList.add(cert);
                }
            }

            // The chain attached to the private key lists the client certificates first and then
            // the CA certificates, in the order the parsers read them.
            store.setKeyEntry("space-pk",
                              kp.getPrivate(),
                              authToken.toCharArray(),
                              certificateList.toArray(new Certificate[certificateList.size()]));
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Log.e(TAG, "An exception occurred", e);
            store = null;
        }
        return store;
    }


    /**
     * Malformed JSON is logged in full only when the text does not contain "key", which keeps
     * private-key material out of the log. A missing field, a volume ID array with more than one
     * entry, or an empty array (getString(0) throws) all end as IOException.
     */
    private void parseJson(@NonNull String json) throws IOException {
        JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            if (!json.contains("\"key\"")) {
                Log.e(TAG, "Got JSON error loading certs: '" + e + "'\n" + json);
            } else { // avoid leaking certificate info
                Log.e(TAG,
                      "Got invalid json loading certs: '" + e + "' - but it contained \"key\", not dumping data");
            }
            throw new IOException(e);
        }
        try {
            key = object.getString("key");
            cert = object.getString("cert");
            caCert = object.getString("ca_cert");

            JSONArray volumeIds = object.getJSONArray("fs_volume_ids");

            // Exactly one volume ID is accepted: more than one is rejected here, and zero fails on
            // the getString(0) below.
            if (volumeIds.length() > 1) {
                IOException e =
                        new IOException("Multiple volume IDs are not allowed until the api specifies "
                                + "which one is the root volume");
                Log.wtf(TAG, e);
                throw e;
            }

            rootVolumeId = volumeIds.getString(0);
        } catch (JSONException e) {
            // The key value is replaced before the object is written to the log.
            if (object.has("key")) {
                try {
                    object.put("key", "[redacted]");
                } catch (JSONException e1) {
                    throw new IOException(e);
                }
            }
            Log.e(TAG, "got error reading cert json: " + e + "\n" + object.toString());
            throw new IOException(e);
        }
    }

    // Getters
    public String getCert() {
        return cert;
    }


    public String getCaCert() {
        return caCert;
    }


    public String getKey() {
        return key;
    }


    public String getRootVolumeId() {
        return rootVolumeId;
    }


    /**
     * Reads the current token from SMAccountManager each time, not the token this instance was
     * cached under.
     */
    @Nullable
    public String getAuthtoken() {
        return SMAccountManager.get().getAuthToken();
    }
}
