/*
 * Produces TLS key and trust managers for the primary user's DVR connection. getTLSComponents
 * resolves the hardware id, then asks the accounts service for a client certificate bundle,
 * sending the hardware id and a random passphrase. It then decodes the Base64 PKCS#12 data in the
 * response and loads it with that same passphrase. The passphrase is a field read by both steps;
 * it is created at construction and replaced by reset.
 */
package com.branetra.smsdk.client;

import android.util.Base64;

import com.branetra.smsdk.resolver.DVRHardwareIDResolver;
import com.branetra.smsdk.response.ClientCertResponse;
import com.branetra.smsdk.service.SoldeTraAccounts;
import com.branetra.smsdk.util.SMOKClientUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.UUID;

import rx.Observable;
import rx.functions.Func1;

public class SMPrimaryUserTLSComponentsFetcherDVR implements SMTLSComponentsFetcher {
    /**
     * Random UUID string, sent with the certificate request and then used to open the returned
     * PKCS#12 data.
     */
    private String _clientCertPassphrase;
    private final SoldeTraAccounts _accounts;
    private final DVRHardwareIDResolver _hardwareIdResolver;

    public SMPrimaryUserTLSComponentsFetcherDVR(SoldeTraAccounts accounts,
                                                DVRHardwareIDResolver hardwareIdResolver
    ) {
        this._accounts = accounts;
        this._hardwareIdResolver = hardwareIdResolver;
        initNewClientCertPassphrase();
    }

    private void initNewClientCertPassphrase() {
        _clientCertPassphrase = UUID.randomUUID().toString();
    }

    @Override
    public Observable<TLSComponents> getTLSComponents() {
        // Each subscription resolves the hardware id and requests a certificate again; nothing
        // here caches the result.
        return _hardwareIdResolver
                .getHardwareId()
                .flatMap(
                        new Func1<String, Observable<TLSComponents>>() {
                            @Override
                            public Observable<TLSComponents> call(final String hardwareId) {
                                return _accounts
                                        .dvrClientCerts(hardwareId, _clientCertPassphrase)
                                        .flatMap(
                                                new Func1<ClientCertResponse, Observable<TLSComponents>>() {
                                                    @Override
                                                    public Observable<TLSComponents> call(final ClientCertResponse clientCertResponse) {
                                                        // Base64.DEFAULT accepts line breaks in the input;
                                                        // malformed Base64 makes decode throw
                                                        // IllegalArgumentException, which flatMap delivers
                                                        // to the subscriber as an error.
                                                        final InputStream pkcs12Stream = new ByteArrayInputStream(
                                                                Base64.decode(
                                                                        clientCertResponse.getP12ClientCert().getBytes(),
                                                                        Base64.DEFAULT
                                                                )
                                                        );
                                                        Observable<TLSComponents> observable;
                                                        // Func1.call cannot throw checked exceptions, so
                                                        // load failures are wrapped in an error observable
                                                        // and the subscriber receives the original
                                                        // exception.
                                                        try {
                                                            observable = Observable.just(
                                                                    SMOKClientUtils.loadTLSComponents(
                                                                            pkcs12Stream,
                                                                            _clientCertPassphrase,
                                                                            hardwareId
                                                                    )
                                                            );
                                                        } catch (GeneralSecurityException | IOException e) {
                                                            observable = Observable.error(e);
                                                        }
                                                        return observable;
                                                    }

                                                }
                                        );
                            }
                        }
                );
    }

    @Override
    public void reset() {
        initNewClientCertPassphrase();
    }
}
