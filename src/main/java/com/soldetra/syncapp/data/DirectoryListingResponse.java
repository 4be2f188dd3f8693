/*
 * Turns a single-directory inode response into the directory's FileObject and its children. Only
 * the first inode is read: its metadata fills the directory, and each of its entries becomes a
 * child. Each child carries a name, ids, a type, an inode link, a download link and the directory
 * as parent. The other constructors take ready objects or leave both fields null.
 */
package com.soldetra.syncapp.data;

import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.data.model.INodeResponse;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class DirectoryListingResponse {
    private FileObject directory;
    private List<FileObject> children;

    public DirectoryListingResponse(FileObject directory, List<FileObject> children) {
        this.directory = directory;
        this.children = children;
    }

    public DirectoryListingResponse(INodeResponse response) {
        // An empty inode list leaves directory and children null; any inodes after the first are
        // ignored.
        if (response.inodes.size() > 0) {
            final INodeResponse.INode inode = response.inodes.get(0);
            final FileObject parent = new FileObject();
            parent.setContentId(inode.contentId);
            parent.setObjectId(inode.objectId);
            parent.setVolumeId(inode.volumeId);
            // The first inode must have inodeInfo and metaData; only dirEnts is checked for null.
            parent.setModDateMicros(inode.inodeInfo.metaData.mtime);
            parent.setDateMicros(inode.inodeInfo.metaData.ctime);
            // Counts zero children when the entry list is absent.
            parent.setNumChildren(inode.inodeInfo.dirEnts != null ? inode.inodeInfo.dirEnts.size() : 0);
            parent.setContentLength(inode.inodeInfo.metaData.size);
            directory = parent;

            final List<INodeResponse.DirEnt> dirEnts = inode.inodeInfo.dirEnts;

            if (dirEnts != null) {
                // Converts the entries in order, blocking until the whole list is built; a null
                // entry list leaves children null.
                children = Observable.from(dirEnts)
                        .map(new Func1<INodeResponse.DirEnt, FileObject>() {
                            @Override
                            public FileObject call(INodeResponse.DirEnt dirEnt) {
                                FileObject child = new FileObject();
                                child.setName(dirEnt.name);
                                child.setContentId(dirEnt.contentId);
                                child.setObjectId(dirEnt.objectId);
                                child.setVolumeId(dirEnt.volumeId);
                                child.setType(dirEnt.type);
                                String url = SMRestClient.contentIdToUrl(dirEnt.contentId, "inode");
                                child.setLink(url);
                                String downloadLink = FileObject.buildDownloadLink(dirEnt.contentId, dirEnt.name);
                                child.setDownloadLink(downloadLink);
                                // Every child points at the same parent object.
                                child.setParent(parent);
                                return child;
                            }
                        })
                        .toList()
                        .toBlocking()
                        .first();
            }
        }
    }

    public DirectoryListingResponse() {

    }

    public List<FileObject> getChildren() {
        return children;
    }

    public FileObject getDirectory() {
        return directory;
    }
}
