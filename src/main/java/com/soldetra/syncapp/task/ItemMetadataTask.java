/*
 * Fetches the directory record for one file in the background and copies its size, child count and
 * date onto the row's FileObject. doInBackgroundSM drops the request if the row's view holder now
 * shows another position, then reads the listing through the response cache and falls back to the
 * cached copy. Success and failure both end in onItemMetadataUpdate, an empty hook that subclasses
 * override, passing the constructor's object.
 */
package com.soldetra.syncapp.task;

import android.support.annotation.Nullable;

import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.cache.ResponseCache;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.restclient.SMAsyncTask;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.data.DirectoryListingResponse;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.ui.filebrowser.MyFilesFragmentRecyclerViewAdapter;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ItemMetadataTask extends SMAsyncTask<String, Integer, DirectoryListingResponse> {
  private static final String TAG = Log.getLogTag(ItemMetadataTask.class);
  @Nullable
  private DirectoryListingResponse response;
  private FileObject obj;
  private final ResponseCache<DirectoryListingResponse> cache;
  private final int position;
  private WeakReference<MyFilesFragmentRecyclerViewAdapter.ViewHolder> holderRef;

  public ItemMetadataTask(FileObject obj, ResponseCache<DirectoryListingResponse> cache, int position, WeakReference<MyFilesFragmentRecyclerViewAdapter.ViewHolder> holder) {
    this.obj = obj;
    this.cache = cache;
    this.position = position;
    this.holderRef = holder;
  }

  @Override
  @Nullable
  protected DirectoryListingResponse doInBackgroundSM(String... params) throws PublicAPIError {
    try {
      // During this 150 ms wait the task may be cancelled or its row recycled, which the check
      // below catches; an interrupt ends the task with no result.
      Thread.sleep(150L);
    } catch (InterruptedException e) {
      return null;
    }
    // skip the request if the row has been recycled for another position
    MyFilesFragmentRecyclerViewAdapter.ViewHolder holder = holderRef.get();
    if (isCancelled() || holder == null || holder.getPreviousPosition() != position) {
      return null;
    }
    final String inode = obj.getContentId();
    final String authtoken = SMAccountManager.get().getAuthToken();
    if (Strings.isNullOrEmpty(authtoken)) {
      throw new PublicAPIError("authtoken null when requesting metadata");
    }

    InputStream stream = SMRestClient.getDirectoryInputStream(authtoken, inode, false);
    if (stream == null) {
      return null;
    } else {
      DirectoryListingResponse response = null;
      try {
        // On IOException the inherited error field keeps the exception for the failure log, and
        // the lookup below may still supply an older cached copy.
        response = cache.update(inode, stream);
      } catch (IOException e) {
        error = e;
        Log.w(TAG, "Got IOException loading metadata: " + e);
      }
      if (response == null) {
        response = cache.get(inode);
      }
      if (response == null) {
        Log.w(TAG, "Tried to load metadata for " + inode + " but got null.");
        return null;
      } else {
        // A usable response clears any error recorded above, so a cached fallback counts as
        // success.
        error = null;
        final String name = obj.getName();
        // This local shadows the field; the fetched directory takes the name of the row's object.
        final FileObject obj = response.getDirectory();
        obj.setName(name);
        return response;
      }
    }
  }

  protected void onItemMetadataUpdate(FileObject obj) {};

  @Override
  protected void onFailedExecuteSM() {
    Log.e(TAG, "Couldn't get metadata", error);
    onItemMetadataUpdate(obj);
  }

  @Override
  protected void onSuccessfulExecuteSM(@Nullable DirectoryListingResponse directoryListingResponse) {
    // A null result, from any early return in doInBackgroundSM, still fires the hook with the
    // object unchanged.
    if (directoryListingResponse == null) {
      onItemMetadataUpdate(obj);
    } else {
      try {
        response = directoryListingResponse;
        FileObject obj = directoryListingResponse.getDirectory();
        this.obj.setContentLength(obj.getContentLength());
        this.obj.setNumChildren(obj.getNumChildren());
        Log.checkTimeMicros(TAG, "getDateMicros", obj.getDateMicros());
        this.obj.setDateMicros(obj.getDateMicros());
      } finally {
        // finally makes the hook fire even if copying a value from the response throws.
        onItemMetadataUpdate(this.obj);
      }
    }
  }

  public FileObject getFileObject() {
    return this.obj;
  }
}
