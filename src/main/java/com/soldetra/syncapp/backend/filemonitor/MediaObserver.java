/*
 * Watches one directory and acts on its file events. New or moved-in subdirectories that pass the
 * service's media-directory test are handed back to ObserverService to watch. Finished image or
 * video files are added to the local file cache and sent to UploadService by intent, and deleted
 * files are dropped from that cache. When the watched directory itself is deleted, the observer
 * stops and removes itself from the service's map of observers keyed by path.
 */
package com.soldetra.syncapp.backend.filemonitor;

import android.content.Intent;
import android.os.FileObserver;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.backend.upload.UploadService;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.MimeTools;

import java.io.File;

public class MediaObserver extends FileObserver {
    public static final String TAG = Log.getLogTag(MediaObserver.class);
    private ObserverService context;
    private String absolutePath;

    public MediaObserver(ObserverService context, String path) {
        // ALL_EVENTS is requested so that DELETE_SELF, CREATE, MOVED_TO, CLOSE_WRITE and DELETE
        // all arrive; onEvent picks them out by bit mask.
        super(path, MediaObserver.ALL_EVENTS);
        this.absolutePath = path;
        this.context = context;
    }

    public String getAbsolutePath() {
        return this.absolutePath;
    }

    private void doFileUpload(String path) {
        LocalFileInformation information = LocalFileInformation.LocalFileInformationFactory.get(context);
        information.addCachedFile(path);
        Intent uploadService = new Intent(context, UploadService.class);
        uploadService.putExtra("localFilename", path);
        uploadService.setAction("com.soldetra.syncapp.UPLOAD_FILENAME");
        // The cache entry is added before the service starts, and the full path travels in the
        // "localFilename" extra.
        context.startService(uploadService);
    }

    @Override
    public void stopWatching() {
        super.stopWatching();
        Log.i(TAG, "Removing watch for deleted directory " + absolutePath);
        // Removing the entry from the service's map lets the same path be watched again if the
        // directory is recreated.
        context.remove(this);
    }

    @Override
    public void onEvent(int event, @Nullable String filename) {
        if((event & FileObserver.DELETE_SELF) > 0) {
            stopWatching();
            return;
        }
        // Events without a filename, and files ending in ".tmp", are skipped.
        if(filename == null || filename.endsWith(".tmp")) {
            return; // file should be ignored!
        }
        File file = new File(this.getAbsolutePath(), filename);
        // MOVED_TO is tested in both branches: a moved-in directory is watched here, while a
        // moved-in file fails the isDirectory check and falls through to the upload branch.
        if(((event & FileObserver.MOVED_TO) > 0 || (event & FileObserver.CREATE) > 0) && context.isPossibleMediaDir(file)) {
            context.watch(file);
        } else if(((event & FileObserver.CLOSE_WRITE) > 0 || (event & FileObserver.MOVED_TO) > 0) && file.isFile()) {
            String fullPath = getAbsolutePath() + "/" + filename;
            // A sibling "<name>.tmp" means the file is still being written, so "a.jpg" is skipped
            // while "a.jpg.tmp" exists.
            if(new File(fullPath + ".tmp").exists()) {
                Log.d(TAG, "Ignoring file " + filename + ": tmp file exists");
            } else {
                // see if mime type is image or video (if not, just ignore it)
                String pathmime = MimeTools.mimeTypeFromFilePath(filename);
                // The mime type is derived from the file name alone; a null result means the type
                // is unknown, and the file is ignored.
                if (pathmime != null && (pathmime.startsWith("image/") || pathmime.startsWith("video/"))) {
                    doFileUpload(fullPath);
                }
            }
        } else if((event & FileObserver.DELETE) > 0) {
            // remove file from cache
            LocalFileInformation information = LocalFileInformation.LocalFileInformationFactory.get(context);
            // The cache key is the absolute path, the same form that doFileUpload passes to
            // addCachedFile.
            information.removeCachedFile(file.getAbsolutePath());
        }
    }
}
