/*
 * Tracks background metadata requests for file-browser rows in a TaskMap keyed by both file name
 * and row position. getUpdatedData answers at once from the object itself or the shared metadata
 * cache. Otherwise it reports the object as it stands and starts an ItemMetadataTask2, which
 * removes its own entry and reports again when done. processItems cancels a request once scrolling
 * moves far from its row, and cancelAll or clearCache stop every tracked task.
 */
package com.soldetra.syncapp.task;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.cache.ResponseCache;
import com.soldetra.syncapp.backend.restclient.SMAsyncTask;
import com.soldetra.syncapp.data.DirectoryListingResponse;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.ui.filebrowser.MyFilesFragmentRecyclerViewAdapter;
import com.soldetra.syncapp.util.Log;

import java.lang.ref.WeakReference;

public class ItemMetadataLoader {
  private static final String TAG = Log.getLogTag(ItemMetadataLoader.class);
  /**
   * Bound to the Looper of the thread that creates the loader, and handed to the executor call
   * that starts each task.
   */
  private final Handler handler = new Handler();
  @NonNull
  private TaskMap itemMetadataTasks = new TaskMap();
  @NonNull
  private final ResponseCache<DirectoryListingResponse> cache;

  public ItemMetadataLoader(Context context) {
    this.cache = SyncApplication.getContext().metadataCache;
  }

  /**
   * With previous 3 and next 15 the gap is 12, so a task tracked at position 3 is cancelled; with
   * next 12 the gap is 9 and it keeps running. A null previous does nothing.
   */
  public void processItems(@Nullable final Integer previous, final int next) {
    if (previous != null) {
      // cancel a pending request once its row has scrolled far away
      if (itemMetadataTasks.containsIndex(previous) && Math.abs(previous - next) > 10) {
        Log.d(TAG, "Cancelling request");
        itemMetadataTasks.get(previous).cancel(true);
      }
    }
  }

  public void getUpdatedData(@NonNull FileObject obj, final int position, WeakReference<MyFilesFragmentRecyclerViewAdapter.ViewHolder> holder, @NonNull final ItemMetadataCallback itemMetadataCallback) {
    final String inode = obj.getContentId();
    Log.checkTimeMicros(TAG, "getDateMicros", obj.getDateMicros());
    // A nonzero date means the metadata is already loaded, and a tracked task at this position
    // means a request is in flight, so the caller gets the object unchanged and no new task
    // starts.
    if (obj.getDateMicros() != 0 || itemMetadataTasks.containsIndex(position)) {
      itemMetadataCallback.callback(obj);
      return;
    }

    DirectoryListingResponse cached = cache.get(inode);
    if (cached != null) {
      FileObject response = cached.getDirectory();
      // The cached size, child count and date are copied onto the row's own object, as the task does.
      obj.setContentLength(response.getContentLength());
      obj.setNumChildren(response.getNumChildren());
      obj.setDateMicros(response.getDateMicros());
      itemMetadataCallback.callback(obj);
    } else {
      // The caller is answered before the request finishes and is called again when the task
      // reports.
      itemMetadataCallback.callback(obj);
      ItemMetadataTask2 task = new ItemMetadataTask2(obj, position, holder) {
        @Override
        protected void onItemMetadataUpdate(FileObject obj) {
          // super removes this task from the map by name before the caller gets the task's own,
          // now updated, object.
          super.onItemMetadataUpdate(obj);
          itemMetadataCallback.callback(getFileObject());
        }
      };
      itemMetadataTasks.put(obj.getName(), position, task);
      SMAsyncTask.executeOnExecutorOrRetry(task, handler, 1000, 4);
    }
  }

  public void cancelAll() {
    for (ItemMetadataTask task : itemMetadataTasks.values()) {
      task.cancel(true);
    }
    itemMetadataTasks.clear();
  }

  public void clearCache() {
    cancelAll();
    cache.clear();
  }

  private class ItemMetadataTask2 extends ItemMetadataTask {
    private ItemMetadataTask2(FileObject obj, int position, WeakReference<MyFilesFragmentRecyclerViewAdapter.ViewHolder> holder) {
      super(obj, cache, position, holder);
    }

    private void common() {
      final String key = getFileObject().getName();
      // The check is needed because TaskMap.remove unboxes the stored position, which throws if
      // the name is already gone, as after cancelAll has cleared the map.
      if (itemMetadataTasks.containsKey(key)) {
        itemMetadataTasks.remove(getFileObject().getName());
      }
    }

    @Override
    protected void onCancelled() {
      Log.d(TAG, "Cancelled task");
      common();
    }

    @Override
    protected void onItemMetadataUpdate(FileObject obj) {
      common();
    }
  }

  public static abstract class ItemMetadataCallback {
    public abstract void callback(FileObject obj);
  }
}
