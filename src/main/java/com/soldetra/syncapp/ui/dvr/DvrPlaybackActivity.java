/*
 * Shows a single DVR clip whose JSON arrives in the launching intent or saved state, with a
 * thumbnail preview and a load button that starts playback on demand. Pressing the button resolves
 * the clip's stream URI through the injected DVR service, then obtains an HTTP client and hands
 * both to the video view, and playback starts once the view reports it is prepared. Toolbar menu
 * actions download the clip through a background service, delete it after confirmation, or request
 * a share link, with each request running on an io thread and reporting back on the main thread. A
 * broadcast receiver, registered only between onResume and onPause, re-enables the download action
 * when the service reports that the matching clip finished or failed.
 */
package com.soldetra.syncapp.ui.dvr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bumptech.glide.Glide;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.devbrackets.android.exomedia.ui.widget.VideoControls;
import com.google.android.exoplayer.util.Util;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.glide.SMDataFetcher;
import com.soldetra.syncapp.service.DVRDownloadService;
import com.soldetra.syncapp.task.ForegroundFileOperationWorker;
import com.soldetra.syncapp.ui.dvr.video.ExtractorRendererBuilder;
import com.soldetra.syncapp.util.Log;
import com.branetra.smsdk.client.DVROKClientProvider;
import com.branetra.smsdk.response.DVRClipData;
import com.branetra.smsdk.response.DVRClipShareResponse;
import com.branetra.smsdk.response.DeleteDVRClipResponse;
import com.branetra.smsdk.service.DVR;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.OkHttpClient;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/* Plays back a DVR clip and lets the user download, delete
 * or share it*/
public class DvrPlaybackActivity extends Activity implements OnErrorListener, OnPreparedListener {
    private static final String TAG = Log.getLogTag(DvrPlaybackActivity.class);

    @InjectView(R.id.gallery_toolbar) Toolbar _toolbar;
    @InjectView(R.id.load_clip_button) View _loadClipButton;
    @InjectView(R.id.emVideoView) EMVideoView _videoView;
    @Inject DVR _dvr;
    @Inject DVROKClientProvider _clientProvider;
    /**
     * Current progress dialog, replaced by each showProgress call and cancelled but not cleared by
     * hideProgress.
     */
    private ProgressDialog _loadingDialog;
    /**
     * True from a download request until the receiver reports the end; doDownload ignores taps
     * while it is set.
     */
    private boolean _downloading = false;
    /**
     * Set in onPause only when the video was actually playing, so onResume resumes playback only
     * in that case and then clears it.
     */
    protected boolean _pausedInOnPause = false;
    /**
     * Parsed in onCreate; if it stays null the activity finishes before the toolbar or video view
     * code reads it.
     */
    private DVRClipData clip;
    /**
     * Created during construction on the main thread, so receiver callbacks and the delayed
     * runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Serializes the clip to JSON under the "clip" extra; if serialization fails the activity is
     * still started without the extra, and onCreate then finishes it because no clip can be
     * parsed.
     */
    public static void show(DVRClipData dvrClip, Context context) {
        Intent intent = new Intent(context, DvrPlaybackActivity.class);
        try {
            intent.putExtra("clip", LoganSquare.serialize(dvrClip));
        } catch (IOException e) {
            Log.wtf(TAG, e);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the default font before the layout is inflated, so views created by setContentView
        // pick it up through the context wrapped in attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/IntCircularPTT-Bold.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );
        // Dependencies are injected before any view work; ButterKnife.inject must follow
        // setContentView because it looks up the inflated views.
        SyncApplication.getContext().getComponent().inject(this);
        setContentView(R.layout.activity_dvr_playback);
        ButterKnife.inject(this);

        String clipJson = getIntent().getStringExtra("clip");
        // The intent extra takes precedence, and saved state is consulted only when the extra is
        // missing.
        if (clipJson == null && savedInstanceState != null) {
            clipJson = savedInstanceState.getString("clip");
        }

        if (clipJson != null) {
            try {
                clip = LoganSquare.parse(clipJson, DVRClipData.class);
            } catch (IOException e) {
                Log.wtf(TAG, e);
            }
        }
        // Without a parsable clip there is nothing to show, so the activity closes; the toolbar
        // and video view are set up only for a valid clip.
        if (clip == null) finish();
        else {
            setupToolbar();
            setupVideoView();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceivers();
        if (_videoView != null && _pausedInOnPause) {
            _videoView.start();
            _pausedInOnPause = false;
        }
    }

    @SuppressWarnings("ResourceType")
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceivers();
        if (_videoView != null) {
            _pausedInOnPause = _videoView.isPlaying();
            _videoView.pause();
        }
    }

    /**
     * Runs on the main thread through the handler. Only broadcasts whose "clip" extra equals this
     * clip's id count; a failure re-enables the download action at once, while the other action
     * the filter admits, completion, re-enables it after 3000 ms.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            String action = intent.getAction();
            String id = intent.getStringExtra("clip");
            if (id.equals(clip.id)) {
                if ("com.soldetra.syncapp.dvrdownload.DOWNLOAD_FAILED".equals(action)) {
                    setDownloading(false);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setDownloading(false);
                        }
                    }, 3000);
                }
            }
        }
    };


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Stores the clip JSON under the same key that onCreate reads from saved state.
            outState.putString("clip", LoganSquare.serialize(clip));
        } catch (IOException e) {
            Log.wtf(TAG, e);
        }
    }

    @Override
    public void onPrepared() {
        _videoView.start();
    }

    @Override
    public boolean onError() {
        Timber.e("error while playing back DVR clip");
        AlertDialog.Builder videoErrorDialog = new AlertDialog.Builder(this)
                .setTitle("Playback Error")
                .setMessage("We encountered a problem while playing this video.")
                .setPositiveButton("Retry", (dialog, which) -> loadDVRClip())
                .setNegativeButton("Close", (dialog, which) -> finish());
        videoErrorDialog.create().show();
        enableLoadButton(true);
        return false;
    }

    @OnClick(R.id.load_clip_button)
    void onLoadClipButtonClicked() {
        loadDVRClip();
        enableLoadButton(false);
    }

    private void setupToolbar() {
        // Back navigation simply finishes. Menu items are matched by id, and every click, even on
        // an unmatched item, is reported as handled by returning true.
        _toolbar.setNavigationOnClickListener(view -> finish());
        _toolbar.setNavigationIcon(R.drawable.icon_arrow_l_w);
        _toolbar.setBackgroundResource(R.color.photo_gallery_toolbar);
        _toolbar.setTitleTextColor(getResources().getColor(R.color.gallery_toolbar_text));
        _toolbar.inflateMenu(R.menu.dvr_playback_actions_menu);
        _toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.option_download) {
                    doDownload();
                } else if(menuItem.getItemId() == R.id.option_delete) {
                    verifyDelete();
                } else if (menuItem.getItemId() == R.id.option_share) {
                    doShare();
                }
                return true;
            }
        });
    }

    private void setupVideoView() {
        // Only the thumbnail is shown here; no stream is loaded until the load button is pressed.
        _videoView.getPreviewImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(this)
                .load(SMDataFetcher.buildDVRThumbnailUrl(clip.id))
                .into(_videoView.getPreviewImageView());

        _videoView.setOnPreparedListener(this);
        _videoView.setOnErrorListener(this);

        VideoControls controls = _videoView.getVideoControls();
        if (controls != null) {
            // Takes the controls out of their loading state and hides them immediately, with a
            // delay of 0.
            controls.finishLoading();
            controls.hideDelayed(0);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the button takes no layout space while hidden.
     */
    final void enableLoadButton(boolean enable) {
        if (enable) {
            _loadClipButton.setVisibility(View.VISIBLE);
        } else {
            _loadClipButton.setVisibility(View.GONE);
        }
    }

    /**
     * Listens for the download service's complete and failed actions; passing the handler makes
     * onReceive run on the main thread.
     */
    private void registerReceivers() {
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction("com.soldetra.syncapp.dvrdownload.DOWNLOAD_COMPLETE");
        intentToReceiveFilter.addAction("com.soldetra.syncapp.dvrdownload.DOWNLOAD_FAILED");

        registerReceiver(intentReceiver, intentToReceiveFilter, null, handler);
    }

    /**
     * Called from onPause to pair with the registration in onResume.
     */
    private void unregisterReceivers() {
        unregisterReceiver(intentReceiver);
    }

    /**
     * First of two asynchronous steps: fetches the stream URI off the main thread and passes it to
     * preparePlayer on the main thread. A failure here only logs and shows the load button again,
     * with no dialog.
     */
    final void loadDVRClip() {
        _dvr.clipUri(clip.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Uri>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "error while obtaining the DVR clip URI");
                enableLoadButton(true);
            }

            @Override
            public void onNext(Uri uri) {
                preparePlayer(uri);
            }
        });
    }

    /**
     * Obtains the HTTP client the renderer builder uses to fetch the stream, then points the video
     * view at the URI with that builder, after which onPrepared or onError follows. If the client
     * cannot be obtained, a dialog offers to restart from loadDVRClip or to close.
     */
    private void preparePlayer(Uri streamUri) {
        _clientProvider.client()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<OkHttpClient>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DvrPlaybackActivity.this)
                                .setTitle("Playback Error")
                                .setMessage("Please try again")
                                .setPositiveButton("Retry", (dialog, which) -> loadDVRClip())
                                .setNegativeButton("Cancel", (dialog, which) -> finish());
                        builder.create().show();
                        enableLoadButton(true);
                    }

                    @Override
                    public void onNext(OkHttpClient okHttpClient) {
                        String userAgent = Util.getUserAgent(DvrPlaybackActivity.this, "ExoPlayerDemo");
                        _videoView.setVideoURI(streamUri, new ExtractorRendererBuilder(okHttpClient, DvrPlaybackActivity.this, userAgent, streamUri));
                    }
                });
    }

    /**
     * Replaces any existing dialog. The user cannot cancel the new one, so it stays up until the
     * operation's callback calls hideProgress.
     */
    private void showProgress(final String title) {
        if (_loadingDialog != null) {
            // cancel any previous progress dialog that was still going
            _loadingDialog.cancel();
        }
        _loadingDialog = new ProgressDialog(this);
        _loadingDialog.setTitle(title);
        _loadingDialog.setMessage(getString(R.string.please_wait));
        _loadingDialog.setCancelable(false);
        _loadingDialog.setIndeterminate(true);
        _loadingDialog.show();
    }

    private void hideProgress() {
        if (_loadingDialog != null) _loadingDialog.cancel();
    }

    /**
     * Requests a share link for the clip and passes the returned link to
     * ForegroundFileOperationWorker.shareUrl; a failure shows an OK-only dialog.
     */
    private void doShare() {
        Toast.makeText(this, R.string.generating_share, Toast.LENGTH_SHORT).show();

        _dvr.shareDVRClip(clip.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DVRClipShareResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Failed sharing", e);
                        onOperationFailed(getString(R.string.dialog_title_dvr_share_error), getString(R.string.dialog_message_try_again_later));
                    }

                    @Override
                    public void onNext(DVRClipShareResponse dvrClipShareResponse) {
                        ForegroundFileOperationWorker.shareUrl(DvrPlaybackActivity.this, dvrClipShareResponse.link);
                    }
                });
    }

    /**
     * Deletion runs only on Yes; No dismisses the dialog with no further action.
     */
    private void verifyDelete() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.sure_you_want_to_delete)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDelete();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Progress stays up for the whole request. onNext announces the deletion on the application
     * bus, and onCompleted then hides progress and finishes, so the screen closes only after the
     * request completes; on error the screen stays open and a dialog is shown.
     */
    private void doDelete() {
        Timber.e("about to delete clip %s", clip.id);
        showProgress(getString(R.string.playback_deleting_clip));

        _dvr.deleteDVRClip(clip.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DeleteDVRClipResponse>() {
                    @Override
                    public void onCompleted() {
                        hideProgress();
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        Timber.e(e, "error while deleting DVR clip");
                        onOperationFailed(getString(R.string.dialog_title_dvr_delete_failed),
                                getString(R.string.dialog_message_try_again_later));
                    }

                    @Override
                    public void onNext(DeleteDVRClipResponse deleteDVRClipResponse) {
                        SyncApplication.bus.post(new DVRClipDeletedEvent(clip));
                    }
                });
    }

    /**
     * Shared by the share and delete failure paths; OK only dismisses the dialog.
     */
    private void onOperationFailed(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null);
        builder.create().show();
    }

    /**
     * Posted on the application bus after a delete request returns its response, carrying the
     * deleted clip's data.
     */
    public static class DVRClipDeletedEvent {
        public final DVRClipData _clip;
        public DVRClipDeletedEvent(DVRClipData clip) {
            _clip = clip;
        }
    }

    /**
     * Keeps the flag and the download menu item in step, so the item is disabled while a download
     * is in progress.
     */
    private void setDownloading(boolean downloading) {
        _downloading = downloading;
        MenuItem item = _toolbar.getMenu().findItem(R.id.option_download);
        item.setEnabled(!downloading);

    }

    /**
     * Ignores the request while a download is running. The service receives the clip as JSON under
     * "clipJson", and a serialization failure here is rethrown as a RuntimeException.
     */
    private void doDownload() {
        if (_downloading) {
            return;
        }
        setDownloading(true);
        Toast.makeText(this, R.string.downloading, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, DVRDownloadService.class);
        try {
            intent.putExtra("clipJson", LoganSquare.serialize(clip));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        startService(intent);
    }
}
