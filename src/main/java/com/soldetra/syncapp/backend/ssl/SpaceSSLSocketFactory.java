package com.soldetra.syncapp.backend.ssl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

// Apache socket factory that creates its sockets from the given SSLContext
@SuppressWarnings("deprecation")
public class SpaceSSLSocketFactory extends SSLSocketFactory {

	private static final String TAG = Log.getLogTag(SpaceSSLSocketFactory.class);
	private SSLContext sslContext;

	public SpaceSSLSocketFactory(SSLContext sslContext) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(null, null, null);
		this.sslContext = sslContext;
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		return super.connectSocket(sock, host, port, localAddress, localPort, params);
	}

	public static class AdditionalKeyStoresTrustManager implements X509TrustManager {

		// These are the 'sub' trust managers which the aggregate trust
		// manager will use in order to validate certs appropriately
		@NonNull
		private ArrayList<X509TrustManager> trustManagers = new ArrayList<>();

		// Volume id the leaf certificate's CN must equal; null skips the check
		private String volumeId;

		public AdditionalKeyStoresTrustManager(String volumeId, @NonNull KeyStore... additionalkeyStores) {
			this.volumeId = volumeId;
			for (KeyStore keyStore : additionalkeyStores) {
				TrustManagerFactory tmfactory;
				try {
					tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmfactory.init(keyStore);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}

				// For each factory, grab every X509TrustManager out of it,
				// as we can't handle non-X509 mandates

				TrustManager[] managers = tmfactory.getTrustManagers();
				for (TrustManager manager : managers) {
					if (manager instanceof X509TrustManager) {
						this.trustManagers.add((X509TrustManager) manager);
					}
				}
			}
		}

		private void validateVolumeId(X509Certificate[] chain) throws CertificateException {
			if (volumeId == null) {
				Log.w(TAG, "NOT CHECKING VOLUME ID");
			} else {
				X509Certificate maincert = chain[0];
				String canonicalDN = maincert.getSubjectX500Principal().getName("CANONICAL").toLowerCase();
				String expectedCommonName = "cn=" + volumeId.toLowerCase();
				if (!Arrays.asList(canonicalDN.split("(?<!\\\\)[,+]")).contains(expectedCommonName)) {
					CertificateException e = new CertificateException("\n!!!!!!!!\n!!!!!!!! VolumeID doesn't match, or dn invalid: expected volid: " + expectedCommonName + " actual dn: " + canonicalDN);
					Log.e(TAG, "Volumeid check failed: " + e);
					throw e;
				}
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			validateVolumeId(chain);

			for (X509TrustManager manager : trustManagers) {
				try {
					manager.checkClientTrusted(chain, authType);
					// If this method returns without throwing a certificate exception,
					// the passed check must have succeeded, so we can return without
					// throwing an exception.

					return;
				} catch (CertificateException e) {
					// Ignore exceptions from the loop.  Only throw at the end if we know
					// for certain that no match could be made
					Log.d(TAG, "Certificate failed to verify with one of the available sub-managers: " + e + " - " + manager);
				}
			}

			// If we make it this far we know that the loop completed without being
			// able to find a matchup.  Throw an error so the error propagates to the user.
			throw new CertificateException();
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			validateVolumeId(chain);

			for (X509TrustManager manager : trustManagers) {
				try {
					manager.checkServerTrusted(chain, authType);
					// If this method returns without throwing a certificate exception,
					// the passed check must have succeeded, so we can return without
					// throwing an exception.

					return;
				} catch (CertificateException e) {
					// Ignore exceptions from the loop.  Only throw at the end if we know
					// for certain that no match could be made
					Log.d(TAG, "Certificate failed to verify with one of the available sub-managers: " + e + " - " + manager);
				}
			}

			// If we make it this far we know that the loop completed without being
			// able to find a matchup.  Throw an error so the error propagates to the user.
			throw new CertificateException();
		}

		@NonNull
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Collect the accepted issuers of every sub trust manager
			ArrayList<X509Certificate> list = new ArrayList<>();
			for (X509TrustManager tm : trustManagers) {
				list.addAll(Arrays.asList(tm.getAcceptedIssuers()));
			}

			return list.toArray(new X509Certificate[list.size()]);
		}
	}

	public static KeyManager[] createKeyManagers(@Nullable KeyStore keystore,
			 @Nullable String password)
			throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {
		if (keystore == null) {
			throw new IllegalArgumentException("Keystore may not be null");
		}
		KeyManagerFactory kmfactory = KeyManagerFactory
				.getInstance(KeyManagerFactory.getDefaultAlgorithm());

		kmfactory.init(keystore, password != null ? password.toCharArray() : null);
		return kmfactory.getKeyManagers();

	}

	/**
	 * @param additionalkeyStores keystores with CA certs that the current volume trusts
	 * @return x509 wraped
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	@NonNull
	public static TrustManager[] createTrustManagers(String volid, @NonNull KeyStore... additionalkeyStores) throws KeyStoreException, NoSuchAlgorithmException {
		if (additionalkeyStores.length == 0) {
			throw new IllegalArgumentException("You must supply a keystore");
		}

		return new TrustManager[]{new AdditionalKeyStoresTrustManager(volid, additionalkeyStores)};
	}
}
