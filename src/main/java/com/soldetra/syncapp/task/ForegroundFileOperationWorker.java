/*
 * Runs file actions (share, delete, move, create folder, rename) as Integer progress Observables
 * obtained from Filesystem, shows a ProgressDialog on the activity while each runs, and ends with
 * a toast and dismissal on completion or error. trackForegroundOperation is the hub: it records
 * the current operation and busy flag, opens the dialog, picks a subscriber by operation type and
 * adds the subscription to a shared CompositeSubscription. Requests arrive as bus events through
 * the handlers registered in the constructor, or as direct calls. cancelTracking stops every
 * running subscription, and cleanup then drops the activity, which all dialog, toast and string
 * calls need.
 */
package com.soldetra.syncapp.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.data.event.CreateFolderEvent;
import com.soldetra.syncapp.data.event.DeleteEvent;
import com.soldetra.syncapp.data.event.MoveEvent;
import com.soldetra.syncapp.data.event.RenameFileEvent;
import com.soldetra.syncapp.data.event.ShareGeneratedEvent;
import com.soldetra.syncapp.data.model.FileCollection;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.data.model.Filesystem;
import com.soldetra.syncapp.util.FileSelector;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.ScopedBus;
import com.squareup.otto.Subscribe;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * A helper class which mediates foreground file operations and shows their progress.
 */
public class ForegroundFileOperationWorker {

    //region progress dialog state
    @Nullable
    private Filesystem.ForegroundOperation _currentForegroundOperation;
    /**
     * Set when tracking starts. It is cleared when a subscriber completes or fails, or when
     * tracking is cancelled.
     */
    private boolean                        _isPerformingForegroundOperation;
    /**
     * Holds every subscription started by trackForegroundOperation so cancelTracking can stop them
     * all at once.
     */
    @Nullable
    private CompositeSubscription          _subscriptions;
    /**
     * At most one dialog exists at a time: showProgressDialog dismisses the previous one first,
     * and dismissProgressDialog nulls the field.
     */
    private ProgressDialog                 _progressDialog;
    //endregion

    //region dependencies

    @NonNull
    private final String                            TAG;
    /**
     * Serves as dialog and toast context and as the lifecycle source. Once cleanup nulls it, any
     * method that shows a dialog or toast or reads a string throws NullPointerException.
     */
    private       RxAppCompatActivity               _activity;
    private       ForegroundFileOperationWorkerDelegate _delegate;
    //endregion

    public ForegroundFileOperationWorker(@NonNull String TAG,
                                         @NonNull RxAppCompatActivity activity,
                                         @NonNull ScopedBus bus,
                                         ForegroundFileOperationWorkerDelegate delegate) {
        this.TAG = TAG;
        _activity = activity;
        // From here on the bus can deliver the @Subscribe handlers below (move, create folder,
        // share generated).
        bus.register(this);
        _delegate = delegate;
    }

    /**
     * Shares only while the delegate has a file selector; the selector and fqid are not used
     * beyond that check, and the single file is wrapped as a collection.
     */
    public void shareSingleFile(@NonNull FileObject fileObject, @NonNull CacheFQID fqid) {
        FileSelector selector = _delegate.getFileSelector();
        if (selector != null) {
            FileCollection fileC = fileObject.asCollection();
            shareFileCollection(fileC);
        }
    }

    public void shareCurrentSelection(@NonNull CacheFQID fqid) {
        FileSelector selector = _delegate.getFileSelector();
        if (selector != null) {
            List<FileObject> checkedFiles = selector.checkedObjects();
            // A null or empty checked list shares nothing and shows no dialog.
            if (checkedFiles != null && checkedFiles.size() > 0) {
                FileCollection fileC = new FileCollection(checkedFiles);
                shareFileCollection(fileC);
            }
        }
    }

    private void shareFileCollection(@NonNull FileCollection files) {
        String message = _activity.getString(R.string.generating_share);
        Observable<Integer> observable = files.generateShareLink();
        // maxProgress 1 keeps the dialog indeterminate. ShareFileSubscriber ignores progress
        // values, and the URL is handed out by onShareGenerated when a ShareGeneratedEvent
        // arrives.
        Filesystem.ForegroundOperation operation = createForegroundOperation(
                observable,
                1,
                message,
                Filesystem.ForegroundOperation.Type.SHARE);
        trackForegroundOperation(operation);
    }

    /**
     * Track a ForegroundOperation.  This will show a progress dialog to the user
     * explaining the progress of the operation.  This is the primary entry-point for calling
     * code.
     *
     * @param operation The operation to track.
     */
    public void trackForegroundOperation(@NonNull Filesystem.ForegroundOperation operation) {
        // These are set before subscribing so the subscriber's onNext can read maxProgress. Only
        // one operation is held, so a second call replaces it and its dialog while the earlier
        // subscription keeps running and scales against the newer maxProgress.
        _isPerformingForegroundOperation = true;
        _currentForegroundOperation = operation;

        // Show a non-cancelable progress dialog with the progress
        showProgressDialog(operation.displayTitle, operation.maxProgress, false);

        // The lifecycle binding ends the stream when the activity reaches its matching end event.
        // Work runs on the IO scheduler and callbacks run on the main thread, which the dialog and
        // Toast calls need.
        Subscription sub = operation.observable
                .compose(RxLifecycleAndroid.<Integer>bindActivity(_activity.lifecycle()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSubscriber(operation.type));
        // An unsubscribed RxJava CompositeSubscription immediately unsubscribes anything added to
        // it, so after cancelTracking a new one is needed or the next operation would never run.
        if (null == _subscriptions || _subscriptions.isUnsubscribed()) {
            _subscriptions = new CompositeSubscription();
        }
        _subscriptions.add(sub);
    }

    /**
     * Just a wrapper to create the operation and make the call to {@link #trackForegroundOperation(Filesystem.ForegroundOperation)}.
     *
     * @see #trackForegroundOperation(Filesystem.ForegroundOperation)
     */
    public void trackForegroundOperation(@NonNull Observable<Integer> observable,
                                          int maxProgress,
                                          String displayTitle,
                                          Filesystem.ForegroundOperation.Type type) {
        Filesystem.ForegroundOperation operation = createForegroundOperation(
                observable, maxProgress, displayTitle, type);
        trackForegroundOperation(operation);
    }

    /**
     * Call to free up references held in the class.
     */
    public void cleanup() {
        // Tracking is cancelled first so no subscriber can later call back into a null activity.
        cancelTracking();
        _activity = null;
    }

    /**
     * Call to cancel tracking of all ForegroundOperations going on.
     */
    public void cancelTracking() {
        // After unsubscribing, the subscribers' onCompleted and onError are not called, so no
        // result toast appears and no deletion event is posted; _currentForegroundOperation keeps
        // its last value.
        _isPerformingForegroundOperation = false;
        dismissProgressDialog();
        if (_subscriptions != null) {
            _subscriptions.unsubscribe();
        }
    }

    /**
     * Returns true if a foreground file operation is currently being performed.
     */
    public boolean isPerformingForegroundOperation() {
        return _isPerformingForegroundOperation;
    }

    /**
     * Only the flag and dialog are reset; the finished subscription stays in the composite until
     * cancelTracking.
     */
    private void endForegroundOperationTracking() {
        _isPerformingForegroundOperation = false;
        dismissProgressDialog();
    }

    /**
     * Shows a progress dialog with a particular style of either determinate or indeterminate.
     * This dialog should only be dismissed by the end of the file transferral operation.
     *
     * @param title The title to display in the dialog.
     * @param numFiles Determinate vs. indeterminate mode is based on this value.
     * @param cancelable Whether to allow the dialog to be canceled via the back button.
     */
    private void showProgressDialog(String title, int numFiles, boolean cancelable) {
        showProgressDialog(
                title, _activity.getString(R.string.please_wait), numFiles, cancelable);
    }

    /**
     * Ignored when no dialog is showing, for example after cancelTracking or a finished operation.
     */
    public void setProgressDialogProgress(int progress) {
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.setProgress(progress);
        }
    }

    private void showProgressDialog(
            String title, String message, int numFiles, boolean cancelable) {
        // An earlier dialog is dismissed first so that replacing an operation leaves no orphaned
        // dialog.
        dismissProgressDialog();
        _progressDialog = new ProgressDialog(_activity);
        _progressDialog.setTitle(title);
        _progressDialog.setMessage(message);
        // Fewer than two items gives a spinner; a 3-file delete gives a horizontal bar with max 3,
        // which the subscribers' onNext then advances.
        if (numFiles < 2) {
            _progressDialog.setIndeterminate(true);
        } else {
            _progressDialog.setIndeterminate(false);
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _progressDialog.setMax(numFiles);
        }
        _progressDialog.setCancelable(cancelable);
        _progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    @NonNull
    private Filesystem.ForegroundOperation createForegroundOperation(
            @NonNull Observable<Integer> observable, int maxProgress, @NonNull String displayTitle,
            @NonNull Filesystem.ForegroundOperation.Type type) {
        return Filesystem.fs.trackForegroundOperation(
                observable, maxProgress, displayTitle, type);
    }

    @NonNull
    private Subscriber<Integer> getSubscriber(
            @NonNull Filesystem.ForegroundOperation.Type type) {
        // A new subscriber is built for each operation, since an RxJava Subscriber that has
        // unsubscribed can't be used again. Any type outside the five handled ones, including
        // null, throws a RuntimeException.
        Subscriber<Integer> subscriber;
        if (type == Filesystem.ForegroundOperation.Type.DELETE) {
            subscriber = new DeletionSubscriber();
        } else if (type == Filesystem.ForegroundOperation.Type.MOVE) {
            subscriber = new MoveSubscriber();
        } else if (type == Filesystem.ForegroundOperation.Type.MKDIR) {
            subscriber = new AddFolderSubscriber();
        } else if (type == Filesystem.ForegroundOperation.Type.RENAME) {
            subscriber = new RenameFileSubscriber();
        } else if (type == Filesystem.ForegroundOperation.Type.SHARE) {
            subscriber = new ShareFileSubscriber();
        } else {
            throw new RuntimeException("Passed in an unknown type of ForegroundOperation");
        }

        return subscriber;
    }

    //region file transferral progress dialog

    private String getDeletionProgressTitle(int size) {
        // getQuantityString picks the plural form for the size under the device locale and also
        // formats the size into the text.
        return _activity.getResources().getQuantityString(
                R.plurals.deletion_progress_dialog_title, size, size);
    }

    private String getMoveProgressTitle(int size) {
        return _activity.getResources().getQuantityString(
                R.plurals.moving_progress_dialog_title, size, size);
    }

    public void onDeleteFiles(@NonNull DeleteEvent event) {
        String title = getDeletionProgressTitle(event.files.size());
        Observable<Integer> observable = event.files.delete(event.cacheId);
        trackForegroundOperation(
                observable,
                event.files.size(),
                title,
                Filesystem.ForegroundOperation.Type.DELETE);
    }

    @Subscribe
    public void onMoveFiles(@NonNull MoveEvent event) {
        String title = getMoveProgressTitle(event.files.size());
        // As with delete, the file count sets the bar maximum, so two or more files give a
        // determinate bar.
        Observable<Integer> observable = event.files.move(event.target, event.cacheId);
        trackForegroundOperation(
                observable,
                event.files.size(),
                title,
                Filesystem.ForegroundOperation.Type.MOVE);
    }

    @Subscribe
    public void onCreateFolder(@NonNull CreateFolderEvent event) {
        Observable<Integer> observable =
                event.targetParentDir.mkdir(event.folderName, event.cacheId);
        // If mkdir returns null, nothing is tracked and no dialog or toast appears.
        if (observable != null) {
            String title = _activity.getString(R.string.add_folder_progress_title);
            trackForegroundOperation(
                    observable,
                    1,
                    title,
                    Filesystem.ForegroundOperation.Type.MKDIR);
        }
    }

    public void onRenameFile(@NonNull RenameFileEvent event) {
        FileSelector selector = _delegate.getFileSelector();
        if (selector != null) {
            // Selection mode ends before the rename starts.
            selector.stopSelecting();
        }

        // Rename files and track the progress but do not show a progress meter dialog
        // because it's always just one file.
        Observable<Integer> observable =
                event.file.rename(event.newName, event.cacheId);
        String title = _activity.getString(R.string.rename_progress_title);
        trackForegroundOperation(
                observable,
                1,
                title,
                Filesystem.ForegroundOperation.Type.RENAME);
    }

    @Subscribe
    public void onShareGenerated(@NonNull ShareGeneratedEvent event) {
        Log.d(TAG, "Sharing url " + event.url + ".");
        // _activity is the launch context here, so this throws once cleanup has run.
        shareUrl(_activity, event.url);
    }

    /**
     * Sharing utility function
     */
    public static void shareUrl(Context context, String url) {
        // A plain-text ACTION_SEND with the URL as body and an empty subject, wrapped in a chooser
        // so the user picks the target app each time.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        Intent chooserIntent = Intent.createChooser(
                sendIntent, context.getString(R.string.share_chooser_title));
        context.startActivity(chooserIntent);
    }


    //endregion

    //region Subscribers

    public interface ForegroundFileOperationWorkerDelegate {
        /**
         * Returning null makes the share methods do nothing and the rename skip ending selection.
         */
        @Nullable
        FileSelector getFileSelector();
    }

    /**
     * Ignores progress; ends tracking on success, and on failure shows a toast and logs the error
     * as well.
     */
    private class ShareFileSubscriber extends Subscriber<Integer> {
        @Override
        public void onCompleted() {
            endForegroundOperationTracking();
        }

        @Override
        public void onError(Throwable e) {
            String errorMessage = _activity.getString(R.string.share_error);
            Toast.makeText(_activity, errorMessage, Toast.LENGTH_LONG).show();
            endForegroundOperationTracking();
            Log.e(TAG, "Error creating share: " + e.getMessage(), e);
        }

        @Override
        public void onNext(Integer progress) {
        }
    }

    private class RenameFileSubscriber extends Subscriber<Integer> {
        @Override
        public void onCompleted() {
            String success = _activity.getString(R.string.rename_success);
            Toast.makeText(_activity, success, Toast.LENGTH_LONG).show();

            endForegroundOperationTracking();
        }

        @Override
        public void onError(Throwable e) {
            String errorMessage = _activity.getString(R.string.rename_files_error);
            Toast.makeText(_activity, errorMessage, Toast.LENGTH_LONG).show();
            endForegroundOperationTracking();
            Log.e(TAG, "Error renaming files", e);
        }

        @Override
        public void onNext(Integer percentDone) {
            Filesystem.ForegroundOperation operation = _currentForegroundOperation;
            if (operation != null) {
                // Scales a 0–100 percentage to the dialog's range: 50 percent with maxProgress 1
                // gives Math.round(0.5) = 1.
                int progress = (int) Math.round((((double)percentDone / 100) *
                        (double)operation.maxProgress));
                Log.d(TAG, "rename progress: " + progress);
                setProgressDialogProgress(progress);
            }
        }
    }

    private class MoveSubscriber extends Subscriber<Integer> {
        @Override
        public void onCompleted() {
            String success = _activity.getString(R.string.move_success);
            Toast.makeText(_activity, success, Toast.LENGTH_LONG).show();

            endForegroundOperationTracking();
        }

        @Override
        public void onError(Throwable e) {
            String errorMessage = _activity.getString(R.string.move_files_error);
            Toast.makeText(_activity, errorMessage, Toast.LENGTH_LONG).show();
            endForegroundOperationTracking();
            Log.e(TAG, "Error moving files", e);
        }

        @Override
        public void onNext(Integer percentDone) {
            Filesystem.ForegroundOperation operation = _currentForegroundOperation;
            if (operation != null) {
                // With maxProgress 4, 50 percent gives 2.0 and 2; with maxProgress 3, 30 percent
                // gives 0.9, rounded to 1.
                int progress = (int) Math.round((((double)percentDone / 100) *
                        (double)operation.maxProgress));
                Log.d(TAG, "move progress: " + progress);
                setProgressDialogProgress(progress);
            }
        }
    }

    /**
     * Indicates a failure in the deletion process. Use the single
     * {@link SyncApplication#bus}.
     */
    public static class DeletionFailedEvent {
    }

    /**
     * Indicates a success in the deletion process. Use the single
     * {@link SyncApplication#bus}.
     */
    public static class DeletionCompletedEvent {
    }

    /**
     * Deletion related processing. This subscriber deals primarily with the progress
     * dialog which is shown during deletion transformation operations.
     */
    private class DeletionSubscriber extends Subscriber<Integer> {
        @Override
        public void onCompleted() {
            // maxProgress here is the file count from onDeleteFiles and only selects the plural
            // form; getQuantityText inserts no number. The toast is skipped if no operation is
            // recorded.
            Filesystem.ForegroundOperation op = _currentForegroundOperation;
            if (op != null) {
                Context context = _activity;
                Toast.makeText(context, context.getResources().getQuantityText(
                        R.plurals.file_deletion_success, op.maxProgress), Toast.LENGTH_SHORT).show();
            }

            endForegroundOperationTracking();

            // Posted on the application-wide bus, not the scoped bus from the constructor, after
            // the dialog is gone.
            SyncApplication.bus.post(new DeletionCompletedEvent());
        }

        @Override
        public void onError(Throwable e) {
            Toast.makeText(_activity, _activity.getText(R.string.deletion_error), Toast.LENGTH_SHORT).show();
            endForegroundOperationTracking();
            Log.e(TAG, "Error deleting files", e);

            // Failure is announced on the same application-wide bus, so listeners can tell the two
            // outcomes apart.
            SyncApplication.bus.post(new DeletionFailedEvent());
        }

        @Override
        public void onNext(Integer percentDone) {
            Filesystem.ForegroundOperation operation = _currentForegroundOperation;
            if (operation != null) {
                // Same 0–100 scaling as the other subscribers, against the deleted file count.
                int progress = (int) Math.round((((double)percentDone / 100) *
                        (double)operation.maxProgress));
                setProgressDialogProgress(progress);
            }
        }
    }

    /**
     * Shows only the indeterminate spinner set up for maxProgress 1 and reports the result with a
     * toast.
     */
    private class AddFolderSubscriber extends Subscriber<Integer> {
        @Override
        public void onCompleted() {
            Log.d(TAG, "successfully created a new folder");
            Toast.makeText(_activity,
                    _activity.getString(R.string.folder_creation_success), Toast.LENGTH_LONG).show();
            endForegroundOperationTracking();
        }

        @Override
        public void onError(Throwable e) {
            Toast.makeText(_activity,
                    "There was an error creating a new folder", Toast.LENGTH_LONG).show();
            Log.e(TAG, "error while creating a new folder", e);
            endForegroundOperationTracking();
        }

        @Override
        public void onNext(Integer integer) {
            // Do nothing, we're not giving progress feedback
        }
    }

    //endregion
}
