/*
 * Audio page in the media pager: it shows a play/pause button, a spinner, a seek bar and times for
 * one file, while playback runs in the shared MediaPlaylistManager. The fragment is registered as
 * a playlist and progress listener only between onResume and onPause. On resume it replays the
 * manager's current item, state and progress so the page catches up. Each callback compares
 * _itemId with _currentPlaylistItemId, so only the page whose file is current changes its
 * controls. A tap on the button either controls the active playlist or builds a new one from the
 * activity's audio files on an IO thread.
 */
package com.soldetra.syncapp.ui.mediapager;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.devbrackets.android.playlistcore.event.MediaProgress;
import com.devbrackets.android.playlistcore.event.PlaylistItemChange;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.data.MediaItem;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.manager.MediaPlaylistManager;
import com.soldetra.syncapp.ui.widget.MonkeyProgressWheel;
import com.soldetra.syncapp.util.MimeTools;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import rx.Completable;
import rx.CompletableSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AudioPageFragment extends GalleryPageFragment implements PlaylistListener<MediaItem>, ProgressListener {

    /**
     * Read from the EXTRA_FILE_INDEX argument, compared with playlist item ids, and passed to
     * setCurrentItem.
     */
    private long _itemId;
    /**
     * Set on every item change so that the next positive duration from a progress update is
     * applied once, to the seek bar max and the total time.
     */
    private boolean _shouldSetDuration;

    /**
     * Shared by all instances. formatMs clears the builder before each use, and toString returns a
     * new String, so earlier results are not changed.
     */
    private static StringBuilder _formatBuilder = new StringBuilder();
    private static Formatter _formatter = new Formatter(_formatBuilder, Locale.getDefault());
    /**
     * -1 means no current item. It stays -1 until the first item-change callback, so state and
     * progress callbacks are ignored until then.
     */
    private long _currentPlaylistItemId = -1;

    @Inject
    MediaPlaylistManager _playlistManager;

    @InjectView( R.id.audio_scrubber )
    SeekBar _seekBar;

    @InjectView( R.id.current_time )
    TextView _currentTime;

    @InjectView( R.id.total_time )
    TextView _totalTime;

    @InjectView( R.id.load_audio_button )
    ImageButton _loadAudioButton;

    @InjectView( R.id.audio_loading_progress_wheel )
    MonkeyProgressWheel _loadingProgressWheel;

    @InjectView(R.id.main_content)
    View _mainContent;

    /**
     * True while the user drags the seek bar. Progress updates then leave the bar and the current
     * time alone so they don't fight the drag.
     */
    private boolean _userInteracting = false;

    /**
     * The index travels in the arguments, so it survives the fragment being recreated. "mode" and
     * "selection" are not set here, so the base class reads 0 and null.
     */
    public static AudioPageFragment newInstance(int index) {
        AudioPageFragment fragment = new AudioPageFragment();
        Bundle args = new Bundle();
        args.putInt( "EXTRA_FILE_INDEX", index );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SyncApplication.getContext().getComponent().inject( this );

        Bundle arguments = getArguments();
        _itemId = arguments.getInt( "EXTRA_FILE_INDEX" );
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate( R.layout.fragment_audio_page, container, false );
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The fields must be bound before the seek bar and click setup below use them.
        ButterKnife.inject( this, view );

        int color = getResources().getColor( R.color.white );
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter( color, PorterDuff.Mode.MULTIPLY );

        _seekBar.getProgressDrawable().setColorFilter( colorFilter );
        _seekBar.setOnSeekBarChangeListener( new SeekBarChanged() );

        // Taps on the page background, outside the controls, go to the host through
        // onUnhandledClick.
        _mainContent.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnhandledClick();
            }
        } );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so callbacks reach this page only while it is
        // resumed.
        _playlistManager.unRegisterPlaylistListener( this );
        _playlistManager.unRegisterProgressListener( this );
    }

    @Override
    public void onResume() {
        super.onResume();

        _playlistManager.registerPlaylistListener( this );
        _playlistManager.registerProgressListener( this );

        // Registered listeners receive only later events, so the current item, state and progress
        // are replayed here in the order the playlist callbacks use.
        updateCurrentPlaybackInformation();
    }

    /**
     * Notifies the listener that the playback progress has been
     * updated.<br />
     * <b>Note:</b> Progress updates may occur from a background thread
     *
     * @param progress The current MediaProgress information
     * @return True if this page's item is the current playlist item
     */
    @Override
    public boolean onProgressUpdated(@NonNull MediaProgress progress) {

        if (_itemId == _currentPlaylistItemId) {

            // Progress can arrive before the duration is known, so the duration is applied only
            // once it is positive.
            if (_shouldSetDuration && progress.getDuration() > 0) {
                _shouldSetDuration = false;
                setDuration(progress.getDuration());
            }

            if (!_userInteracting) {
                // Secondary progress marks the buffered span. For example, a duration of 200000 ms
                // with a buffer value of 0.25 gives 50000 on a bar whose max is the duration.
                _seekBar.setSecondaryProgress( (int) (progress.getDuration() * progress.getBufferPercentFloat()) );
                // The position is cast to int just as the max is in setDuration, so both use the
                // same millisecond scale.
                _seekBar.setProgress( (int) progress.getPosition() );
                _currentTime.setText( formatMs(progress.getPosition()) );
            }

            return true;
        }

        return false;
    }

    /**
     * Notifies the listener that the playlist item has changed, and provides
     * information as to the presence of previous and next items.  After this callback
     * an `onPlaybackStateChanged` will be sent followed by an `onProgressUpdated`
     *
     * @param currentItem    The current item, may be null
     * @param hasNext     True if there is a next item
     * @param hasPrevious True if there is a previous item
     * @return True if second handler should be notified
     */
    @Override
    public boolean onPlaylistItemChanged(@Nullable MediaItem currentItem, boolean hasNext, boolean hasPrevious) {

        // A null item maps to -1, the same value used before any item is known.
        _currentPlaylistItemId = (currentItem != null) ? currentItem.getId() : -1;

        // Pages other than the current one clear their times and show the play icon. The current
        // page keeps its controls for the state and progress callbacks that follow.
        if (_currentPlaylistItemId != _itemId) {
            _totalTime.setText( formatMs(0) );
            _currentTime.setText( formatMs(0) );

            doneLoading(false);
            updatePlayPauseImage(false);
        }

        _shouldSetDuration = true;

        return false;
    }

    /**
     * Notifies the listener that the playback state has changed. This
     * can be thought of the playback state being the play/pause state.<br />
     * <b>Note:</b> State changes may occur from a background thread
     *
     * @param playbackState The current playback state
     * @return True if second handler should be notified
     */
    @Override
    public boolean onPlaybackStateChanged(@NonNull PlaylistServiceCore.PlaybackState playbackState) {

        if (_itemId == _currentPlaylistItemId) {
            // STOPPED only resets the icon and does not call loadCompleted, so the button and
            // spinner keep whatever visibility the previous state set.
            switch (playbackState) {
                case PLAYING:
                    doneLoading(true);
                    break;

                case SEEKING:
                case PREPARING:
                case RETRIEVING:
                    restartLoading();
                    break;

                case PAUSED:
                    doneLoading(false);
                    break;

                case ERROR:
                    doneLoading(false);
                    showError();
                    break;

                case STOPPED:
                    updatePlayPauseImage(false);
                    break;

                default:
                    break;
            }

            return true;
        }

        return false;
    }

    @OnClick( R.id.load_audio_button )
    public void onLoadAudioButtonClick() {

        // The group id matches once populatePlaylist has built a playlist for the activity's
        // current item, so this branch controls that playlist directly.
        if (_playlistManager.getGroupId() != null && _playlistManager.getGroupId().equals(((MediaPagerActivity) getActivity()).getCurrentItemId()) ) {
            // This playlist is part of the group - media is in active playback state

            if (_playlistManager.getCurrentItem() != null && _playlistManager.getCurrentItem().getId() == _itemId) {
                // This playlist item is in active playback - toggle Play/Pause
                _playlistManager.invokePausePlay();
            }
            else {
                // Another file in the group is current, so this switches to this page's file and
                // plays from position 0.
                _playlistManager.setCurrentItem( _itemId );
                _playlistManager.play( 0, false );
            }
        }
        else {
            // This group is not part of the playlist or hasn't been loaded yet - play or pause

            loadPlaylist( );
        }
    }

    private void loadPlaylist() {
        // The spinner shows right away. The PLAYING, PAUSED and ERROR callbacks hide it after a
        // load, and the error handler below hides it if the load fails.
        restartLoading( );

        // The work is bound to the fragment lifecycle so it is unsubscribed at the matching
        // lifecycle event. The playlist is built on an IO thread, and results are handled on the
        // main thread, where the dialog is shown.
        populatePlaylist()
                .compose(RxLifecycleAndroid.bindFragment(lifecycle()).forCompletable())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action0() {
                            @Override
                            public void call() {

                            }
                        },

                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                loadCompleted();
                                showError();
                            }
                        } );
    }


    private void updateCurrentPlaybackInformation() {
        PlaylistItemChange<MediaItem> currentItemChange = _playlistManager.getCurrentItemChange();
        if (currentItemChange != null) {
            onPlaylistItemChanged(currentItemChange.getCurrentItem(), currentItemChange.hasNext(), currentItemChange.hasPrevious());
        }

        PlaylistServiceCore.PlaybackState playbackState = _playlistManager.getCurrentPlaybackState();
        // STOPPED is not replayed, so a stopped manager leaves the icon as the item-change replay
        // set it.
        if (playbackState != PlaylistServiceCore.PlaybackState.STOPPED) {
            onPlaybackStateChanged(playbackState);
        }

        MediaProgress progress = _playlistManager.getCurrentProgress();
        if (progress != null) {
            onProgressUpdated(progress);
        }
    }

    private void doneLoading( boolean isPlaying ) {
        loadCompleted();
        updatePlayPauseImage( isPlaying );
    }

    private void showError() {
        new AlertDialog.Builder( getActivity() )
                .setTitle( getString( R.string.audio_playback_error_alert_title ))
                .setMessage( R.string.audio_playback_error_message )
                .show();
    }

    private void updatePlayPauseImage(boolean isPlaying) {
        int imageResource = isPlaying ? R.drawable.icon_video_pause_w : R.drawable.icon_video_play_w;

        _loadAudioButton.setImageResource( imageResource );
    }

    /**
     * Shows the button and hides the spinner. restartLoading does the reverse, so after either
     * call only one of the two is visible.
     */
    public void loadCompleted() {
        _loadAudioButton.setVisibility( View.VISIBLE );
        _loadingProgressWheel.setVisibility( View.GONE );
    }

    public void restartLoading() {
        _loadAudioButton.setVisibility( View.GONE );
        _loadingProgressWheel.setVisibility( View.VISIBLE );
    }

    private void setDuration( long duration ) {

        // The max is in milliseconds, so setProgress can take playback positions directly.
        _seekBar.setMax( (int) duration );
        _totalTime.setText( formatMs(duration) );
    }

    private Completable populatePlaylist() {

        // Runs on the IO scheduler chosen in loadPlaylist, and each path ends in exactly one
        // onCompleted or onError.
        return Completable.create(new Completable.OnSubscribe() {
            @Override
            public void call(CompletableSubscriber subscriber) {
                MediaPagerActivity parent = (MediaPagerActivity) getActivity();

                // If the playlist is already set up for this group, just switch to this item
                if (_playlistManager.getGroupId() != null && _playlistManager.getGroupId().equals(parent.getCurrentItemId())) {
                    _playlistManager.setCurrentItem(_itemId);
                    _playlistManager.play(0, false);

                    subscriber.onCompleted();

                    return;
                }

                List<FileObject> fileList = parent.getFiles();
                // An empty or null file list fails the Completable, which makes loadPlaylist hide
                // the spinner and show the error dialog.
                if (fileList == null || fileList.size() == 0) {
                    subscriber.onError(
                            new RuntimeException(
                                    "Unable to initialize audio playback. No files found"
                            )
                    );

                    return;
                }

                // The group id is recorded only after the file check, so a failed load leaves it
                // unchanged and the next attempt rebuilds the playlist.
                _playlistManager.setGroupId(parent.getCurrentItemId());

                List<MediaItem> mediaItemList = new ArrayList<>();

                // Only files whose names map to an audio/ MIME type become items, each given its
                // index i in the full list. For example, if a.mp3 and c.ogg map to audio but b.jpg
                // does not, the items carry indexes 0 and 2.
                for (int i = 0; i < fileList.size(); i++) {
                    FileObject file = fileList.get(i);
                    String mimeType = MimeTools.mimeTypeFromFilePath(file.getName());

                    if (mimeType != null && mimeType.startsWith("audio/")) {
                        mediaItemList.add(new MediaItem(file, i, true));
                    }
                }

                // The new list replaces the manager's items with start index 0, then
                // setCurrentItem moves to this page's id before playback starts.
                _playlistManager.setParameters(mediaItemList, 0);
                _playlistManager.setCurrentItem(_itemId);
                _playlistManager.play(0, false);

                subscriber.onCompleted();
            }
        });
    }

    private class SeekBarChanged implements SeekBar.OnSeekBarChangeListener {
        /**
         * -1 means no drag is in progress. onStartTrackingTouch seeds it with the current
         * progress, so a touch without movement seeks to where the bar already is.
         */
        private int seekPosition = -1;

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls from onProgressUpdated arrive with fromUser false and are ignored
            // here.
            if (fromUser) {
                seekPosition = progress;

                _currentTime.setText( formatMs( progress ) );
            }
        }

        /*
         * User has started touching the seekbar.
         */
        public void onStartTrackingTouch(SeekBar seekBar) {
            _userInteracting = true;

            seekPosition = seekBar.getProgress();
            _playlistManager.invokeSeekStarted();
        }

        /*
         * User released the seekbar; seek to the chosen position.
         */
        public void onStopTrackingTouch(SeekBar seekBar) {
            _userInteracting = false;
            // The value is in milliseconds because the bar's max was set from the duration in ms.
            _playlistManager.invokeSeekEnded( seekPosition );

            seekPosition = -1;
        }
    }

    /**
     * Formats the specified milliseconds into 00:00:00 (Hour, minutes, seconds) format
     *
     * @param milliseconds The milliseconds to convert
     * @return String
     */
    public static String formatMs(long milliseconds) {
        if (milliseconds < 0) {
            return "--:--:--";
        }

        // Each field is the remainder within the next larger unit. For example, 3725000 ms gives 1
        // hour, 2 minutes and 5 seconds, formatted as 01:02:05.
        long seconds = (milliseconds % 60000L) / 1000L;
        long minutes = (milliseconds % 3600000L) / 60000L;
        long hours = (milliseconds % 86400000) / 3600000;

        // Clearing the shared builder first keeps earlier output from being prepended to this
        // result.
        _formatBuilder.setLength(0);
        return _formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
    }
}
