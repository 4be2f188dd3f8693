/*
 * Plays one video file in a full activity by driving a shared playlist manager and listening to
 * its playback states. showVideoView puts the FileObject into the intent, and onCreate then
 * inflates the layout, injects the manager, binds the video view and reads the file back. It
 * builds a one-item playlist, gives the manager a VideoApi around the view and starts item 0.
 * State callbacks arrive only between onResume and onPause: STOPPED closes the activity, and ERROR
 * shows a dialog whose button closes it.
 */
package com.soldetra.syncapp.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.data.MediaItem;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.manager.MediaPlaylistManager;
import com.soldetra.syncapp.service.media.VideoApi;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

public class VideoPlayerActivity extends AppCompatActivity implements PlaylistListener<MediaItem> {
    @InjectView(R.id.video_view) EMVideoView _videoView;
    @Inject MediaPlaylistManager _playlistManager;

    private FileObject _videoFile;
    /**
     * Set only when onStop itself paused a playing video, so onStart resumes that video but leaves
     * one the user paused alone.
     */
    protected boolean pausedInOnStop = false;

    /**
     * The extra key "video_file" must match the key read in retrieveExtras.
     */
    public static void showVideoView(Activity context, FileObject videoFile) {
        Intent videoIntent = new Intent(context, VideoPlayerActivity.class);
        Bundle args = new Bundle();

        args.putParcelable("video_file", videoFile);
        videoIntent.putExtras(args);
        context.startActivity(videoIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // Dagger injection and view binding must both come before init, which uses
        // _playlistManager and _videoView. Binding also has to follow setContentView so that
        // video_view exists.
        SyncApplication.getContext().getComponent().inject(this);
        ButterKnife.inject(this);
        retrieveExtras();
        init();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_videoView.isPlaying()) {
            pausedInOnStop = true;
            _videoView.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (pausedInOnStop) {
            _videoView.start();
            pausedInOnStop = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so a paused or hidden activity gets no
        // playback callbacks and calls no finish from them.
        _playlistManager.unRegisterPlaylistListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _playlistManager.registerPlaylistListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // By this point onPause has already unregistered this listener, so stopping here does not
        // send a STOPPED callback back into a finishing activity.
        _playlistManager.invokeStop();
    }

    @Override
    public boolean onPlaylistItemChanged(MediaItem currentItem, boolean hasNext, boolean hasPrevious) {
        // Returning false reports the item change as not handled by this activity.
        return false;
    }

    @Override
    public boolean onPlaybackStateChanged(@NonNull PlaylistServiceCore.PlaybackState playbackState) {
        // The result tells the manager whether this listener consumed the state. It is true for
        // STOPPED and ERROR and false for every other state.
        boolean handled = true;

        if (playbackState == PlaylistServiceCore.PlaybackState.STOPPED) {
            finish();
        } else if (playbackState == PlaylistServiceCore.PlaybackState.ERROR) {
            Timber.e("video playback error");

            // The title reuses the audio error string, and the OK button, not the dialog itself,
            // ends the activity.
            new AlertDialog.Builder(this).setTitle(R.string.audio_playback_error_alert_title)
                    .setMessage(R.string.video_playback_error_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create().show();
        } else {
            handled = false;
        }

        return handled;
    }

    protected void retrieveExtras() {
        // Assumes the activity was started through showVideoView. For an intent with no extras,
        // getExtras() returns null and this line throws.
        _videoFile = getIntent().getExtras().getParcelable("video_file");
    }

    protected void init() {
        populatePlaylist();
        _playlistManager.setVideoPlayer(new VideoApi(_videoView));
        // Index 0 is the only entry that populatePlaylist puts in the list.
        _playlistManager.play(0, false);
    }

    private void populatePlaylist() {
        // The list holds exactly one item, so the index 0 passed to setParameters and to play
        // always refers to _videoFile.
        List<MediaItem> mediaItems = new LinkedList<>();

        mediaItems.add(new MediaItem(_videoFile, 0, false));
        _playlistManager.setAllowedMediaType(3);
        _playlistManager.setParameters(mediaItems, 0);
        _playlistManager.setId(1L);
    }
}
