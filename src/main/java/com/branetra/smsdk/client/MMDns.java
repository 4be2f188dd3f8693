/*
 * Resolves hostnames for OkHttp. The one service hostname given at construction is replaced by the
 * host of the resolver's current address before a normal system lookup; every other hostname goes
 * straight to the system resolver.
 */
package com.branetra.smsdk.client;

import com.branetra.smsdk.model.SMAddress;
import com.branetra.smsdk.resolver.SMAddressResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

import timber.log.Timber;

public class MMDns implements Dns {
    private final String _serviceHostname;
    private final SMAddressResolver _resolver;

    public MMDns(String serviceHostname, SMAddressResolver resolver) {
        this._serviceHostname = serviceHostname;
        this._resolver = resolver;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        Timber.d("got MM service host: %s", hostname);
        if (_serviceHostname.equals(hostname)) {
            // Blocks the calling thread until the resolver emits; first() throws if the observable
            // completes without emitting anything.
            SMAddress smAddress = _resolver.getAddress().toBlocking().first();
            Timber.d("resolved address: %s", smAddress);
            hostname = smAddress.getHost();
        }
        // The system resolver handles both names and IP literals, so the substituted host can be
        // either.
        final List<InetAddress> lookup = Dns.SYSTEM.lookup(hostname);
        return lookup;
    }
}
