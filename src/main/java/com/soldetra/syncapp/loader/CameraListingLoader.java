/*
 * Loads the camera-uploads listing through the camera response cache and merges it with files
 * known on the device. prepareResponse, called from deliverResult on an IO thread, reads local
 * files, indexes them by remote cache id, gives matching remote entries their local id, and marks
 * just-uploaded files as seen once they appear remotely. When no camera filter is set it appends
 * local-only and still-unseen uploaded files, then filters out directories, unwanted media types
 * and cameras and sorts by name descending. load stores the filter config and includeLocalOnly
 * flag in fields that prepareResponse reads later, so each delivery uses the settings of the
 * latest load call.
 */
package com.soldetra.syncapp.loader;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.backend.upload.UploadingFileObject;
import com.soldetra.syncapp.data.CameraDirectoryListingResponse;
import com.soldetra.syncapp.data.CameraDirectoryListingResponse.CameraDirectoryListingFilterConfig;
import com.soldetra.syncapp.data.DirectoryListingResponse;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.ScopedBus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.functions.Func1;

public class CameraListingLoader extends CachedLoader<DirectoryListingResponse> {

    private static final String TAG = Log.getLogTag(CameraListingLoader.class);

    /**
     * Null means no filtering: photos and videos, all cameras and no ignored files.
     */
    @Nullable
    private CameraDirectoryListingFilterConfig _filterConfig;
    /**
     * Replaced with a fresh read of local files on every prepareResponse.
     */
    private List<UploadingFileObject> _localFiles;

    private boolean _dirtyFilter;

    @NonNull
    private final LocalFileInformation _localInfo;

    /**
     * When true, local files with no remote cache id are added to the listing.
     */
    private boolean _includeLocalOnly;
    private boolean _remoteFilesEnabled = true;

    public CameraListingLoader(
            @NonNull LoadFinishedCallback<DirectoryListingResponse> callback,
            @NonNull LocalFileInformation mgr,
            ScopedBus bus) {

        // The fixed id serves as both the cache key and the request path passed to fetchStream.
        super(callback, SyncApplication.getContext().cameraResponseCache, "/v1/camera", bus);
        _localInfo = mgr;
    }

    /**
     * Stores the settings before delegating, so both the cached and the network delivery of this
     * load use them.
     */
    public void load(
            @Nullable CameraDirectoryListingFilterConfig config,
            boolean includeLocalOnly,
            boolean loadCachedOnlyIfAvailable) {
        _filterConfig = config;
        _includeLocalOnly = includeLocalOnly;
        super.load(loadCachedOnlyIfAvailable);
    }

    @Override
    protected DirectoryListingResponse prepareResponse(@Nullable DirectoryListingResponse directoryListingResponse) {

        // Reading the local file store and the blocking sort below must stay off the main thread;
        // deliverResult already calls this on an IO thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("you may not run this method from the main thread");
        }

        // Merge filteredItems from upload task with what we have

        // local files that were just uploaded, keyed by remote cache id
        HashMap<String, UploadingFileObject> justUploaded = new HashMap<>();

        // map remote files to local ids so that local previews can be shown
        Map<String, FileObject> remoteLocalMap = new HashMap<>();

        // local files that we have never seen before get added to remote file list
        List<FileObject> localOnlyFiles = new ArrayList<>();


        boolean includePhotos = true;
        boolean includeVideos = true;
        if (_filterConfig != null) {
            includePhotos = _filterConfig.showImages();
            includeVideos = _filterConfig.showVideos();
        }
        // Local files are narrowed by the same photo and video flags as the final filter.
        _localFiles = _localInfo.getAllFiles(includePhotos, includeVideos);
        _dirtyFilter = false;

        for (UploadingFileObject f : _localFiles) {

            if (_filterConfig != null) {
                if (_filterConfig.getIgnoredFiles().contains(f)) {
                    continue;
                }
            }

            // Files known remotely go into the map; files never uploaded are kept only when
            // includeLocalOnly is set.
            if (f.getRemoteCacheId() != null) {
                remoteLocalMap.put(f.getRemoteCacheId(), f);
            } else if (_includeLocalOnly) {
                localOnlyFiles.add(f);
            }


            if (f.isJustUploaded()) {
                // Example: a file named ABCDEFGH.jpg gets the base path "/Camera Uploads/<device
                // name>/ABCDEFG".
                String basePath = "/Camera Uploads/" + Settings.get().getAndroidDeviceName() + "/" + f.getName().substring(0, 7);
                f.setBasePath(basePath);
                justUploaded.put(f.getRemoteCacheId(), f);
            }
        }

        CameraDirectoryListingResponse cameraDirectoryListingResponse = (CameraDirectoryListingResponse) directoryListingResponse;
        // A missing response is replaced by an empty one, so local files can still be listed.
        if (directoryListingResponse == null || !remoteFilesEnabled()) {
            cameraDirectoryListingResponse = CameraDirectoryListingResponse.createEmptyResponse();

            // Warns only when no recorded API error explains the missing response.
            if (getApiError() == null) {
                Log.w(TAG, "Got null error and null remote response");
            }

        }

        List<FileObject> result = new ArrayList<>();

        List<FileObject> remoteFiles = cameraDirectoryListingResponse.getUnfilteredChildren();

        for (FileObject f : remoteFiles) {
            // if the user chose to hide this file, skip it
            if (_filterConfig != null) {
                // Files the user chose to hide are skipped remotely as well as locally.
                if (_filterConfig.getIgnoredFiles().contains(f)) {
                    continue;
                }
            }

            // if the remote file is already in the local store, give it the local id
            FileObject localMatch = remoteLocalMap.get(f.getRemoteCacheId());
            if (localMatch != null) {
                f.setLocalFileId(localMatch.getLocalFileId());
            }

            // Once an uploaded file appears remotely it is marked seen and removed, so it is not
            // appended again below as a duplicate.
            UploadingFileObject uploaded = justUploaded.get(f.getRemoteCacheId());
            if (uploaded != null) {
                _localInfo.markJustUploadedAsSeen(uploaded);
                justUploaded.remove(f.getRemoteCacheId());
            }

            result.add(f);
        }

        // Include all "new" local files if no specific cameras are being examined
        if (_filterConfig == null || _filterConfig.getEnabledCameras().size() == 0) {
            result.addAll(localOnlyFiles);
            result.addAll(justUploaded.values());
        }

        // The merged list is filtered and sorted as a whole and stored as the response's filtered
        // children.
        result = getFilteredSortedListing(result, _filterConfig);
        cameraDirectoryListingResponse.setFilteredFileObjects(result);

        return cameraDirectoryListingResponse;
    }

    @Override
    @Nullable
    public InputStream fetchStream(String authtoken, String id) throws PublicAPIError {
        return SMRestClient.getAuthenticatedStream(authtoken, id, true);
    }

    /**
     * Turns the config into string sets; for example, images only gives {"image"}, so entries
     * whose media_type is "video" are dropped.
     */
    private List<FileObject> getFilteredSortedListing(List<FileObject> files, @Nullable CameraDirectoryListingFilterConfig filterConfig) {
        if (filterConfig == null) {
            return getFilteredSortedListing(files, null, null);
        }

        Set<String> mediaTypes = new HashSet<>();
        if (filterConfig.showImages()) {
            mediaTypes.add("image");
        }
        if (filterConfig.showVideos()) {
            mediaTypes.add("video");
        }

        Set<String> enabledCameras = new HashSet<>();
        for (String camera : filterConfig.getEnabledCameras()) {
            enabledCameras.add(camera);
        }

        return getFilteredSortedListing(files, mediaTypes, enabledCameras);
    }

    /**
     * A null or empty set disables that check; toBlocking returns the sorted list on the calling
     * thread.
     */
    private List<FileObject> getFilteredSortedListing(List<FileObject> files, @Nullable final Set<String> mediaTypes, @Nullable final Set<String> enabledCameras) {


        return Observable.from(files)
                .filter(new Func1<FileObject, Boolean>() {
                    @Override
                    public Boolean call(FileObject fileObject) {
                        if (fileObject.isDirectory()) {
                            return false;
                        } else if (mediaTypes != null && mediaTypes.size() > 0 && !mediaTypes.contains(fileObject.getAdditionalAttribute("media_type"))) {
                            return false;
                        } else if (enabledCameras != null && enabledCameras.size() > 0 && !enabledCameras.contains(fileObject.getAdditionalAttribute("camera"))) {
                            return false;
                        }
                        return true;
                    }
                })
                .toSortedList(FileObject.SORT_NAME_DESC_FUNC2)
                .toBlocking()
                .first();
    }

    private boolean remoteFilesEnabled() {
        return true;
    }

}
