package com.soldetra.syncapp.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stands in for the vendor's certificate authority: made at start, it signs the storage device's
 * and the DVR's server certificates and the client certificates that the accounts service hands
 * out (as PEM for the storage device, as a PKCS#12 for the DVR).
 */
class StubCa {
    private static final SecureRandom RANDOM = new SecureRandom();
    final KeyPair keys = newKeys();
    final X509Certificate cert = issue("CN=Stub Root CA", keys, true);

    static KeyPair newKeys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048, RANDOM);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate for the given key pair, signed by this CA (the CA's own is self-signed). */
    X509Certificate issue(String subject, KeyPair subjectKeys, boolean isCa) {
        try {
            // new Date() rather than System.currentTimeMillis(), which the Robolectric sandbox fakes
            Date now = new Date();
            X500Name issuer = new X500Name(cert == null ? subject : cert.getSubjectX500Principal().getName());
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM),
                    new Date(now.getTime() - 86_400_000L), new Date(now.getTime() + 3650L * 86_400_000L),
                    new X500Name(subject), subjectKeys.getPublic());
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
            return new JcaX509CertificateConverter().getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** PEM text; a private key comes out in the traditional "BEGIN RSA PRIVATE KEY" form. */
    static String pem(Object o) {
        StringWriter w = new StringWriter();
        try (JcaPEMWriter p = new JcaPEMWriter(w)) {
            p.writeObject(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return w.toString();
    }

    /** Base64 PKCS#12 with a client key and certificate under the passphrase, plus this CA as trusted. */
    String pkcs12(String subject, String passphrase) throws Exception {
        KeyPair k = newKeys();
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        char[] pass = passphrase.toCharArray();
        p12.setKeyEntry("client", k.getPrivate(), pass, new Certificate[]{issue(subject, k, false), cert});
        p12.setCertificateEntry("ca", cert);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, pass);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Server TLS context: a certificate with the given subject, clients must show one this CA signed. */
    SSLContext serverContext(String subject) throws Exception {
        KeyPair k = newKeys();
        char[] pass = "stub".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", k.getPrivate(), pass, new Certificate[]{issue(subject, k, false), cert});
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("ca", cert);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), RANDOM);
        return ctx;
    }
}
