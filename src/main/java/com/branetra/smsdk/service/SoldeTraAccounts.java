package com.branetra.smsdk.service;

import com.branetra.smsdk.model.SMClientInfo;
import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.response.ClientCertResponse;
import com.branetra.smsdk.response.HardwareList;
import com.branetra.smsdk.util.RetrofitUtil;

import java.util.NoSuchElementException;

import okhttp3.OkHttpClient;

import rx.Observable;
import rx.functions.Func1;

/**
 * The accounts calls the DVR needs: its hardware id and client certificates. The service is built
 * on the session's base URL when first used; the hardware id is kept until reset().
 */
public class SoldeTraAccounts {
    private final OkHttpClient _client;
    private final SMSession _session;
    private final SMClientInfo _clientInfo;
    private SoldeTraAccountService _service;
    private volatile String _hardwareId;

    public SoldeTraAccounts(OkHttpClient client, SMSession session, SMClientInfo clientInfo) {
        _client = client;
        _session = session;
        _clientInfo = clientInfo;
    }

    private synchronized SoldeTraAccountService service() {
        if (_service == null) {
            _service = RetrofitUtil.buildRetrofitClient(_client, _session.getBaseUrl()).create(SoldeTraAccountService.class);
        }
        return _service;
    }

    /**
     * Emits the hardware id of the account's DVR, the first one the playback list names. An empty
     * list is an error.
     */
    public Observable<String> getHardwareId() {
        final String hardwareId = _hardwareId;
        if (hardwareId != null) {
            return Observable.just(hardwareId);
        }
        return service().hardwareList().map(new Func1<HardwareList, String>() {
            @Override
            public String call(HardwareList hardwareList) {
                if (hardwareList == null || hardwareList.hardwareIds == null || hardwareList.hardwareIds.isEmpty()) {
                    throw new NoSuchElementException("no DVR hardware on this account");
                }
                _hardwareId = hardwareList.hardwareIds.get(0);
                return _hardwareId;
            }
        });
    }

    /**
     * Asks for a client certificate for the DVR, as a PKCS#12 encrypted with the passphrase.
     */
    public Observable<ClientCertResponse> dvrClientCerts(String hardwareId, String passphrase) {
        return service().dvrClientCert(hardwareId,
                _clientInfo.codebaseIdentifier(),
                _clientInfo.clientReleaseVersion(),
                _clientInfo.deviceID(),
                _clientInfo.clientName(),
                true,
                passphrase);
    }

    public synchronized void reset() {
        _service = null;
        _hardwareId = null;
    }
}
