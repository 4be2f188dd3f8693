/*
 * Resolves the network address of the trusted volume, preferring a local address on Wi-Fi and
 * falling back to a public one. resolve is the entry point and caches its answer in lastAddr. On
 * the first call it runs full discovery. It downgrades a local address when Wi-Fi is lost, and
 * after markNetworkChanged on Wi-Fi it tries to upgrade to a local address. Discovery tries the
 * remembered local address, UDP broadcast, the directory's public entry with the node's own
 * local-address list, and then the directory's local entries. Every candidate is probed through
 * its /resolve endpoint, and the remembered addresses persist in Settings.
 */
package com.soldetra.syncapp.backend.discovery;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bluelinelabs.logansquare.LoganSquare;
import com.soldetra.syncapp.BuildConfig;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.CertificateManager;
import com.soldetra.syncapp.backend.connection.ConnectionStatus;
import com.soldetra.syncapp.backend.error.APIConnectionFailed;
import com.soldetra.syncapp.backend.restclient.FludHttpClient;
import com.soldetra.syncapp.backend.restclient.SMHTTP;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.CharStreams;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class BasicNodeResolver implements NodeResolver {
    private static final String TAG = Log.getLogTag(BasicNodeResolver.class);
    /**
     * Endpoint paths and the volume id are appended to this base by plain string concatenation.
     */
    private String dirserver_url;

    private CertificateManager _manager;
    /**
     * Refreshed only by updateWifiNess at the start of resolve; getLocalAddresses and doDiscover
     * read this cached value.
     */
    private boolean isOnWifi;
    /**
     * Set by markNetworkChanged and cleared at the end of every resolve, whichever branch ran, so
     * one notification allows at most one upgrade attempt.
     */
    private boolean internetChanged = true;

    /**
     * Remembered addresses, tried first as candidates and written back to Settings through
     * setLastLocal and setLastPublic.
     */
    @Nullable private VolumeAddress _lastLocal = null;
    @Nullable private VolumeAddress _lastPublic = null;
    @Nullable private String _trustedVolumeId;

    public BasicNodeResolver(CertificateManager manager) {
        _manager = manager;
        _trustedVolumeId = manager.getRootVolumeId();
        Settings settings = Settings.get();
        _lastLocal = settings.getLastUsedLocalAddressForVolumeId(_trustedVolumeId);
        _lastPublic = settings.getLastUsedPublicAddressForVolumeId(_trustedVolumeId);

        // A build-time directory URL takes precedence over the built-in default.
        if (BuildConfig.directory_url != null) {
            dirserver_url = BuildConfig.directory_url;
        } else {
            dirserver_url = "http://directory.cloudnode.example";
        }
    }

    private void updateWifiNess() {
        ConnectionStatus status = SyncApplication.getContext().getConnectionStatus();
        isOnWifi = status.isWifiConnected();
    }

    @Override
    public synchronized void markNetworkChanged() {
        internetChanged = true;
    }

    /**
     * Current answer of resolve. It stays null while discovery finds nothing, so the next resolve
     * runs discovery again.
     */
    @Nullable private VolumeAddress lastAddr = null;

    @Override
    @Nullable
    public synchronized VolumeAddress resolve() throws IOException, APIConnectionFailed {
        updateWifiNess();
        if (lastAddr == null) {
            lastAddr = doDiscover();
        } else if (!isOnWifi && lastAddr.getLocal()) {
            // The return value is not needed because downgrade updates lastAddr itself.
            downgrade(lastAddr);
        } else if (isOnWifi && internetChanged) {
            // Only runs when already on Wi-Fi and a network change was reported; otherwise the
            // cached address is returned unchanged.
            tryUpgrade();
        }
        internetChanged = false;
        return lastAddr;
    }

    private void setLastAddr(@Nullable VolumeAddress addr) {
        lastAddr = addr;
        Log.d(TAG, "Switching address to " + addr);
    }

    @Nullable
    @Override
    public synchronized VolumeAddress downgrade(@NonNull VolumeAddress address) throws IOException, APIConnectionFailed {
        if (!address.getLocal()) {
            Log.d(TAG, "Not downgrading from non-local address");
            return lastAddr;
        }
        Log.d(TAG, "Downgrading address from " + address);
        // Reference comparison. If lastAddr was already replaced after this address failed, the
        // newer address is kept rather than downgraded again.
        if (lastAddr != address) {
            Log.d(TAG, "Already downgraded. current: " + lastAddr);
            return lastAddr;
        }
        try {
            // Only checks that the public address answers and discards the list. A null
            // _lastPublic throws here, so full discovery runs instead.
            getLocalAddresses(_lastPublic);
            setLastAddr(_lastPublic);
        } catch (APIConnectionFailed e) {
            setLastAddr(doDiscover());
        }
        return lastAddr;
    }

    /**
     * Fetches the node's local-address list from the remembered local address, or failing that the
     * remembered public one, then probes each listed address. Only APIConnectionFailed is caught,
     * so an IOException from either probe reaches resolve's caller.
     */
    private void tryUpgrade() throws APIConnectionFailed, IOException {
        JSONArray addresses = null;

        try {
            addresses = getLocalAddresses(_lastLocal);
        } catch (APIConnectionFailed e) {
            Log.d(TAG, "WiFi upgrade: _lastLocal (" + _lastLocal + ") is bad");
        }

        if (addresses == null) {
            try {
                addresses = getLocalAddresses(_lastPublic);
            } catch (APIConnectionFailed e) {
                Log.d(TAG, "WiFi upgrade: _lastPublic (" + _lastPublic + ") is bad");
            }
        }

        if (addresses == null) {
            setLastAddr(doDiscover());
        } else {
            VolumeAddress newLocal = findLocalConnection(addresses);
            // If no listed local address answers, lastAddr is left as it was.
            if (newLocal == null) {
                Log.d(TAG, "Upgrade attempted, but failed. Not changing address.");
            } else {
                setLastLocal(newLocal);
                setLastAddr(newLocal);
            }
        }
    }

    private void setLastLocal(@Nullable VolumeAddress addr)
    {
        _lastLocal = addr;
        // Clearing stores a null host and port -1 in Settings.
        String ip =  addr == null? null: addr.getHost();
        int port = addr == null? -1: addr.getPort();
        Settings.get().setLastUsedLocalAddressAndPort(ip, port);
    }

    private void setLastPublic(@Nullable VolumeAddress addr)
    {
        _lastPublic = addr;
        String host =  addr == null? null: addr.getHost();
        int port = addr == null? -1: addr.getPort();
        Settings.get().setLastUsedPublicAddress(host, port);
    }

    @NonNull
    private String getDirserverUrl(String endpoint) {
        return dirserver_url + endpoint;
    }

    @Nullable
    private VolumeAddress doDiscover() throws IOException, APIConnectionFailed {
        if (isOnWifi) {
            // try to contact _lastLocal directly
            if (_lastLocal != null) {
                try {
                    getLocalAddresses(_lastLocal);
                    // A successful probe is enough; the returned list is discarded.
                    return _lastLocal;
                } catch (IOException | APIConnectionFailed e) {
                    // ok, just move along in discovery
                }
            }
            // try to discover volume on local network
            Log.d(TAG, "Looking up volume in local network: " + _trustedVolumeId);
            // Each discovery opens its own broadcast socket; the finally block closes it even when
            // discovery throws.
            LocalNodeDiscovery discoverer = new LocalNodeDiscovery();
            try {
                // Blocks until the matching volume replies or a receive times out.
                LocalNodeResponse res = discoverer.discoverVolume(_trustedVolumeId);
                if (res != null) {
                    try {
                        // make sure the discovered volume actually responds
                        Log.d(TAG, "found via local discovery, verifying api reachability");
                        VolumeAddress addr = VolumeAddress.fromNodeResponse(res, _trustedVolumeId);
                        // A broadcast reply is remembered only after its HTTP /resolve endpoint
                        // also answers.
                        getLocalAddresses(addr);
                        setLastLocal(addr);
                        return _lastLocal;
                    } catch (IOException | APIConnectionFailed e) {
                        // contact from directly discovered address failed,
                        // move along to other attempts
                    }
                }
            } finally {
                discoverer.close();
            }
        }

        VolumeAddress publicAddress;
        // This client is reused for the directory's local-entry lookups further down.
        DefaultHttpClient client = SMHTTP.getHttpClient(20, 60);
        String jsonStr = getDirectoryServerResponse(client, "/directory/entry/", _trustedVolumeId);
        // A non-200 status, an I/O error or an empty body all mean the volume is not listed, so
        // null is returned without touching the remembered addresses.
        if (!Strings.isNullOrEmpty(jsonStr)) {
            publicAddress = LoganSquare.parse(jsonStr, VolumeAddress.class);
            Log.d(TAG, "found via directory: " + publicAddress);
        } else {
            // not found in directory. too bad! :(
            return null;
        }
        if (publicAddress == null) {
            throw new APIConnectionFailed("unable to resolve host address for volume");
        }

        // conservatively, use the public address if we can't get a local address
        JSONArray localjson;
        try {
            // The public node's /resolve reply lists its local addresses, which are probed below.
            localjson = getLocalAddresses(publicAddress);
        } catch (APIConnectionFailed e) {
            // can't talk to the public address,
            // so try to get a local address from the directory
            VolumeAddress localAddr;
            localAddr = getLocalAddressFromDirectory(client, _trustedVolumeId);
            if (localAddr != null) {
                setLastLocal(localAddr);
                return _lastLocal;
            }
            // can't do anything here
            return _lastPublic;
        }

        // The public address is persisted only after it answered.
        setLastPublic(publicAddress);

        // Any listed address that answers becomes the local address, even when it lies on another
        // subnet.
        VolumeAddress local = findLocalConnection(localjson);
        if (local != null) {
            // found one!
            Log.d(TAG, "found locally across subnets: " + local);
            setLastLocal(local);
            return local;
        }

        // maybe there's a node that we're not connected to at the
        // public address; try to get a local node from the local directory
        // if the public host is not on cloudnode.example
        if (!publicAddress.getHost().contains("cloudnode.example")) {
            VolumeAddress localAddr;;
            localAddr = getLocalAddressFromDirectory(client, _trustedVolumeId);
            if (localAddr != null) {
                setLastLocal(localAddr);
                return _lastLocal;
            }
        }
        Log.d(TAG, "couldn't get a local address, returning the public address");
        return _lastPublic;
    }

    @Nullable
    private VolumeAddress getLocalAddressFromDirectory(HttpClient client, String volumeId) {
        String nodeResponseStr = getDirectoryServerResponse(client, "/directory/localentry/", volumeId);
        if (Strings.isNullOrEmpty(nodeResponseStr)) {
            return null;
        }
        try {
            List<VolumeAddress> addrs = Observable.from(LoganSquare.parseList(nodeResponseStr, DirectoryLocalEntryResponse.class))
                    .map(new Func1<DirectoryLocalEntryResponse, VolumeAddress>() {
                        @Override
                        public VolumeAddress call(DirectoryLocalEntryResponse directoryLocalEntryResponse) {
                            VolumeAddress address = new VolumeAddress(directoryLocalEntryResponse.address, directoryLocalEntryResponse.port, "TCP", volumeId);
                            address.setLocal(true);
                            return address;
                        }
                    })
                    // filter to nodes whose address is connectable
                    .filter(new Func1<VolumeAddress, Boolean>() {
                        @Override
                        public Boolean call(VolumeAddress volumeAddress) {
                            try {
                                getLocalAddresses(volumeAddress);
                            } catch (IOException | APIConnectionFailed e) {
                                return false;
                            }
                            return true;
                        }
                    })
                    .toList().toBlocking().first();
            if (addrs != null && addrs.size() > 0) {
                return addrs.get(0);
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    @Nullable
    private String getDirectoryServerResponse(HttpClient client, String path, String qparam) {
        String localJsonString = null;
        try {
            String url = getDirserverUrl(path + qparam);
            HttpGet get = new HttpGet(url);
            get.addHeader("Accept", "application/json");
            HttpResponse res = client.execute(get);
            int statusCode = res.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                InputStream ins = res.getEntity().getContent();
                localJsonString = CharStreams.inputStreamToString(ins);
            }
        } catch (IOException e) {
            return null;
        }
        return localJsonString;
    }

    @NonNull
    private JSONArray getLocalAddresses(@Nullable VolumeAddress address) throws IOException,
            APIConnectionFailed {
        // Callers pass remembered fields that may be null, and a null address is reported as
        // unreachable rather than failing with a NullPointerException.
        if (address == null) {
            throw new APIConnectionFailed("can't talk to a null address");
        }
        double connTimeout = 10;
        double readTimeout = 10;
        // Local addresses get 5 instead of 10 for both timeouts, so a dead LAN address fails
        // faster.
        if (address.getLocal()) {
            connTimeout = 5;
            readTimeout = 5;
        }
        DefaultHttpClient httpClient = FludHttpClient.getVolumeHttpClient(_manager,
                address.getPort(), connTimeout, readTimeout);

        // This check runs after the client is built, using the Wi-Fi state cached by the last
        // resolve.
        if (!isOnWifi && address.getLocal()) {
            throw new APIConnectionFailed("can't talk to local w/o wifi");
        }

        // try to communicate with the address to see if it is reachable from here
        Log.d(TAG, "checking /resolve of " + address);
        HttpGet get = new HttpGet(address.getNodeUrl("/resolve"));
        HttpResponse res;
        try {
            res = httpClient.execute(get);
        } catch (SocketException | SSLException | ConnectTimeoutException | SocketTimeoutException e) {
            throw new APIConnectionFailed(e);
        }
        InputStream ins = res.getEntity().getContent();
        String jsonStr = CharStreams.inputStreamToString(ins);
        try {
            // A body that is not a JSON array, for example from some other server at that address,
            // also counts as unreachable.
            return new JSONArray(jsonStr);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error from " + address + ". Are we talking to the node?", e);
            throw new APIConnectionFailed(e);
        }
    }

    @Nullable
    private VolumeAddress findLocalConnection(@NonNull JSONArray addresses) {
        Log.d(TAG, "checking local addresses: " + addresses);
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject addrjson = null;
            try {
                addrjson = addresses.getJSONObject(i);
                VolumeAddress vaddr = new VolumeAddress(
                        addrjson.getString("addr"),
                        addrjson.getInt("port"),
                        "TCP", _trustedVolumeId);
                vaddr.setLocal(true);
                JSONArray localjson;
                try {
                    localjson = getLocalAddresses(vaddr);
                    Log.d(TAG, "returning resolved local address " + vaddr + " (json from local addr: " + localjson + ")");
                    return vaddr;
                } catch (APIConnectionFailed e) {
                    Log.d(TAG, "not able to reach node locally via "+addrjson+" - err: "+e);
                } catch (IOException e) {
                    Log.e(TAG, "err checking local address " + addrjson, e);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Json was bad! obj: " + addrjson);
            }
        }
        Log.d(TAG, "No local connection found");
        return null;
    }
}
