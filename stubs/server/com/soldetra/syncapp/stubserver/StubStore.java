package com.soldetra.syncapp.stubserver;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.soldetra.syncapp.stubserver.StubServer.obj;

/**
 * Stands in for the storage device's filesystem as its file API shows it: a folder of this machine
 * is the home directory, each file and folder gets a content id (kept across moves and renames),
 * uploaded blocks are kept by content id and joined into files.
 */
class StubStore {
    static final String CAMERA_UPLOADS = "Camera Uploads";
    private static final SecureRandom RANDOM = new SecureRandom();

    final File root;
    final String volumeId;
    private final Map<String, String> cidByPath = new HashMap<>();
    private final Map<String, String> pathByCid = new HashMap<>();
    private final Map<String, byte[]> blocks = new HashMap<>();
    private final Map<String, Long> ctimes = new HashMap<>();
    private final Map<String, List<String>> thumbnailRefs = new HashMap<>();
    private final Map<String, List<String>> downscaleRefs = new HashMap<>();

    /** A refusal the API reports as {"error_type", "user_message"} with this status. */
    static class Refusal extends Exception {
        final int status;
        final String type;

        Refusal(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    StubStore(File root, String volumeId) {
        this.root = root;
        this.volumeId = volumeId;
        root.mkdirs();
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String child(String rel, String name) {
        return rel.isEmpty() ? name : rel + "/" + name;
    }

    File file(String rel) {
        return rel.isEmpty() ? root : new File(root, rel);
    }

    synchronized String cid(String rel) {
        String cid = cidByPath.get(rel);
        if (cid == null) {
            cid = randomHex(10);
            cidByPath.put(rel, cid);
            pathByCid.put(cid, rel);
        }
        return cid;
    }

    /** The path of a content id ("home" is the home folder), or a 404 when it is gone. */
    synchronized String path(String cid) throws Refusal {
        String rel = "home".equals(cid) ? "" : pathByCid.get(cid);
        if (rel == null || !file(rel).exists()) {
            throw new Refusal(404, "not_found", "No such file or folder");
        }
        return rel;
    }

    /** A plain file name, else a 400. */
    static String name(String name) throws Refusal {
        if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            throw new Refusal(400, "bad_name", "Not a valid name: " + name);
        }
        return name;
    }

    /** The path of a name in a folder given by content id. */
    String childOf(String parentCid, String name) throws Refusal {
        String parent = path(parentCid);
        if (!file(parent).isDirectory()) {
            throw new Refusal(400, "not_a_folder", "Not a folder");
        }
        return child(parent, name(name));
    }

    /** The paths from home down through the segments (empty ones skipped); the last must exist. */
    List<String> chain(List<String> segments) throws Refusal {
        List<String> rels = new ArrayList<>();
        rels.add("");
        String rel = "";
        for (String s : segments) {
            if (!s.isEmpty()) {
                rel = child(rel, name(s));
                rels.add(rel);
            }
        }
        if (!file(rel).exists()) {
            throw new Refusal(404, "not_found", "No such file or folder: /" + rel);
        }
        return rels;
    }

    private static String[] names(File dir) {
        String[] n = dir.list();
        n = n == null ? new String[0] : n;
        Arrays.sort(n);
        return n;
    }

    private long size(File f) throws IOException {
        if (!f.isDirectory()) {
            return f.length();
        }
        try (Stream<java.nio.file.Path> s = Files.walk(f.toPath())) {
            return s.map(java.nio.file.Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
        }
    }

    long used() throws IOException {
        return size(root);
    }

    synchronized JSONObject inode(String rel) throws JSONException, IOException {
        File f = file(rel);
        String cid = cid(rel);
        boolean dir = f.isDirectory();
        Long ctime = ctimes.get(cid);
        if (ctime == null) {
            ctime = Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().to(TimeUnit.MICROSECONDS);
        }
        JSONObject metadata = obj("type", dir ? "DIR" : "FILE", "mode", dir ? 0755 : 0644, "ctime", ctime,
                "mtime", f.lastModified() * 1000, "size", size(f));
        JSONArray ents = new JSONArray();
        for (String name : dir ? names(f) : new String[0]) {
            String c = child(rel, name);
            ents.put(obj("name", name, "type", file(c).isDirectory() ? "DIR" : "FILE", "content_id", cid(c),
                    "object_id", "o" + cid(c), "volume_id", volumeId));
        }
        JSONArray thumbnails = null;
        for (String r : thumbnailRefs.getOrDefault(cid, Collections.emptyList())) {
            thumbnails = (thumbnails == null ? new JSONArray() : thumbnails).put(obj("content_id", r));
        }
        return obj("content_id", cid, "object_id", "o" + cid, "volume_id", volumeId, "thumbnail_refs", thumbnails,
                "inode", obj("metadata", metadata, "dir_ents", ents));
    }

    /** {"inodes": [...]} for the given paths, in order. */
    JSONObject listing(List<String> rels) throws JSONException, IOException {
        JSONArray a = new JSONArray();
        for (String rel : rels) {
            a.put(inode(rel));
        }
        return obj("inodes", a);
    }

    /** Home, then every folder under "Camera Uploads" parent before child: the camera tree. */
    List<String> cameraTree() {
        List<String> rels = new ArrayList<>();
        rels.add("");
        addFolders(CAMERA_UPLOADS, rels);
        return rels;
    }

    private void addFolders(String rel, List<String> rels) {
        if (file(rel).isDirectory()) {
            rels.add(rel);
            for (String name : names(file(rel))) {
                addFolders(child(rel, name), rels);
            }
        }
    }

    synchronized String mkdir(String rel) throws Refusal {
        File f = file(rel);
        if (f.exists() || !f.mkdir()) {
            throw new Refusal(409, "already_exists", "An item with this name already exists");
        }
        return rel;
    }

    synchronized void delete(String rel, String expectedCid) throws Refusal, IOException {
        if (rel.isEmpty() || !file(rel).exists()) {
            throw new Refusal(404, "not_found", "No such file or folder");
        }
        if (expectedCid != null && !expectedCid.equals(cid(rel))) {
            throw new Refusal(409, "content_changed", "The item has changed");
        }
        try (Stream<java.nio.file.Path> s = Files.walk(file(rel).toPath())) {
            s.sorted((a, b) -> b.compareTo(a)).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        cidByPath.keySet().removeIf(p -> {
            boolean gone = p.equals(rel) || p.startsWith(rel + "/");
            if (gone) {
                pathByCid.remove(cidByPath.get(p));
            }
            return gone;
        });
    }

    synchronized void move(String from, String expectedCid, String to) throws Refusal {
        if (from.isEmpty() || !file(from).exists()) {
            throw new Refusal(404, "not_found", "No such file or folder");
        }
        if (!expectedCid.equals(cid(from))) {
            throw new Refusal(409, "content_changed", "The item has changed");
        }
        if (to.equals(from) || to.startsWith(from + "/")) {
            throw new Refusal(400, "bad_target", "Cannot move a folder into itself");
        }
        if (file(to).exists() || !file(from).renameTo(file(to))) {
            throw new Refusal(409, "already_exists", "An item with this name already exists");
        }
        for (String p : new ArrayList<>(cidByPath.keySet())) {
            if (p.equals(from) || p.startsWith(from + "/")) {
                String cid = cidByPath.remove(p);
                String moved = to + p.substring(from.length());
                cidByPath.put(moved, cid);
                pathByCid.put(cid, moved);
            }
        }
    }

    private static String normalHash(String hash) {
        return hash.replace('+', '-').replace('/', '_').replace("=", "");
    }

    /** The content id of the block with this SHA-256 (base64), "" when the store lacks it. */
    synchronized String blockFor(String hash) {
        String cid = "b" + hex(Base64.getUrlDecoder().decode(normalHash(hash)));
        return blocks.containsKey(cid) ? cid : "";
    }

    /** Keeps a block after checking the bytes against the hash it was sent under. */
    synchronized String putBlock(String hash, byte[] data) throws Refusal {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            if (!normalHash(Base64.getUrlEncoder().encodeToString(digest)).equals(normalHash(hash))) {
                throw new Refusal(400, "hash_mismatch", "Block does not match its hash");
            }
            String cid = "b" + hex(digest);
            blocks.put(cid, data);
            return cid;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] join(JSONArray refs) throws Refusal, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; refs != null && i < refs.length(); i++) {
            byte[] b = blocks.get(refs.getString(i));
            if (b == null) {
                throw new Refusal(400, "missing_block", "Unknown block " + refs.getString(i));
            }
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    private static List<String> refList(JSONArray refs) throws JSONException {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < refs.length(); i++) {
            l.add(refs.getString(i));
        }
        return l;
    }

    /**
     * Creates a file from the inode JSON of an upload (storage refs, times, thumbnail and
     * downscale refs) or, for type DIR, a folder. A name clash gives the same file back when the
     * content is the same and dedupe is allowed, else a free "name (n)" when conflict management
     * is allowed, else a 409.
     */
    synchronized String create(String rel, JSONObject body) throws Refusal, JSONException, IOException {
        JSONObject inode = body.getJSONObject("inode");
        JSONObject md = inode.getJSONObject("metadata");
        if ("DIR".equals(md.optString("type"))) {
            return mkdir(rel);
        }
        byte[] data = join(inode.optJSONArray("storage_refs"));
        join(inode.optJSONArray("thumbnail_refs"));
        join(inode.optJSONArray("downscale_refs"));
        File f = file(rel);
        if (f.exists()) {
            if (body.optBoolean("allow_content_dedupe") && f.isFile() && Arrays.equals(Files.readAllBytes(f.toPath()), data)) {
                return rel;
            }
            if (!body.optBoolean("allow_conflict_management")) {
                throw new Refusal(409, "already_exists", "An item with this name already exists");
            }
            int dot = rel.lastIndexOf('.') > rel.lastIndexOf('/') ? rel.lastIndexOf('.') : rel.length();
            for (int n = 1; f.exists(); n++) {
                f = file(rel.substring(0, dot) + " (" + n + ")" + rel.substring(dot));
            }
            rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        if (md.has("mtime")) {
            f.setLastModified(md.getLong("mtime") / 1000);
        }
        String cid = cid(rel);
        if (md.has("ctime")) {
            ctimes.put(cid, md.getLong("ctime"));
        }
        if (inode.has("thumbnail_refs")) {
            thumbnailRefs.put(cid, refList(inode.getJSONArray("thumbnail_refs")));
        }
        if (inode.has("downscale_refs")) {
            downscaleRefs.put(cid, refList(inode.getJSONArray("downscale_refs")));
        }
        return rel;
    }

    /** Where a camera upload goes: Camera Uploads/<device>/<yyyy-MM>/<name>, the month from the name or mtime. */
    static String cameraPath(String device, String name, JSONObject body) throws JSONException {
        String month = name.matches("^\\d{4}-\\d{2}.*")
                ? name.substring(0, 7)
                : DateTimeFormatter.ofPattern("yyyy-MM").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(
                        body.getJSONObject("inode").getJSONObject("metadata").optLong("mtime") / 1000));
        return CAMERA_UPLOADS + "/" + device + "/" + month + "/" + name;
    }

    /**
     * A thumbnail (or downscaled image): the refs uploaded with the file, else the image scaled to
     * fit the size; null for a file that is not an image.
     */
    synchronized byte[] image(String rel, boolean thumbnail) throws IOException, Refusal, JSONException {
        List<String> refs = (thumbnail ? thumbnailRefs : downscaleRefs).get(cid(rel));
        if (refs != null) {
            return join(new JSONArray(refs));
        }
        BufferedImage img = file(rel).isFile() ? ImageIO.read(file(rel)) : null;
        if (img == null) {
            return null;
        }
        int max = thumbnail ? 256 : 1280;
        double scale = Math.min(1.0, (double) max / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) (img.getWidth() * scale));
        int h = Math.max(1, (int) (img.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }
}
