/*
 * Keeps clips and share tokens in memory and answers the DVR's status, clip list, download,
 * delete, thumbnail and share requests from them. Clip requests need a client certificate naming
 * an account that has a DVR.
 */
package com.soldetra.syncapp.stubserver;

import com.soldetra.syncapp.stubserver.StubServer.Call;
import com.soldetra.syncapp.stubserver.StubStore.Refusal;
import com.sun.net.httpserver.HttpsExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;

import static com.soldetra.syncapp.stubserver.StubServer.obj;

/**
 * Stands in for the DVR's web API (https://dvr.sm:port/web/v1/..., reached through the
 * directory): its server certificate names the DVR hardware id, clients show the certificate from
 * the PKCS#12 the accounts service issued. Keeps clips (MP4 bytes given or made here), serves
 * them, their thumbnails and share links, deletes them and reports status and space.
 */
class StubDvr {
    static final long CAPACITY = 64L << 30;

    private static final class Clip {
        final String id, camera;
        final int cameraId;
        final long dateNs, durationNs;
        final byte[] mp4;

        Clip(String id, String camera, int cameraId, long dateNs, long durationNs, byte[] mp4) {
            this.id = id;
            this.camera = camera;
            this.cameraId = cameraId;
            this.dateNs = dateNs;
            this.durationNs = durationNs;
            this.mp4 = mp4;
        }
    }

    private final StubServer server;
    private final Map<String, Clip> clips = new LinkedHashMap<>();
    private final Map<String, String> shares = new HashMap<>();

    StubDvr(StubServer server) {
        this.server = server;
    }

    synchronized String add(String camera, int cameraId, long dateNs, long durationNs, byte[] mp4) {
        String id = StubStore.randomHex(8);
        clips.put(id, new Clip(id, camera, cameraId, dateNs, durationNs, mp4 != null ? mp4 : mp4(durationNs / 1_000_000)));
        return id;
    }

    synchronized List<String> ids() {
        return new ArrayList<>(clips.keySet());
    }

    private synchronized Clip clip(String id) throws Refusal {
        Clip c = clips.get(id);
        if (c == null) {
            throw new Refusal(404, "not_found", "No such clip");
        }
        return c;
    }

    /** The account whose client certificate the caller showed, if it has this DVR. */
    private StubServer.User user(Call c) throws IOException {
        X509Certificate cert = (X509Certificate) ((HttpsExchange) c.ex).getSSLSession().getPeerCertificates()[0];
        String cn = cert.getSubjectX500Principal().getName();
        StubServer.User u = cn.matches("CN=user-\\d+") ? server.userById(Integer.parseInt(cn.substring(8))) : null;
        return u != null && u.dvr ? u : null;
    }

    void handle(Call c) throws Exception {
        StubServer.User u = user(c);
        boolean web = c.seg(0).equals("web") && c.seg(1).equals("v1");
        if (web && c.is("GET", 3) && c.seg(2).equals("status")) {
            c.json(200, status(u != null));
            return;
        } else if (!web || !c.seg(2).equals("clips")) {
            throw new Refusal(404, "not_found", "No such endpoint");
        } else if (u == null) {
            throw new Refusal(403, "not_authenticated", "This client may not use this DVR");
        }
        if (c.is("GET", 3)) {
            JSONArray list = new JSONArray();
            synchronized (this) {
                clips.values().stream().sorted(Comparator.comparingLong(x -> x.dateNs)).forEach(x -> list.put(obj("id", x.id,
                        "camera_id", x.cameraId, "camera", x.camera, "unix_date_ns", x.dateNs, "duration_ns", x.durationNs)));
            }
            c.json(200, obj("clips", list));
        } else if (c.is("GET", 4)) {
            c.media("video/mp4", clip(c.seg(3)).mp4);
        } else if (c.is("DELETE", 4)) {
            String id = clip(c.seg(3)).id;
            synchronized (this) {
                clips.remove(id);
            }
            c.json(200, obj("id", id, "deleted", true));
        } else if (c.is("GET", 5) && c.seg(4).equals("thumbnail")) {
            c.send(200, "image/jpeg", thumbnail(clip(c.seg(3))));
        } else if (c.is("POST", 5) && c.seg(4).equals("shares")) {
            String token = StubStore.randomHex(8);
            synchronized (this) {
                shares.put(token, clip(c.seg(3)).id);
            }
            String link = server.url() + "/c/" + token;
            c.json(200, obj("link", link, "direct_link", link + "/clip.mp4"));
        } else {
            throw new Refusal(404, "not_found", "No such endpoint");
        }
    }

    /** Authenticated flag and space: bytes kept against capacity, days left at the rate recorded so far (unbounded before any recording). */
    private synchronized Object status(boolean authenticated) {
        long used = 0, first = Long.MAX_VALUE, last = Long.MIN_VALUE;
        for (Clip x : clips.values()) {
            used += x.mp4.length;
            first = Math.min(first, x.dateNs);
            last = Math.max(last, x.dateNs + x.durationNs);
        }
        // Space comes from the in-memory clip bytes and recorded time span, not from a disk. With
        // no clips, perDay is 0 and days_available is Double.MAX_VALUE.
        double days = clips.isEmpty() ? 0 : Math.max(1.0, (last - first) / 86_400e9);
        double perDay = used / Math.max(days, 1.0);
        return obj("authenticated", authenticated, "portion_used", (double) used / CAPACITY,
                "days_available", perDay > 0 ? (CAPACITY - used) / perDay : Double.MAX_VALUE);
    }

    /** The share page /c/<token> (a player) and /c/<token>/clip.mp4, on the plain HTTP port. */
    void shared(Call c) throws Exception {
        String id;
        synchronized (this) {
            id = shares.get(c.seg(1));
        }
        Clip clip = clip(String.valueOf(id));
        if (c.is("GET", 2)) {
            String page = "<html><body><video controls src=\"/c/" + c.seg(1) + "/clip.mp4\"></video><p>" + clip.camera + "</p></body></html>";
            c.send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (c.is("GET", 3) && c.seg(2).equals("clip.mp4")) {
            c.media("video/mp4", clip.mp4);
        } else {
            throw new Refusal(404, "not_found", "No such endpoint");
        }
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = StubServer.concat(parts);
        return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(body).array();
    }

    /** A small MP4 (ftyp, moov with a movie header of the given length, empty mdat). */
    static byte[] mp4(long durationMs) {
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) durationMs).putInt(0x00010000).putShort((short) 0x0100);
        mvhd.position(mvhd.position() + 10);
        for (int v : new int[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) {
            mvhd.putInt(v);
        }
        mvhd.position(mvhd.position() + 24);
        mvhd.putInt(2);
        return StubServer.concat(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[]{0, 0, 2, 0},
                "isomiso2mp41".getBytes(StandardCharsets.US_ASCII)), box("moov", box("mvhd", mvhd.array())), box("mdat"));
    }

    /** A JPEG still for a clip, coloured by its camera, with a mark placed by its time of day. */
    private static byte[] thumbnail(Clip clip) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(clip.cameraId * 0.27f, 0.5f, 0.7f)));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.fillRect((int) (clip.dateNs / 1_000_000_000L % 86_400 * 280 / 86_400), 140, 40, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
