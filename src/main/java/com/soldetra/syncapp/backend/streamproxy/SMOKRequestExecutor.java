/*
 * Fetches a file from the resolved volume over HTTPS with OkHttp on behalf of the stream proxy.
 * execute splits the path made by buildRequestPath into content id and file name, installs client
 * certificates once, resolves the volume address, stores a session cookie holding the auth token,
 * and requests the volume's publicapi download link. Installing certificates builds a client key
 * store and a trust store from PEM strings and caches the resulting socket factory. getClient
 * plugs that factory, the header interceptor and the in-memory cookie jar into each client it
 * builds, and kill clears the cookies, the factory and the installed flag.
 */
package com.soldetra.syncapp.backend.streamproxy;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.CertificateManager;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.discovery.VolumeAddress;
import com.soldetra.syncapp.backend.error.APIConnectionFailed;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.restclient.ClientManager;
import com.soldetra.syncapp.backend.ssl.SpaceSSLSocketFactory;
import com.soldetra.syncapp.data.model.FileObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import timber.log.Timber;

public class SMOKRequestExecutor implements StreamProxy.ActualRequestExecutor {
	public static int PROXY_PORT = 8888;
	/**
	 * Shared base client; getClient copies its configuration through newBuilder on every call, so
	 * per-executor settings never touch it.
	 */
	private static OkHttpClient client = new OkHttpClient();
	/**
	 * Keeps cookies in memory keyed by the URL's authority string, holding one list per authority;
	 * loading returns that list without checking expiry, path or domain.
	 */
	private static class SMCookieJar implements CookieJar {
		private Map<String, List<Cookie>> _storage = new HashMap<>();

		public void clearAllCookies () {
			_storage.clear();
		}

		@Override
		public void saveFromResponse (HttpUrl url, List<Cookie> cookies) {
			// A save replaces the whole list for that authority, so cookies from a response
			// displace the session cookie until addSessionCookie stores it again on the next
			// execute.
			String authority = url.uri().getAuthority();
			_storage.put(authority, cookies);
		}

		@Override
		public List<Cookie> loadForRequest (HttpUrl url) {
			String authority = url.uri().getAuthority();
			List<Cookie> cookies = _storage.get(authority);
			// Unknown authorities yield an empty list rather than null.
			if (cookies == null) {
				cookies = Collections.emptyList();
			}

			return cookies;
		}
	}

	/**
	 * Set only by kill; execute logs an error when it is set but carries on with the request.
	 */
	private boolean dead = false;
	private final SMCookieJar _cookieManager = new SMCookieJar();

	/**
	 * Resetting _certsInstalled and both socket factories makes the next execute fetch
	 * certificates and build a new SSL context, and clearing the jar drops the stored session
	 * cookie.
	 */
	public void kill() {
		dead = true;
		_cookieManager.clearAllCookies();
		_certsInstalled = false;
		socketFactory = null;
		_cachedSocketFactory = null;
	}

	/**
	 * Built once by getSocketFactory and returned on later calls until kill clears it;
	 * socketFactory holds the same object once installCerts has run.
	 */
	private SSLSocketFactory _cachedSocketFactory;
	/**
	 * Guards the certificate fetch in execute; it is set only after installCerts returns without
	 * throwing, so a failed attempt is tried again on the next call.
	 */
	private boolean _certsInstalled;
	private SSLSocketFactory socketFactory;

	/**
	 * Builds a new client per call with a 10 second connect timeout and a 1 minute read timeout.
	 * Until installCerts has run, socketFactory is null and the platform default TLS setup and
	 * hostname check apply.
	 */
	public OkHttpClient getClient() {
		OkHttpClient.Builder builder = client.newBuilder();
		// As a network interceptor it runs for each request that goes out on the network,
		// redirects included.
		builder.networkInterceptors().add(interceptor);
		builder.cookieJar(_cookieManager);
		builder.connectTimeout(10, TimeUnit.SECONDS);
		builder.readTimeout(1, TimeUnit.MINUTES);

		if (socketFactory != null) {
			builder.sslSocketFactory(socketFactory);

			// The trust manager pins the volume id, so host names are not checked
			builder.hostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify (String hostname, SSLSession session) {
					return true;
				}
			});
		}

		return builder.build();
	}

	/**
	 * Replaces the User-Agent with the given string and adds identification headers from the
	 * application: device id, model info as both name and device type, Android release, a fixed
	 * codebase value, and the full version for both version headers.
	 */
	public class UserAgentInterceptor implements Interceptor {
		private final String userAgent;

		public UserAgentInterceptor (String userAgent) {
			this.userAgent = userAgent;
		}

		@Override
		public Response intercept (Interceptor.Chain chain) throws IOException {
			Request originalRequest = chain.request();
			SyncApplication application = SyncApplication.getContext();
			String fullVersion = application.getFullVersion();
			String modelInfo = SyncApplication.getModelInfo();
			// removeHeader comes first because addHeader appends; the X-SM headers also use
			// addHeader, so a copy already on the request stays next to the new one.
			Request requestWithUserAgent = originalRequest.newBuilder()
					.removeHeader("User-Agent")
					.addHeader("User-Agent", userAgent)
					.addHeader("X-SM-Client-Id", application.getDeviceID())
					.addHeader("X-SM-Client-Name", modelInfo)
					.addHeader("X-SM-Client-Os", Build.VERSION.RELEASE)
					.addHeader("X-SM-Client-Codebase", "android")
					.addHeader("X-SM-Client-Device-Type", modelInfo)
					.addHeader("X-SM-Client-Core-Version", fullVersion)
					.addHeader("X-SM-Client-Release-Version", fullVersion)
					.build();
			return chain.proceed(requestWithUserAgent);
		}
	}

	/**
	 * The user agent is read once when the executor is created, while the other header values are
	 * read on every request.
	 */
	private UserAgentInterceptor interceptor = new UserAgentInterceptor(SyncApplication.getContext().getUserAgent());

	/**
	 * Produces the form execute splits; encoding turns a slash in the name into %2F, so content id
	 * 42 and name "a b/c.txt" give "42/a%20b%2Fc.txt", which splits back into exactly two parts.
	 */
	public static String buildRequestPath(String contentId, String fileName) {
		return contentId + "/" + Uri.encode(fileName);
	}

	@Override
	public Response execute(Headers headers, String requestPath) throws APIConnectionFailed, PublicAPIError, IOException {
		if (dead) {
			Timber.e("calling execute on SMOKRequestExecutor after it has been killed!!!!!");
		}
		String authToken = SMAccountManager.get().getAuthToken();
		// Only the first two segments are used, and a path without a slash makes requestParts[1]
		// throw ArrayIndexOutOfBoundsException.
		String[] requestParts = requestPath.split("/");
		String contentId = requestParts[0];
		String fileName = Uri.decode(requestParts[1]);

		// Certificates are fetched with the current token on the first call after creation or
		// kill; any failure is wrapped in PublicAPIError and leaves the flag false.
		if (! _certsInstalled) {
			CertificateManager certs;
			try {
				certs = ClientManager.getCerts(authToken);
				installCerts(certs, authToken);
			} catch (CertificateException | IOException | KeyStoreException | KeyManagementException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
				throw new PublicAPIError(e);
			}

			_certsInstalled = true;
		}

		// The address is resolved on every request, so the cookie host and the URL follow the
		// volume's current base.
		final VolumeAddress volumeAddress = ClientManager.getResolver(authToken).resolve();
		if (volumeAddress == null) {
			throw new APIConnectionFailed("could not resolve address");
		}

		try {
			// The cookie is stored for the volume host before the call so the jar attaches it to
			// this request.
			addSessionCookie(volumeAddress.getUrlBase(), authToken);
		} catch (URISyntaxException e) {
			throw new PublicAPIError("syntax exception encountered while setting authentication", e);
		}

		// Build the path to the file.
		String fileDownloadLink = FileObject.buildDownloadLink(contentId, fileName);
		String url = volumeAddress.getUrlBase() + "/publicapi" + fileDownloadLink;
		final Request request = new Request.Builder().url(url).headers(headers).build();
		return execute(request);
	}

	/**
	 * Goes through getClient, so requests sent directly here get the same headers, cookies and
	 * installed certificates.
	 */
	public Response execute(Request request) throws IOException {
		return getClient().newCall(request).execute();
	}

	/**
	 * Because getSocketFactory returns its cache when present, calling this again with other
	 * certificates keeps the first factory until kill clears it.
	 */
	public void installCerts(CertificateManager certManager, String authToken) throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, IOException {
		socketFactory = getSocketFactory(certManager, authToken);
	}

	/**
	 * Builds a TLS context whose key managers present the client certificate chain from the key
	 * store and whose single trust manager checks the volume id and the trust store built from the
	 * same PEM strings.
	 */
	private SSLSocketFactory getSocketFactory(CertificateManager certManager, String authToken) throws NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, KeyStoreException, CertificateException, IOException {
		// Don't rebuild the socket factory again if we don't have to.
		if (_cachedSocketFactory == null) {
			// Build the keystore using the bouncy castle library, since we're getting the certs as PEM strings, not in any encode form.
			String volumeId = certManager.getRootVolumeId();
			// getKeystore reports parse and key store errors as null rather than throwing, so null
			// is turned into a KeyStoreException here.
			@Nullable KeyStore keyStore = getKeystore(authToken, certManager.getCaCert(), certManager.getCert(), certManager.getKey());
			if (keyStore == null) {
				throw new KeyStoreException("could not build client key store");
			}
			String keyManagerAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
			// This password must be the auth token that getKeystore used for the key entry, or key
			// recovery fails with UnrecoverableKeyException.
			keyManagerFactory.init(keyStore, authToken.toCharArray());

			// Volumeid and keystores need to be passed
			KeyStore trustStore = getTrustStore(certManager.getCert(), certManager.getCaCert());
			// The server's leaf certificate must carry CN equal to the volume id before the trust
			// store is asked to validate the chain.
			TrustManager smTrustManager = new SpaceSSLSocketFactory.AdditionalKeyStoresTrustManager(volumeId, trustStore);

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{smTrustManager}, new SecureRandom());
			_cachedSocketFactory = context.getSocketFactory();
		}

		return _cachedSocketFactory;
	}

	/**
	 * Parses the PEM private key plus the client and CA certificate strings into one key entry
	 * under alias space-pk; the chain lists client certificates first, then CA certificates, each
	 * in file order, giving the leaf-first order a key entry needs.
	 */
	@Nullable
	private KeyStore getKeystore(String authToken, String caCert, String cert, String key) {
		// TODO: this doesn't really belong here, look at moving this to CertificateManager
		KeyStore keystore;
		try {
			PEMParser pkParser = new PEMParser(new StringReader(key));
			// The cast requires the key text to hold a key pair; any other PEM object throws
			// ClassCastException, which the catch below does not handle.
			PEMKeyPair pkKeyPair = (PEMKeyPair)pkParser.readObject();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			KeyPair pair = converter.getKeyPair(pkKeyPair);

			keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading from a null stream initializes an empty store.
			keystore.load(null, authToken.toCharArray());

			PEMParser[] parsers = new PEMParser[]{new PEMParser(new StringReader(cert)), new PEMParser(new StringReader(caCert))};
			List<Certificate> certs = new ArrayList<>();
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			for (PEMParser p : parsers) {
				X509CertificateHolder certificateHolder;
				// readObject returns null at the end of the text, so each string may hold several
				// certificates; each one is re-encoded to DER and parsed with the platform
				// factory.
				while ((certificateHolder = (X509CertificateHolder) p.readObject()) != null) {
					X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certificateHolder.getEncoded()));
					certs.add(certificate);
				}
			}

			keystore.setKeyEntry("space-pk", pair.getPrivate(), authToken.toCharArray(), certs.toArray(new Certificate[certs.size()]));
		} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
			Timber.e(e, "could not build client key store");
			// The error is logged and reported as null so getSocketFactory can throw its own
			// KeyStoreException.
			keystore = null;
		}
		return keystore;
	}

	/**
	 * Stores every certificate from the client and CA PEM strings as a trusted entry in an empty
	 * store. The alias uses the current entry count, so the first becomes 0:trust-cert and the
	 * second 1:trust-cert, keeping aliases unique.
	 */
	private KeyStore getTrustStore(String cert, String caCert) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Initialize blank trust store
		keystore.load(null, null);

		PEMParser[] parsers = new PEMParser[]{new PEMParser(new StringReader(cert)), new PEMParser(new StringReader(caCert))};
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		for (PEMParser p : parsers) {
			X509CertificateHolder certificateHolder;
			while ((certificateHolder = (X509CertificateHolder) p.readObject()) != null) {
				X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certificateHolder.getEncoded()));
				keystore.setCertificateEntry(keystore.size() + ":trust-cert", certificate);
			}
		}
		return keystore;
	}

	/**
	 * Stores a cookie named session carrying the auth token for the host of the given base URL
	 * with path /, going through the jar's save path, which replaces whatever that authority held.
	 */
	public void addSessionCookie(String domain, String authToken) throws URISyntaxException {
		HttpUrl url = HttpUrl.parse(domain);
		Cookie.Builder cookieBuilder = new Cookie.Builder()
				.name("session")
				.value(authToken)
				.domain(url.host())
				.secure()
				.path("/");
		if ("https".equals(url.scheme())) {
			cookieBuilder.secure();
		}

		Cookie authCookie = cookieBuilder.build();
		// Saving under this URL's authority matches the key loadForRequest uses for requests to
		// the same base.
		_cookieManager.saveFromResponse(url, Collections.singletonList(authCookie));
	}
}
