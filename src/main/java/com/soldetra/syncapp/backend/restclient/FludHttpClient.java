/*
 * Builds an Apache DefaultHttpClient that talks TLS to a volume using key and trust material from
 * a CertificateManager. getVolumeHttpClient delegates to getHttpClient, which creates an
 * SSLContext from key and trust managers and registers https on the given port and plain http on
 * port 80. It also converts the timeouts from seconds to milliseconds and puts everything behind a
 * thread-safe connection manager. Checked security exceptions raised during setup come out as
 * IOException.
 */
package com.soldetra.syncapp.backend.restclient;

import android.support.annotation.NonNull;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.CertificateManager;
import com.soldetra.syncapp.backend.ssl.SpaceSSLSocketFactory;
import com.soldetra.syncapp.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FludHttpClient extends DefaultHttpClient {
    private final static String TAG = Log.getLogTag(FludHttpClient.class);

    public FludHttpClient(ClientConnectionManager cm, HttpParams params) {
        super(cm, params);
    }


    @NonNull
    public static FludHttpClient getVolumeHttpClient(@NonNull CertificateManager certs, int port,
                                                     double connTimeoutS, double dataTimeoutS) throws IOException {
        return getHttpClient(certs, port, connTimeoutS, dataTimeoutS);
    }


    //get a validated client for talking with that volume based on the cert
    @NonNull
    private static FludHttpClient getHttpClient(@NonNull CertificateManager ctx,
                                                int port,
                                                double connTimeoutS,
                                                double dataTimeoutS) throws IOException {

        // The trust managers are built for the root volume, so a null ID fails with
        // NullPointerException before any TLS setup.
        String volumeID = ctx.getRootVolumeId();
        if (volumeID == null) {
            throw new NullPointerException("volumeid should never be null here");
        }

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The auth token is passed along with the keystore when the key managers are created.
            KeyManager[] keymngrs = SpaceSSLSocketFactory.createKeyManagers(ctx.keystore(), ctx.getAuthtoken());
            TrustManager[] trustmngrs = SpaceSSLSocketFactory.createTrustManagers(volumeID, ctx.truststore());
            sslContext.init(keymngrs, trustmngrs, new SecureRandom());

            SpaceSSLSocketFactory sf = new SpaceSSLSocketFactory(sslContext);

            // Will allow both IP and DNS names during https
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            SchemeRegistry registry = new SchemeRegistry();
            // Only https uses the custom factory and the volume port; plain http URLs go to port
            // 80 with an ordinary socket.
            registry.register(new Scheme("https", sf, port));
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));


            // initialize connection manager with required https scheme
            HttpParams params = new BasicHttpParams();
            // Seconds become milliseconds by truncation. For example, 2.5 s gives 2500 ms, and
            // 0.0004 s gives 0, which HttpConnectionParams treats as no timeout.
            int timeoutConnectionMs = (int) (1000.0 * connTimeoutS);
            HttpConnectionParams.setConnectionTimeout(params, timeoutConnectionMs);
            int timeoutSocketMs = (int) (1000.0 * dataTimeoutS);
            HttpConnectionParams.setSoTimeout(params, timeoutSocketMs);
            // The connection timeout also bounds how long a request waits to obtain a connection
            // from the manager.
            ConnManagerParams.setTimeout(params, timeoutConnectionMs);
            // A thread-safe manager lets one client serve requests from several threads over
            // pooled connections.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            FludHttpClient fhc = new FludHttpClient(ccm, params);
            // Every request from this client carries the app's user agent string.
            fhc.getParams().setParameter(CoreProtocolPNames.USER_AGENT, SyncApplication.getContext().getUserAgent());
            return fhc;
        } catch (CertificateException 
                | KeyStoreException 
                | UnrecoverableKeyException 
                | KeyManagementException 
                | NoSuchAlgorithmException e) {
            // All five setup exceptions are logged and rethrown wrapped in IOException, so callers
            // handle one exception type.
            Log.wtf(TAG, e);
            throw new IOException(e);
        }
    }
}
