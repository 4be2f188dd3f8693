/*
 * Builds a flat listing of camera photos and videos from a multi-inode tree response, along with
 * the filter settings that can be applied to it. fromINodeResponse walks the inodes in order,
 * keeping for each directory and kept media file the chain of FileObjects from the root. That
 * chain serves both to find each entry's parent and to name its camera, which is the third element
 * of the chain. The result holds the media list, the chains, every entry by content id and a
 * sorted camera list. A caller may later install a filtered list, which getChildren then prefers.
 */
package com.soldetra.syncapp.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.data.model.INodeResponse;
import com.soldetra.syncapp.util.Joiner;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.Strings;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

public class CameraDirectoryListingResponse extends DirectoryListingResponse {
    private static final String TAG = Log.getLogTag(CameraDirectoryListingResponse.class);

    public static class CameraDirectoryListingFilterConfig implements Parcelable {
        private List<String> _cameras;
        private List<String> _enabledCameras;
        private boolean _showVideos;
        private boolean _showImages;
        private Set<FileObject> _ignoredFiles = new HashSet<>();

        /**
         * Reads the fields in the exact order writeToParcel writes them; changing one side without
         * the other corrupts every field after the change.
         */
        protected CameraDirectoryListingFilterConfig(Parcel in) {
            _cameras = in.createStringArrayList();
            _enabledCameras = in.createStringArrayList();
            _showVideos = in.readByte() != 0;
            _showImages = in.readByte() != 0;
            List<FileObject> ignoredFiles = new ArrayList<>();
            in.readTypedList(ignoredFiles, FileObject.CREATOR);
            // Copying into the set drops entries that HashSet judges equal by FileObject's equals
            // and hashCode.
            _ignoredFiles.addAll(ignoredFiles);
        }

        public static final Creator<CameraDirectoryListingFilterConfig> CREATOR = new Creator<CameraDirectoryListingFilterConfig>() {
            @Override
            public CameraDirectoryListingFilterConfig createFromParcel(Parcel in) {
                return new CameraDirectoryListingFilterConfig(in);
            }

            @Override
            public CameraDirectoryListingFilterConfig[] newArray(int size) {
                return new CameraDirectoryListingFilterConfig[size];
            }
        };

        /**
         * The lists are kept by reference, so later changes the caller makes to them show through
         * getCameras and getEnabledCameras.
         */
        public CameraDirectoryListingFilterConfig(@NonNull List<String> cameras, @NonNull List<String> enabledCamers, boolean showVideos, boolean showImages) {
            _cameras = cameras;
            _showVideos = showVideos;
            _showImages = showImages;
            _enabledCameras = enabledCamers;
        }

        /**
         * No known or enabled cameras, with both videos and images shown.
         */
        public static CameraDirectoryListingFilterConfig defaultConfig() {
            return new CameraDirectoryListingFilterConfig(new ArrayList<String>(), new ArrayList<String>(), true, true);
        }

        public List<String> getCameras() {
            return _cameras;
        }

        public void setCameras(List<String> _cameras) {
            this._cameras = _cameras;
        }

        public boolean showVideos() {
            return _showVideos;
        }

        public boolean showImages() {
            return _showImages;
        }

        public List<String> getEnabledCameras() {
            return _enabledCameras;
        }

        public void addIgnoredFile(FileObject fileObject) {
            _ignoredFiles.add(fileObject);
        }

        /**
         * Returns the live set, so callers can add to it or clear it directly.
         */
        public Set<FileObject> getIgnoredFiles() {
            return _ignoredFiles;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(_cameras);
            dest.writeStringList(_enabledCameras);
            dest.writeByte(_showVideos ? (byte) 1 : (byte) 0);
            dest.writeByte(_showImages ? (byte) 1 : (byte) 0);
            FileObject[] objects = _ignoredFiles.toArray(new FileObject[_ignoredFiles.size()]);
            // Written as a list in the set's iteration order; the reading constructor rebuilds a
            // set from it.
            dest.writeTypedList(new ArrayList<>(_ignoredFiles));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CameraDirectoryListingFilterConfig that = (CameraDirectoryListingFilterConfig) o;

            // Ignored files take no part in equality or in hashCode, so two configs that differ
            // only in ignored files compare equal.
            return _showVideos == that._showVideos && _showImages == that._showImages && getCameras().equals(that.getCameras()) && getEnabledCameras().equals(that.getEnabledCameras());

        }

        @Override
        public int hashCode() {
            int result = getCameras().hashCode();
            result = 31 * result + getEnabledCameras().hashCode();
            result = 31 * result + (_showVideos ? 1 : 0);
            result = 31 * result + (_showImages ? 1 : 0);
            return result;
        }
    }

    /**
     * Maps a content id to the chain of FileObjects from the root down to that entry, filled for
     * directories and for kept media files.
     */
    private Map<String, List<FileObject>> _pathMap;
    private List<String> _cameras;
    /**
     * Holds every entry seen in the response by content id, including files that the media filter
     * drops.
     */
    private Map<String, FileObject> _fileObjectMap;
    /**
     * Null until setFilteredFileObjects is called; getChildren then returns this instead of the
     * full media list.
     */
    private List<FileObject> _filteredFileObjects;

    public static CameraDirectoryListingResponse createEmptyResponse() {
        return new CameraDirectoryListingResponse(new ArrayList<FileObject>(), new HashMap<String, List<FileObject>>(), new HashMap<String, FileObject>(), new ArrayList<String>());
    }

    public CameraDirectoryListingResponse(List<FileObject> children, Map<String, List<FileObject>> childToParentMap, Map<String, FileObject> fileObjectMap, List<String> cameras) {
        // No single directory backs this listing, hence the null directory that getDirectory
        // refuses to expose.
        super(null, children);
        _pathMap = childToParentMap;
        _fileObjectMap = fileObjectMap;
        _cameras = cameras;
    }

    /**
     * Each inode must appear after the inode of its parent directory, because the parent's entry
     * must already have put the chain into pathMap. Otherwise the inode is treated as a new root
     * and its files get a short chain.
     */
    public static CameraDirectoryListingResponse fromINodeResponse(INodeResponse iNodeResponse) {
        Map<String, String> basePaths = new HashMap<>();
        Set<String> cameras = new HashSet<>();
        List<FileObject> cameraUploads = new ArrayList<>();
        Map<String, List<FileObject>> pathMap = new HashMap<>();
        Map<String, FileObject> fileObjectMap = new HashMap<>();
        List<FileObject> parentPath;

        for (int i = 0; i < iNodeResponse.inodes.size(); i++) {
            INodeResponse.INode inode = iNodeResponse.inodes.get(i);
            parentPath = pathMap.get(inode.contentId);
            // An inode with no recorded chain starts a fresh one containing only itself as root.
            if (parentPath == null) {
                parentPath = new ArrayList<>();
                FileObject rootDir = new FileObject(inode);
                parentPath.add(rootDir);
            }
            FileObject parentDir = parentPath.get(parentPath.size() - 1);
            if (inode.inodeInfo != null) {
                for (int j = 0; j < inode.inodeInfo.dirEnts.size(); j++) {
                    INodeResponse.DirEnt dirEnt = inode.inodeInfo.dirEnts.get(j);
                    FileObject fileObject = new FileObject(dirEnt);
                    fileObject.setParent(parentDir);
                    fileObjectMap.put(fileObject.getContentId(), fileObject);

                    if (fileObject.isDirectory()) {
                        // Directories record their chain under their own content id, so that their
                        // inode, later in the list, can find its ancestors.
                        pathMap.put(dirEnt.contentId, pathByAppendingPart(parentPath, fileObject));
                    } else {
                        String mimeType = null;
                        try {
                            String fileName = dirEnt.name;
                            String extension = "";
                            // Only the part from the last dot, such as ".jpg", is passed to the
                            // guess; a name without a dot passes an empty string.
                            int extMark = fileName.lastIndexOf('.');
                            if (extMark >= 0) {
                                extension = fileName.substring(extMark);
                            }
                            mimeType = URLConnection.guessContentTypeFromName(extension);
                        } catch (StringIndexOutOfBoundsException e) {
                            Timber.d("unable to determine mimeType for dir %s", dirEnt.name);
                        }

                        // filter for only media files and only cameras
                        if (isPhotoOrVideo(mimeType) && parentPath.size() >= 3) {
                            String basePath;
                            // The base path is computed once per inode and reused for all its
                            // files, since they share the same chain.
                            if (basePaths.containsKey(inode.contentId)) {
                                basePath = basePaths.get(inode.contentId);
                            } else {
                                basePath = fileObjectListToPath(parentPath);
                                basePaths.put(inode.contentId, basePath);
                            }
                            fileObject.setBasePath(basePath);
                            String cameraName = parentPath.get(2).getName();
                            // A type not starting with "image" got past isPhotoOrVideo only as
                            // video.
                            fileObject.addAdditionalAttribute("media_type", mimeType.indexOf("image") == 0 ? "image" : "video");

                            fileObject.addAdditionalAttribute("camera", cameraName);
                            cameraUploads.add(fileObject);

                            // Kept media files also get a chain, so they can be located by content
                            // id like directories.
                            pathMap.put(fileObject.getContentId(), pathByAppendingPart(parentPath, fileObject));
                            cameras.add(cameraName);
                        }
                    }
                }
            }
        }

        // The set removes repeated camera names, and sorting gives a stable alphabetical order.
        List<String> cameraNameList = new ArrayList<>(cameras);
        Collections.sort(cameraNameList);

        return new CameraDirectoryListingResponse(cameraUploads, pathMap, fileObjectMap, cameraNameList);
    }

    private static boolean isPhotoOrVideo(String mimeType) {
        // Compares the start of the type, so "image/jpeg" and "video/mp4" pass while
        // "application/pdf", an empty string or null fail.
        return !Strings.isNullOrEmpty(mimeType) && (mimeType.indexOf("image") == 0 || mimeType.indexOf("video") == 0);
    }

    private static List<FileObject> pathByAppendingPart(List<FileObject> parentPath, FileObject part) {
        // Copies the parent chain so siblings sharing it each get an independent list; appending
        // in place would leak one sibling into the others' chains.
        List<FileObject> path = new ArrayList<>(parentPath);
        path.add(part);
        return path;
    }

    @Override
    @NonNull
    public FileObject getDirectory() {
        // Always throws, since the instance is built with a null directory; use getChildren or
        // getUnfilteredChildren instead.
        throw new RuntimeException("getDirectory() shouldn't be used with CameraDirectoryListing");
    }

    private static String fileObjectListToPath(List<FileObject> fileObjects) {
        List<String> path = Observable.from(fileObjects)
                .map(new Func1<FileObject, String>() {
                    @Override
                    public String call(FileObject fileObject) {
                        String name = fileObject.getName();
                        // A null name becomes an empty segment, so the join still gets one segment
                        // per element and keeps the path's depth.
                        if (name == null) {
                            name = "";
                        }
                        return name;
                    }
                })
                .toList()
                .toBlocking()
                .first();

        return Joiner.joinOn(path.iterator(), "/");
    }

    public List<String> getCameras() {
        return _cameras;
    }

    public void setFilteredFileObjects(List<FileObject> filteredFileObjects) {
        // Stores the list by reference; passing null makes getChildren return the unfiltered list
        // again.
        _filteredFileObjects = filteredFileObjects;
    }

    public List<FileObject> getUnfilteredChildren() {
        // Always the full media list given at construction, ignoring any filter.
        return super.getChildren();
    }

    @Override
    public List<FileObject> getChildren() {
        if (_filteredFileObjects != null) {
            return _filteredFileObjects;
        } else {
            return super.getChildren();
        }
    }
}
