/*
 * Holds the metadata of one remote file or directory and carries it between Android components
 * through Parcel. Instances are built from server inode or directory-entry responses, or read back
 * from a parcel. In each case the content id becomes `link`, which then serves as identity for
 * equals, hashCode and the cache id. Download links are taken from the stored value or rebuilt
 * from the content id and name. Static comparators and a filter serve RxJava list pipelines. mkdir
 * and rename return lazy observables that call the REST client, post a cache-invalidation event
 * and report progress 0 then 100.
 */
package com.soldetra.syncapp.data.model;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.loader.CachedLoader;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.Strings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * This class represents either a file or a directory, and contains the fields
 * needed in the UI
 */
public class FileObject implements Parcelable {
    private static final String TAG = Log.getLogTag(FileObject.class);

    private String name;

    private long contentLength, dateMicros, modDateMicros;
    // 0 is a directory, 1 is a file
    private int type;
    private int numChildren;
    /**
     * Only the immediate parent survives parceling, because writeToParcel writes the parent with
     * recursion off. A chain file→dir→root comes back as file→dir, with the dir's parent null.
     */
    private FileObject parent;

    // link for browsing the metadata associated with this file object.
    private String link;

    // link for downloading the contents of this file object.
    @Nullable
    private String downloadLink;

    // base path of parent
    protected String basePath;

    private String volumeId;
    private String objectId;
    private String uploadLink;
    /**
     * Created lazily by addAdditionalAttribute, so it stays null until the first attribute is
     * added. After reading from a parcel it is always a non-null map, possibly empty.
     */
    private Map<String, String> additionalAttributes;

    // Upload progress
    private int uploadProgress;

    // ID of the local file
    private Long localFileId;

    public FileObject() {
    }

    // Construct from iNode
    public FileObject(INodeResponse.INode inodeNode) {
        // setContentId stores the raw id and derives `link` from it, so objects built this way
        // take their identity from the server's content id.
        this.setContentId(inodeNode.contentId);
        this.objectId = inodeNode.objectId;
        this.volumeId = inodeNode.volumeId;

        INodeResponse.INodeInfo info = inodeNode.inodeInfo;

        // Only the type is taken from the inode info. Name and download link stay null, so
        // getDownloadLink returns null until a name is set.
        this.type = getFileTypeForINodeResponseType(info.metaData.type);
    }

    // Construct from DirEnt
    public FileObject(INodeResponse.DirEnt dirent) {
        this.setContentId(dirent.contentId);
        this.objectId = dirent.objectId;
        this.volumeId = dirent.volumeId;

        this.name = dirent.name;
        this.type = getFileTypeForINodeResponseType(dirent.type);
        // The download link is built eagerly from the entry's content id and name; it is null when
        // either is null or empty.
        this.downloadLink = buildDownloadLink(dirent.contentId, dirent.name);
    }

    private int getFileTypeForINodeResponseType(final String type) {
        // Any value other than "DIR", including null, maps to 1 (file).
        return "DIR".equals(type) ? 0 : 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface FileType {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Adding or moving a field in
     * one method without the other would misalign every later read.
     */
    public FileObject(@NonNull Parcel in, boolean recurse) {
        name = in.readString();
        type = in.readInt();
        link = in.readString();
        volumeId = in.readString();
        objectId = in.readString();
        uploadLink = in.readString();
        downloadLink = in.readString();
        dateMicros = in.readLong();
        modDateMicros = in.readLong();
        numChildren = in.readInt();
        contentLength = in.readLong();
        basePath = in.readString();
        // The flag was written as 1 only when a parent existed and recursion was asked for. The
        // parent's own record follows inline, before uploadProgress.
        boolean hasParent = in.readInt() == 1;
        if (hasParent && recurse) {
            parent = new FileObject(in, false);
        }
        uploadProgress = in.readInt();
        // A null id is written as -1, so this reads back -1 rather than null for an object that
        // had no local file id.
        localFileId = in.readLong();
        additionalAttributes = readAdditionalAttributes(in);
        // The raw content id comes last. `link` was read directly rather than rebuilt from it, so
        // the two are restored exactly as written.
        _rawContentId = in.readString();
    }

    @Override
    public String toString() {
        return "<" + (type == 1 ? "File" : "Dir") + " '" + name + "' @ " + link
                + ">";
    }

    @Override
    public int hashCode() {
        // Hashes on link alone, consistent with equals; every object with a null link hashes to 0.
        return link == null ? 0 : link.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Equality depends only on link: two objects with the same link are equal whatever their
        // names or types. The result is false whenever either link is null, even for the same
        // instance.
        if (obj != null && obj instanceof FileObject) {
            FileObject f = (FileObject) obj;
            if (f.link != null && link != null) {
                return f.link.equals(this.link);
            }
        }
        return false;
    }

    public String getOpaqueCacheId() {
        return getRemoteCacheId();
    }

    public String getRemoteCacheId() {
        return link;
    }

    @Deprecated
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @NonNull
    public String getContentId() {
        // Recovers the id from the stored link through the REST client rather than returning
        // _rawContentId, so it reflects whatever setLink last stored.
        return SMRestClient.urlToContentId(link);
    }

    private String _rawContentId;
    public String getRawContentId() {
        return _rawContentId;
    }

    public void setContentId(String contentId) {
        this._rawContentId = contentId;
        // Keeps the raw id and the inode URL in step. setLink alone changes the URL but leaves
        // _rawContentId as it was.
        this.link = SMRestClient.contentIdToUrl(contentId, "inode");
    }

    public String getBasePath() {
        return basePath;
    }



    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }
    @Nullable
    public String getFullPath() {
        // Without a base path there is no full path. With basePath "/docs" and name "a.txt", the
        // result is "/docs/a.txt".
        if (getBasePath() == null) {
            if (getContentId() == null) {
            }
            return null;
        }
        return getBasePath() + "/" + getName();
    }

    @Nullable
    public String getDownloadLink() {
        // A stored link is used when non-empty; otherwise one is built on each call from the
        // content id and name.
        return Strings.isNullOrEmpty(downloadLink) ? buildDownloadLink(getContentId(), name) : downloadLink;
    }

    public void setDownloadLink(@NonNull String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDirectory() {
        return type == 0;
    }

    /**
     * Every read and write of either date passes through Log.checkTimeMicros, with the method name
     * as label. The value itself is stored and returned unchanged.
     */
    public long getDateMicros() {
        Log.checkTimeMicros(TAG, "getDateMicros", dateMicros);
        return dateMicros;
    }

    public void setDateMicros(long date) {
        Log.checkTimeMicros(TAG, "setDateMicros", date);
        this.dateMicros = date;

    }

    public long getModDateMicros() {
        Log.checkTimeMicros(TAG, "getModDateMicros", modDateMicros);
        return modDateMicros;
    }

    public void setModDateMicros(long modDate) {
        Log.checkTimeMicros(TAG, "setModDateMicros", modDate);
        this.modDateMicros = modDate;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public int getNumChildren() {
        return numChildren;
    }

    public void setNumChildren(int numChildren) {
        this.numChildren = numChildren;
    }

    /**
     * The field is an int, so this never returns null. setType(Integer) unboxes its argument and
     * throws NullPointerException on null.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setType(String type) {
        // Same mapping as getFileTypeForINodeResponseType: "DIR" gives 0, anything else gives 1.
        setType(Integer.valueOf("DIR".equals(type) ? 0 : 1));
    }

    /**
     * A duplicate name overwrites the earlier value.
     */
    public void addAdditionalAttribute(String name, String value) {
        if (additionalAttributes == null) {
            additionalAttributes = new HashMap<>();
        }
        additionalAttributes.put(name, value);
    }

    @Nullable
    public String getAdditionalAttribute(String name) {
        return additionalAttributes == null ? null : additionalAttributes.get(name);
    }

    public FileObject getParent() {
        return parent;
    }

    public void setParent(FileObject p) {
        this.parent = p;
    }

    @Nullable
    public static String buildDownloadLink(String contentId, String name) {
        // Example: contentId "abc" and name "my file.txt" give "/v1/file/abc:/my%20file.txt". The
        // id plus colon is appended as-is, while appendPath percent-encodes the name.
        if (Strings.isNullOrEmpty(contentId) || Strings.isNullOrEmpty(name)) {
            return null;
        }
        return Uri.parse("/v1/file")
                .buildUpon()
                .appendEncodedPath(contentId + ':')
                .appendPath(name)
                .build()
                .toString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The Parcelable entry point always includes the parent and ignores flags.
        writeToParcel(dest, true);
    }

    public void writeToParcel(@NonNull Parcel dest, boolean recurse) {
        dest.writeString(this.name);
        dest.writeInt(type);
        dest.writeString(this.link);
        dest.writeString(volumeId);
        dest.writeString(objectId);
        dest.writeString(uploadLink);
        dest.writeString(downloadLink);
        dest.writeLong(dateMicros);
        dest.writeLong(modDateMicros);
        dest.writeInt(numChildren);
        dest.writeLong(contentLength);
        dest.writeString(basePath);
        // After this reassignment the flag records whether a parent record actually follows, not
        // just whether recursion was requested.
        recurse = recurse && parent != null;
        dest.writeInt(recurse ? 1 : 0);
        if (recurse) {
            parent.writeToParcel(dest, false);
        }
        dest.writeInt(uploadProgress);
        dest.writeLong(localFileId == null ? -1 : localFileId);
        writeAdditionalAttributes(additionalAttributes, dest);
        dest.writeString(_rawContentId);
    }

    private Map<String, String> readAdditionalAttributes(Parcel in) {
        Map<String, String> readInMap = new HashMap<>();
        if (in != null) {
            // The key array and the Bundle are read in the order writeAdditionalAttributes writes
            // them. Each key is then looked up in the bundle to rebuild the map.
            String[] readInKeySet = in.createStringArray();
            Bundle readInBundle = in.readBundle(String.class.getClassLoader());
            for (String key : readInKeySet) {
                readInMap.put(key, readInBundle.getString(key));
            }
        }
        return readInMap;

    }

    private void writeAdditionalAttributes(Map<String, String> additionalAttributesMap, Parcel dest) {
        // A null or empty map is written as an empty key array and an empty Bundle. The reader
        // therefore always finds both records and yields an empty map.
        if (additionalAttributesMap != null && additionalAttributesMap.size() > 0) {
            Set<String> keys = additionalAttributesMap.keySet();
            Bundle bundle = new Bundle();
            for (String key : keys) {
                bundle.putString(key, additionalAttributesMap.get(key));
            }
            String[] list = keys.toArray(new String[keys.size()]);
            dest.writeStringArray(list);
            dest.writeBundle(bundle);
        } else {
            dest.writeStringArray(new String[] {});
            dest.writeBundle(Bundle.EMPTY);
        }
    }

    public static final Creator<FileObject> CREATOR = new Creator<FileObject>() {
        @NonNull
        @Override
        public FileObject createFromParcel(@NonNull Parcel in) {
            // Top-level objects are read with recursion on, so their parent is restored too.
            return new FileObject(in, true);
        }

        @NonNull
        @Override
        public FileObject[] newArray(int size) {
            return new FileObject[size];
        }
    };

    @NonNull
    public FileCollection asCollection() {
        return new FileCollection(this);
    }

    /**
     * The four comparators combine two choices: whether files and directories are grouped by type,
     * and whether names run ascending or descending. All four pass reverseDirs as false, so when
     * grouping is on, directories always come before files.
     */
    public static final Func2<? super FileObject, ? super FileObject, Integer> SORT_NAME_DESC_FUNC2 = new Func2<FileObject, FileObject, Integer>() {
        @Override
        public Integer call(FileObject lhs, FileObject rhs) {
            return FileObject.compareTo(lhs, rhs, false, false, true);
        }
    };

    public static final Func2<? super FileObject, ? super FileObject, Integer> SORT_NAME_ASC_FUNC2 = new Func2<FileObject, FileObject, Integer>() {
        @Override
        public Integer call(FileObject lhs, FileObject rhs) {
            return FileObject.compareTo(lhs, rhs, false, false, false);
        }
    };

    public static final Func2<? super FileObject, ? super FileObject, Integer> SORT_TYPE_NAME_ASC_FUNC2 = new Func2<FileObject, FileObject, Integer>() {
        @Override
        public Integer call(FileObject lhs, FileObject rhs) {
            return FileObject.compareTo(lhs, rhs, true, false, false);
        }
    };

    public static final Func2<? super FileObject, ? super FileObject, Integer> SORT_TYPE_NAME_DESC_FUNC2 = new Func2<FileObject, FileObject, Integer>() {
        @Override
        public Integer call(FileObject lhs, FileObject rhs) {
            return FileObject.compareTo(lhs, rhs, true, false, true);
        }
    };

    /**
     * A null object or null name is logged and then treated as a file with the empty name, so
     * sorting goes on instead of failing. With separateDirs, type 0 against type 1 gives -1,
     * putting directories first; only ties fall through to names. Names use case-sensitive
     * String.compareTo, so "B" sorts before "a". For example, "b" against "a" gives 1, or -1 when
     * names are reversed.
     */
    private static int compareTo(@Nullable FileObject lhs, @Nullable FileObject rhs, boolean separateDirs,
            boolean reverseDirs, boolean reverseNames) {
        String lhsname = "", rhsname = "";
        Integer lhstype = 1, rhstype = 1;

        if (lhs == null) {
            Log.e(TAG, "File object lhs null in compare", new Exception());
        } else {
            lhstype = lhs.getType();
            if (lhs.getName() == null) {
                Log.e(TAG, "File object lhs had null name in compare: " + lhs, new Exception());
            } else {
                lhsname = lhs.getName();
            }
        }
        if (rhs == null) {
            Log.e(TAG, "File object rhs null in compare", new Exception());
        } else {
            rhstype = rhs.getType();
            if (rhs.getName() == null) {
                Log.e(TAG, "File object rhs had null name in compare: " + rhs, new Exception());
            } else {
                rhsname = rhs.getName();
            }
        }

        int ret = 0;
        if (separateDirs) {
            ret = lhstype.compareTo(rhstype);
            if (reverseDirs) {
                ret = -ret;
            }
        }
        if (ret == 0) {
            ret = lhsname.compareTo(rhsname);
            if (reverseNames) {
                ret = -ret;
            }
        }
        return ret;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }
    public String getVolumeId() {
        return this.volumeId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
    public String getObjectId() {
        return this.objectId;
    }

    /**
     * Drops directories from a stream, keeping every object whose type is not 0.
     */
    public static final Func1<? super FileObject, Boolean> FILTER_FILES_ONLY = new Func1<FileObject, Boolean>() {
        @NonNull
        @Override
        public Boolean call(@NonNull FileObject fileObject) {
            return !fileObject.isDirectory();
        }
    };

    /**
     * Returns null instead of an observable when called on a file, after logging. Nothing runs
     * until subscription, and each subscriber triggers its own blocking request on the subscribing
     * thread.
     */
    @Nullable
    public Observable<Integer> mkdir(final String foldername, final CacheFQID cacheId) {
        if (!isDirectory()) {
            Log.wtf(TAG, "cannot call mkdir on a non-directory: " + this);
            return null;
        }
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(@NonNull Subscriber<? super Integer> subscriber) {
                // Progress runs 0 then 100. The 0 is emitted before the auth check, so a
                // subscriber may see 0 followed by an error.
                subscriber.onNext(0);
                String authtoken = SMAccountManager.get().getAuthToken();
                if (authtoken == null) {
                    subscriber.onError(new PublicAPIError("authtoken was null"));
                } else {
                    try {
                        SMRestClient.mkdir(authtoken, getLink(), foldername);
                        // The caller's cache entry is invalidated only after the server call
                        // returns and before the final progress value. Listeners therefore reload
                        // after the folder exists.
                        SyncApplication.bus.post(new CachedLoader.CacheInvalidEvent(cacheId));
                        subscriber.onNext(100);
                        subscriber.onCompleted();
                    } catch (PublicAPIError publicAPIError) {
                        subscriber.onError(publicAPIError);
                    }
                }
            }
        });
    }

    @NonNull
    public Observable<Integer> rename(@NonNull final String newName, @NonNull final CacheFQID cacheId) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(@NonNull Subscriber<? super Integer> subscriber) {
                subscriber.onNext(0);
                String authtoken = SMAccountManager.get().getAuthToken();
                if (authtoken == null) {
                    subscriber.onError(new PublicAPIError("authtoken was null"));
                } else {
                     try {
                        assert parent != null;
                        SMRestClient.rename(authtoken, FileObject.this, FileObject.this.parent, newName);
                         SyncApplication.bus.post(new CachedLoader.CacheInvalidEvent(cacheId));
                         subscriber.onNext(100);
                         subscriber.onCompleted();
                    } catch (PublicAPIError e) {
                        subscriber.onError(e);
                    }
                }
            }
        });
    }

    public static class FileObjectOperationException extends Exception {
    }


    public Long getLocalFileId() {
        return localFileId;
    }

    public void setLocalFileId(long localFileId) {
        this.localFileId = localFileId;
    }

}
