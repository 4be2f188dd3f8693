/*
 * Supplies Glide with image bytes for a GlideUrl whose host picks the source rather than naming a
 * server. "local" reads from the device and "api" downloads a thumbnail through SMRestClient.
 * "localthenapi" tries local first and then remote, "dvr" asks the injected DVR service for a clip
 * thumbnail, and any other host goes to Glide's HttpUrlFetcher. The constructor parses the URL
 * once and records which sources apply; loadData then tries them in order. getId builds the cache
 * key, cleanup closes the stream loadData returned, and the static builders create the URLs the
 * constructor parses.
 */
package com.soldetra.syncapp.glide;

import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.branetra.smsdk.service.DVR;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class SMDataFetcher implements DataFetcher<InputStream> {
    /**
     * Set by the component injection in the constructor; only the dvr branch of loadData uses it.
     */
    @Inject DVR _dvr;

    private GlideUrl _glideUrl;
    private String _authToken;
    private HttpUrlFetcher _delegate = null;
    private InputStream _inputStream;

    /**
     * A MalformedURLException is stored here and rethrown by loadData, so the failure reaches
     * Glide as a failed load. A NumberFormatException from a missing or non-numeric pixel_width or
     * local_file_id is not caught and leaves the constructor.
     */
    private MalformedURLException _urlException;

    private LocalFileInformation _localInfo;

    private boolean _hasRemote;
    private RemoteThumbnailInfo _remoteThumbnailInfo;

    private boolean _hasLocal;
    private LocalThumbnailInfo _localThumbnailInfo;
    private DVRThumbnailInfo _dvrThumbnailInfo;
    private boolean _isDVR;


    public SMDataFetcher(GlideUrl glideUrl, String authToken, LocalFileInformation localInfo) {
        // Injection runs before anything else, so _dvr is set before any loadData call.
        SyncApplication.getContext().getComponent().inject(this);

        _glideUrl = glideUrl;
        _authToken = authToken;
        _localInfo = localInfo;

        // pick the fetcher based on the host of the url
        // we basically use the http as a special way to figure out what we
        // meant to access.
        try {
            Uri actualURL = Uri.parse(_glideUrl.toStringUrl());

            if (actualURL == null) {
                throw new MalformedURLException("invalid thumbnail uri");
            }

            String scheme = actualURL.getScheme();
            String host = actualURL.getHost();

            if ("local".equals(host)) {
                _hasLocal = true;
                _hasRemote = false;
                _localThumbnailInfo = getLocalThumbnailFileIdForUrl(actualURL);
            } else if ("api".equals(host)) {
                _hasLocal = false;
                _hasRemote = true;
                _remoteThumbnailInfo = getRemoteInfoForUrl(actualURL);
            } else if ("localthenapi".equals(host)) {
                _hasLocal = true;
                _hasRemote = true;
                _localThumbnailInfo = getLocalThumbnailFileIdForUrl(actualURL);
                _remoteThumbnailInfo = getRemoteInfoForUrl(actualURL);
            } else if ("dvr".equals(host)) {
                _isDVR = true;
                _dvrThumbnailInfo = getDVRThumbnailInfoForUrl(actualURL);
            } else {
                _hasLocal = false;
                _hasRemote = false;
                // Any other host is treated as an ordinary web URL and fetched over HTTP by
                // Glide's own fetcher.
                _delegate = new HttpUrlFetcher(glideUrl);
            }
        } catch (MalformedURLException urlException) {
            _urlException = urlException;
        }
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        // A bad URL surfaces here, inside Glide's load, instead of when the fetcher is built.
        if (_urlException != null) {
            throw _urlException;
        }

        if (_delegate != null) {
            return _delegate.loadData(priority);
        }

        InputStream inputStream = null;

        // try first from local to avoid a download
        if (_hasLocal) {
            // try the full-size local image
            try {
                // The full-size local file is tried first. A null stream is turned into an
                // exception so that a missing file and a read failure both reach the same
                // stored-thumbnail fallback.
                inputStream = _localInfo.getFullLocalImageInputStream(
                    _localThumbnailInfo.fileId);

                if (inputStream == null) {
                    // no file, fall back below
                    throw new FileNotFoundException();
                }
            } catch (Exception e) {
                // fall back to the stored thumbnail, encoded as PNG
                Bitmap bitmap = _localInfo.getThumbnail(_localThumbnailInfo.fileId);
                if (bitmap != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so Bitmap.compress ignores the quality argument 0 and the
                    // thumbnail keeps full quality.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                    byte [] bitmapdata = bos.toByteArray();
                    inputStream = new ByteArrayInputStream(bitmapdata);
                }
            }
        }

        // The remote download runs only when no local stream was found, so a localthenapi URL with
        // a readable local file never touches the network.
        if (_hasRemote && inputStream == null) {
            byte[] data = SMRestClient.getThumbnail(
                _authToken,
                _remoteThumbnailInfo.contentId,
                _remoteThumbnailInfo.name,
                _remoteThumbnailInfo.pixelWidth);
            inputStream = new ByteArrayInputStream(data);
        }

        if (_isDVR) {
            // Blocks the calling thread until the observable emits its first response.
            ResponseBody response = _dvr.getDVRClipThumbnail(_dvrThumbnailInfo.clipId).toBlocking().first();

            long contentLength = response.contentLength();
            // Wraps the body stream together with the length the response reports; OkHttp gives -1
            // when the length is unknown.
            inputStream = ContentLengthInputStream.obtain(
                response.byteStream(),
                contentLength);
        }

        // Reached when every source that applies came up empty, for example a local-only URL whose
        // file and stored thumbnail are both missing.
        if (inputStream == null) {
          throw new RuntimeException("wat");
        }
        // Kept so that cleanup can close it once Glide is done with the data.
        _inputStream = inputStream;
        return inputStream;
    }

    @Override
    public void cleanup() {
        // The delegate path returns before _inputStream is set, so its stream is released only
        // through the delegate's own cleanup.
        if (_delegate != null) {
            _delegate.cleanup();
        }

        if (_inputStream != null) {
            try {
                // A failure to close is swallowed, so cleanup never throws.
                _inputStream.close();
            } catch (IOException e) { }
        }
    }

    @Override
    public String getId() {
        // Builds the string Glide uses to identify the fetched data.
        if (_delegate != null) {
            return _delegate.getId();
        }

        int width;
        String uniquePart;
        // Remote info wins when both kinds are present, so a localthenapi URL is keyed by its
        // content id, not its file id. Widths above 400 map to "large" and the rest to "small".
        // Content id "abc" at width 800 gives "abclargev0", and local file 42 at width 200 gives
        // "42smallv0".
        if (_remoteThumbnailInfo != null) {
            width = _remoteThumbnailInfo.pixelWidth;
            uniquePart = _remoteThumbnailInfo.contentId;
        } else if (_localThumbnailInfo != null){
            width = _localThumbnailInfo.pixelWidth;
            uniquePart = String.valueOf(_localThumbnailInfo.fileId);
        } else {
            // DVR images are keyed by clip id alone, with no size or version suffix.
            return _dvrThumbnailInfo.clipId;
        }

        String sizeSuffix = width > 400 ? "large" : "small";
        int version = 0;
        return uniquePart + sizeSuffix + "v" + version;
    }

    @Override
    public void cancel() {
        // Only the plain HTTP path can be cancelled; the other sources run to completion once
        // loadData has started.
        if (_delegate != null) {
            _delegate.cancel();
        }
    }

    /**
     * Built from the query of a local or localthenapi URL. Long.parseLong and Integer.parseInt
     * throw NumberFormatException when a parameter is absent or not a number.
     */
    public static class LocalThumbnailInfo {
        public final long fileId;
        public final int pixelWidth;
        public LocalThumbnailInfo(Uri uri) {
            String fileIdStr = uri.getQueryParameter("local_file_id");
            fileId = Long.parseLong(fileIdStr);

            String pixelWidthStr = uri.getQueryParameter("pixel_width");
            pixelWidth = Integer.parseInt(pixelWidthStr);
        }
    }

    /**
     * contentid and remote_name stay null when absent, but pixel_width must be present and
     * numeric.
     */
    public static class RemoteThumbnailInfo {
        public final String contentId;
        public final String name;
        public final int pixelWidth;
        public RemoteThumbnailInfo(Uri uri) {
            contentId = uri.getQueryParameter("contentid");
            name = uri.getQueryParameter("remote_name");
            String pixelWidthStr = uri.getQueryParameter("pixel_width");
            pixelWidth = Integer.parseInt(pixelWidthStr);
        }
    }

    public static class DVRThumbnailInfo {
        public final String clipId;
        public DVRThumbnailInfo(Uri uri) {
            clipId = uri.getQueryParameter("dvr_clip_id");
        }
    }

    public static Uri buildLocalThumbnailUrl(long fileId, int pixelWidth) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http");
        builder.authority("local");
        builder.appendQueryParameter("local_file_id", String.valueOf(fileId));
        builder.appendQueryParameter("pixel_width", String.valueOf(pixelWidth));
        return builder.build();
    }

    public static Uri buildRemoteThumbnailUrl(String contentId, String name, int pixelWidth) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http");
        builder.authority("api");
        builder.appendQueryParameter("contentid", contentId);
        builder.appendQueryParameter("remote_name", name);
        builder.appendQueryParameter("pixel_width", String.valueOf(pixelWidth));
        return builder.build();
    }

    /**
     * Uses https, but as with the other builders only the host "dvr" matters to the constructor.
     */
    public static Uri buildDVRThumbnailUrl(String clipId) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority("dvr");
        builder.appendQueryParameter("dvr_clip_id", clipId);
        return builder.build();
    }

    /**
     * The host check ensures the info is only parsed from URLs meant to carry these parameters.
     * The constructor calls this only for matching hosts, so there the check always passes.
     */
    public static RemoteThumbnailInfo getRemoteInfoForUrl(Uri actualURL) throws MalformedURLException {
        if (!"api".equals(actualURL.getHost()) && !"localthenapi".equals(actualURL.getHost())) {
            throw new MalformedURLException("requesting remote thumbnail info for non-remote url");
        }

        return new RemoteThumbnailInfo(actualURL);
    }

    public static LocalThumbnailInfo getLocalThumbnailFileIdForUrl(Uri actualURL) throws MalformedURLException {
        if (!"local".equals(actualURL.getHost()) && !"localthenapi".equals(actualURL.getHost())) {
            throw new MalformedURLException("requesting local thumbnail info for non-local url");
        }

        return new LocalThumbnailInfo(actualURL);
    }

    public static DVRThumbnailInfo getDVRThumbnailInfoForUrl(Uri actualURL) throws MalformedURLException {
        if (!"dvr".equals(actualURL.getHost())) {
            throw new MalformedURLException("requesting dvr thumbnail for a non-dvr url");
        }

        return new DVRThumbnailInfo(actualURL);
    }
}
