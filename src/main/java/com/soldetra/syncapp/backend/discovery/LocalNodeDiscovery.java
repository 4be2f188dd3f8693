/*
 * Finds nodes on the local network by broadcasting a UDP datagram and parsing JSON replies into
 * LocalNodeResponse objects. Each instance owns one broadcast socket with a 3000 ms receive
 * timeout. announce sends the probe, and receiveResponse reads replies until a valid one arrives
 * or a receive fails, which ends the search through TimedOut. discoverVolume looks for a given
 * volume id, while discoverUnprovisioned looks for a device flagged unprovisioned and is repeated
 * in a loop by scanForUnprovisionedDevices. close releases the socket, and the mock subclass swaps
 * the network for canned replies.
 */
package com.soldetra.syncapp.backend.discovery;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;

import rx.Observable;
import rx.Subscriber;

public class LocalNodeDiscovery
{
    private DatagramSocket socket;
    private int remoteport;
    private String broadcastAddr;
    private static final String TAG = Log.getLogTag(LocalNodeDiscovery.class);

    /**
     * Thrown by the receive helpers and caught by the discover loops; it is the only way those
     * loops end without a match.
     */
    private class TimedOut extends Exception
    {}

    public static class LostLocalNodeException extends Exception
    {

    }

    public static class LocalNodeDiscoveryFactory
    {
        /**
         * Created lazily on first get; the check-then-assign is not synchronized.
         */
        private static LocalNodeDiscovery _scanner;

        public static LocalNodeDiscovery get() throws SocketException {
            if (_scanner != null) {
                return _scanner;
            } else {
                return _scanner = new LocalNodeDiscovery();
            }
        }
    }

    public LocalNodeDiscovery() throws SocketException
    {
        // Port and address come from system properties, defaulting to 12345 and the limited
        // broadcast address.
        this(Integer.getInteger("syncapp.discovery_port", 12345), System.getProperty("syncapp.discovery_address", "255.255.255.255"));
    }
    public LocalNodeDiscovery(int remoteport, String broadcastAddr) throws SocketException
    {
        this.remoteport = remoteport;
        this.broadcastAddr = broadcastAddr;

        this.socket = new DatagramSocket();
        this.socket.setBroadcast(true);
        this.socket.setReuseAddress(true);
        // Each blocking receive waits at most 3000 ms before throwing.
        this.socket.setSoTimeout(3000);
    }

    private InetAddress getBroadcastAddress()
    {
        // If the configured address cannot be resolved, the error is logged and null is returned.
        InetAddress ret = null;
        try {
            ret = InetAddress.getByName(broadcastAddr);
        } catch (UnknownHostException e) {
            Log.e(TAG, "An exception occurred", e);
        }
        return ret;
    }

    protected void announce() throws IOException
    {
        String msg = "hello";
        byte[] msgbuf = msg.getBytes();
        DatagramPacket packet = new DatagramPacket(msgbuf,
                                                   msgbuf.length,
                                                   getBroadcastAddress(),
                                                   this.remoteport);
        Log.d(TAG, "Sending packet to " + broadcastAddr + " " + remoteport);
        this.socket.send(packet);
    }

    @Nullable
    protected LocalNodeResponse discoverUnprovisioned() throws IOException
    {
        // One announcement per call; replies are then read until a receive times out.
        announce();
        LocalNodeResponse res;
        try {
            do {
                res = receiveResponse();
                if (res != null) {
                    Log.d(TAG, "got a response: " + res);
                    // Replies from provisioned devices are logged and skipped, and the loop keeps
                    // reading.
                    if (res.unprovisioned) {
                        Log.d(TAG, "Found unprovisioned device " + res);
                        return res;
                    }
                    Log.i(TAG, "Got node response: " + res + "but it is already provisioned");
                } else {
                    Log.wtf(TAG, "Got null response from receiveresponse");
                }
            } while(true);
        } catch (TimedOut e) {
        }
        return null;
    }

    @Nullable
    public LocalNodeResponse discoverVolume(@Nullable String volumeid) throws IOException
    {
        announce();
        LocalNodeResponse res;
        if (volumeid == null) {
            Log.wtf(TAG, "NULL VOLUMEID IN DISCOVERVOLUME!");
            return null;
        }
        try {
            do {
                res = receiveResponse();
                if (res != null) {
                    // Replies for other volumes, or with no volume id, are skipped.
                    if (res.volumeId != null && volumeid.equals(res.volumeId)) {
                        return res;
                    }
                } else {
                    Log.wtf(TAG, "Got null response from receiveresponse");
                }
            } while (true);
        } catch (TimedOut timedOut) {
        }
        return null;
    }

    @Nullable
    protected DatagramPacket receivePacket() throws TimedOut
    {
        // Datagrams longer than 1024 bytes are truncated to fit this buffer.
        byte[] msgbuf = new byte[1024];
        DatagramPacket packet = new DatagramPacket(msgbuf, msgbuf.length);
        try {
            this.socket.receive(packet);
        } catch (IOException e) {
            // Any IOException from receive is treated as a timeout, not only a socket timeout.
            throw new TimedOut();
        }
        return packet;
    }

    @NonNull
    private LocalNodeResponse receiveResponse() throws TimedOut
    {
        LocalNodeResponse ln;
        long starttime = System.currentTimeMillis();
        DatagramPacket packet;
        // Gives 3000 ms to get one parseable reply; bad JSON is skipped inside this window. The
        // window restarts on each call, so a steady stream of valid but non-matching replies keeps
        // the discover loops going.
        while (System.currentTimeMillis() <= starttime+3000) {
            packet = receivePacket();
            try {
                ln = new LocalNodeResponse(
                    packet.getData(),
                    packet.getAddress().getHostAddress());
                return ln;
            } catch (JSONException e) {
                Log.v(TAG, "Received bad json, ignoring", e);
            }
        }
        throw new TimedOut();
    }

    public void close()
    {
        this.socket.close();
        // Polls every 100 ms until the socket reports itself closed.
        while (!this.socket.isClosed()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e(TAG, "An exception occurred", e);
            }
        }
    }

    @NonNull
    public Observable<LocalNodeResponse> scanForUnprovisionedDevices() {
        return Observable.create(new Observable.OnSubscribe<LocalNodeResponse>()
        {
            private static final int NODE_PING_INTERVAL_MS = 2000;
            private static final int MISSED_NODE_THRESHOLD = 10;
            private int _missedNodeInDiscoveryCount = 0;
            @Nullable
            private LocalNodeResponse _foundDevice = null;

            @Override
            public void call(@NonNull Subscriber<? super LocalNodeResponse> subscriber)
            {
                // Runs on the subscribing thread and blocks it until the subscriber unsubscribes.
                while (!subscriber.isUnsubscribed()) {
                    try {
                        final LocalNodeResponse node = discoverUnprovisioned();
                        if (node != null) {
                            // The first device found is locked in. Replies from other hardware ids
                            // hit continue, which also skips the sleep, so the next scan starts at
                            // once.
                            if (_foundDevice == null) {
                                _foundDevice = node;
                            } else if (!_foundDevice.hwId.equals(node.hwId)) {
                                continue;
                            }
                            subscriber.onNext(node);
                        } else {
                            if (_foundDevice != null) {
                                // Misses are counted from when the device was locked and are not
                                // reset when it reappears. The counter reaches 10 after ten
                                // misses, and on the eleventh the device is forgotten and
                                // LostLocalNodeException is sent.
                                if (_missedNodeInDiscoveryCount >= MISSED_NODE_THRESHOLD) {
                                    _foundDevice = null;
                                    _missedNodeInDiscoveryCount = 0;
                                    subscriber.onError(new LostLocalNodeException());
                                } else {
                                    _missedNodeInDiscoveryCount++;
                                }
                            }
                        }
                        Thread.sleep(NODE_PING_INTERVAL_MS);
                    } catch (IOException |
                            InterruptedException e) {
                        subscriber.onError(e);
                    }
                }
            }
        });
    }

    public static class MockLocalNodeDiscovery extends LocalNodeDiscovery
    {
        /**
         * Volatile because a background thread sets it after 10000 ms while receivePacket reads it
         * on the scanning thread.
         */
        private volatile boolean _ready = false;
        private boolean _disconnected = false;
        public MockLocalNodeDiscovery() throws SocketException
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        // After 10 s the canned reply's status switches from "updating" to
                        // "waiting".
                        Thread.sleep(10000);

                        _ready = true;
                    } catch (InterruptedException e) {
                    }
                }
            }).start();
        }

        @Override
        @Nullable
        protected DatagramPacket receivePacket() throws TimedOut
        {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.d(TAG, "Interrupted: "+e);
            }
            if (_disconnected)
                throw new TimedOut();
            DatagramPacket mock = null;
            String msg;
            if (!_ready) {
                // Both replies are flagged unprovisioned, so discoverUnprovisioned accepts each
                // one.
                msg = buildDummyNodeResponseString("Mock Monkey", 5, "updating", true);
            } else {
                msg = buildDummyNodeResponseString("Mock Monkey", 5, "waiting", true);
            }
            byte[] msgbuf = msg.getBytes();
            mock = new DatagramPacket(msgbuf, msgbuf.length);
            try {
                // The local host stands in as the sender, because receiveResponse reads the sender
                // address from the packet.
                mock.setAddress(InetAddress.getLocalHost());
            } catch (UnknownHostException e) {
                return null;
            }
            return mock;
        }

        public static String buildDummyNodeResponseString(String name, int version, String status, boolean unprovisioned)
        {
            // Builds the volume JSON with a fixed port of 9999 and the given fields filled in by
            // format.
            return String.format("" +
            "{\n"+
            "    \"volume\": {\n"+
            "        \"hw_id\": \"%s\",\n"+
            "        \"port\": 9999,\n"+
            "        \"version\": %d,\n"+
            "        \"status\": \"%s\",\n"+
            "        \"unprovisioned\": %b\n"+
            "    }\n"+
            "}", name, version, status, unprovisioned);
        }

        @Override
        protected void announce() throws IOException
        {
        }

        @Override
        @Nullable
        protected LocalNodeResponse discoverUnprovisioned() throws IOException
        {
            try {
                // Adds 5 s on top of the 5 s receive delay, so each mock scan takes about 10 s
                // plus the scan loop's ping interval.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.d(TAG, "Interrupted: "+e);
            }
            return super.discoverUnprovisioned();
        }
    }

}
