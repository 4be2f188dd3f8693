/*
 * Commands arrive as intents in onStartCommand, and startItemPlayback loads the manager's current
 * item. Player callbacks are ignored unless they come from the current mediaPlayer; they move the
 * item through PREPARING to PLAYING or PAUSED, and a finished item moves playback on through
 * performNext. Every state change goes through setPlaybackState, which updates the manager, the
 * media session and the foreground notification together.
 */
package com.devbrackets.android.playlistcore.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.devbrackets.android.playlistcore.api.AudioPlayerApi;
import com.devbrackets.android.playlistcore.api.MediaPlayerApi;
import com.devbrackets.android.playlistcore.event.MediaProgress;
import com.devbrackets.android.playlistcore.manager.IPlaylistItem;
import com.devbrackets.android.playlistcore.manager.ListPlaylistManager;

/**
 * Stand-in for the PlaylistCore 1 library, which is not served: only the members this app calls.
 * Carries out the playlist manager's commands (PlaylistServiceCore actions): plays the manager's
 * current item on the audio player (getNewAudioPlayer) or on the manager's video player, moves on
 * to the next item, and reports item changes, playback states and progress (once a second) back
 * to the manager. While an item is loaded it runs in the foreground with a notification, shows the
 * item on a media session (the remote views) and holds the audio focus,
 * ducking to getAudioDuckVolume when asked to.
 */
public abstract class BasePlaylistService<I extends IPlaylistItem, M extends ListPlaylistManager<I>>
    extends PlaylistServiceCore implements MediaPlayerApi.Listener, AudioManager.OnAudioFocusChangeListener {
  private static final String CHANNEL = "playlistcore";

  protected I currentPlaylistItem;
  protected boolean immediatelyPause;
  protected long seekToPosition;
  protected AudioPlayerApi audioPlayer;
  /** The player of the current item: the audio player or the manager's video player. */
  protected MediaPlayerApi mediaPlayer;
  protected PlaybackState currentState = PlaybackState.STOPPED;
  private boolean pausedForSeek;
  private boolean pausedForFocus;
  private final Handler handler = new Handler();
  private final Runnable progressUpdate = new Runnable() {
    @Override
    public void run() {
      if (mediaPlayer != null) {
        getPlaylistManager().onProgressUpdated(new MediaProgress(mediaPlayer.getCurrentPosition(),
            mediaPlayer.getBufferedPercent(), mediaPlayer.getDuration()));
      }
      handler.postDelayed(this, 1000);
    }
  };
  private MediaSessionCompat session;

  protected abstract int getNotificationId();

  protected abstract AudioPlayerApi getNewAudioPlayer();

  protected abstract float getAudioDuckVolume();

  protected abstract M getPlaylistManager();

  protected abstract PendingIntent getNotificationClickPendingIntent();

  protected abstract Bitmap getDefaultLargeNotificationImage();

  protected abstract int getNotificationIconRes();

  /** Shown on the media session while the item has no artwork. */
  protected abstract int getRemoteViewIconRes();

  /** Starts loading the item's artwork; call onRemoteViewArtworkUpdated when it has arrived. */
  protected abstract void updateRemoteViewArtwork(I playlistItem);

  protected abstract Bitmap getRemoteViewArtwork();

  @Override
  public void onCreate() {
    super.onCreate();
    onServiceCreate();
  }

  protected void onServiceCreate() {
    session = new MediaSessionCompat(this, getClass().getSimpleName());
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_START.equals(action)) {
      seekToPosition = intent.getLongExtra(EXTRA_POSITION, 0);
      immediatelyPause = intent.getBooleanExtra(EXTRA_START_PAUSED, false);
      startItemPlayback();
    } else if (ACTION_PLAY_PAUSE.equals(action)) {
      performPlayPause();
    } else if (ACTION_STOP.equals(action)) {
      performStop();
    } else if (ACTION_SEEK_STARTED.equals(action)) {
      performSeekStarted();
    } else if (ACTION_SEEK_ENDED.equals(action)) {
      performSeekEnded(intent.getLongExtra(EXTRA_POSITION, 0));
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayers();
    session.release();
    super.onDestroy();
  }

  /** Loads the manager's current item on its player; it starts when prepared (onPrepared). */
  protected void startItemPlayback() {
    handler.removeCallbacks(progressUpdate);
    if (mediaPlayer != null) {
      mediaPlayer.stop();
    }
    mediaPlayer = null;
    currentPlaylistItem = getPlaylistManager().getCurrentItem();
    if (currentPlaylistItem == null) {
      performStop();
      return;
    }
    getPlaylistManager().onPlaylistItemChanged(currentPlaylistItem,
        getPlaylistManager().isNextAvailable(), getPlaylistManager().isPreviousAvailable());
    updateRemoteViewArtwork(currentPlaylistItem);
    setPlaybackState(PlaybackState.RETRIEVING);
    boolean video = currentPlaylistItem.getMediaType() == ListPlaylistManager.VIDEO;
    if (video ? !playVideoItem() : !playAudioItem()) {
      performNext();
    }
  }

  protected boolean playAudioItem() {
    if (audioPlayer == null) {
      audioPlayer = getNewAudioPlayer();
    }
    return play(audioPlayer);
  }

  /** Plays the current item on the manager's video player; false when there is none. */
  protected boolean playVideoItem() {
    MediaPlayerApi videoPlayer = getPlaylistManager().getVideoPlayer();
    return videoPlayer != null && play(videoPlayer);
  }

  private boolean play(MediaPlayerApi player) {
    mediaPlayer = player;
    player.setListener(this);
    String uri = isDownloaded(currentPlaylistItem) ? currentPlaylistItem.getDownloadedMediaUri()
        : currentPlaylistItem.getMediaUrl();
    setPlaybackState(PlaybackState.PREPARING);
    player.setDataSource(this, Uri.parse(uri));
    return true;
  }

  /** True when the item is played from getDownloadedMediaUri rather than getMediaUrl. */
  protected boolean isDownloaded(I playlistItem) {
    return playlistItem.getDownloadedMediaUri() != null;
  }

  @Override
  public void onPrepared(MediaPlayerApi player) {
    if (player != mediaPlayer) return;
    if (seekToPosition > 0) {
      player.seekTo(seekToPosition);
      seekToPosition = 0;
    }
    if (immediatelyPause) {
      setPlaybackState(PlaybackState.PAUSED);
    } else {
      requestFocus();
      player.play();
      setPlaybackState(PlaybackState.PLAYING);
    }
    handler.removeCallbacks(progressUpdate);
    handler.post(progressUpdate);
  }

  @Override
  public void onCompletion(MediaPlayerApi player) {
    if (player == mediaPlayer) performOnMediaCompletion();
  }

  @Override
  public void onError(MediaPlayerApi player) {
    if (player != mediaPlayer) return;
    handler.removeCallbacks(progressUpdate);
    setPlaybackState(PlaybackState.ERROR);
  }

  protected void performOnMediaCompletion() {
    performNext();
  }

  /** Plays the next item, or stops at the end of the playlist. */
  protected void performNext() {
    if (getPlaylistManager().next() != null) {
      seekToPosition = 0;
      startItemPlayback();
    } else {
      performStop();
    }
  }

  protected void performPlayPause() {
    if (mediaPlayer == null || currentState == PlaybackState.ERROR) {
      startItemPlayback();
    } else if (currentState == PlaybackState.PREPARING || currentState == PlaybackState.RETRIEVING) {
      immediatelyPause = !immediatelyPause;
    } else if (mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
      setPlaybackState(PlaybackState.PAUSED);
    } else {
      requestFocus();
      mediaPlayer.play();
      setPlaybackState(PlaybackState.PLAYING);
    }
  }

  protected void performSeekStarted() {
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      pausedForSeek = true;
      mediaPlayer.pause();
    }
  }

  protected void performSeekEnded(long position) {
    if (mediaPlayer == null) return;
    setPlaybackState(PlaybackState.SEEKING);
    mediaPlayer.seekTo(position);
    if (pausedForSeek) {
      pausedForSeek = false;
      mediaPlayer.play();
    }
    setPlaybackState(mediaPlayer.isPlaying() ? PlaybackState.PLAYING : PlaybackState.PAUSED);
  }

  protected void performStop() {
    releasePlayers();
    setPlaybackState(PlaybackState.STOPPED);
    stopSelf();
  }

  private void releasePlayers() {
    handler.removeCallbacks(progressUpdate);
    if (mediaPlayer != null) {
      mediaPlayer.stop();
      mediaPlayer = null;
    }
    if (audioPlayer != null) {
      audioPlayer.release();
      audioPlayer = null;
    }
    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
  }

  private void requestFocus() {
    ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
        .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    if (mediaPlayer == null) return;
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
      mediaPlayer.setVolume(getAudioDuckVolume(), getAudioDuckVolume());
    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
      mediaPlayer.setVolume(1, 1);
      if (pausedForFocus) {
        pausedForFocus = false;
        performPlayPause();
      }
    } else if (mediaPlayer.isPlaying()) {
      pausedForFocus = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
      performPlayPause();
    }
  }

  protected void setPlaybackState(PlaybackState state) {
    currentState = state;
    getPlaylistManager().onPlaybackStateChanged(state);
    int sessionState = state == PlaybackState.PLAYING ? PlaybackStateCompat.STATE_PLAYING
        : state == PlaybackState.PAUSED ? PlaybackStateCompat.STATE_PAUSED
        : state == PlaybackState.ERROR ? PlaybackStateCompat.STATE_ERROR
        : state == PlaybackState.STOPPED ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_BUFFERING;
    session.setPlaybackState(new PlaybackStateCompat.Builder()
        .setState(sessionState, mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0, 1).build());
    session.setActive(state != PlaybackState.STOPPED);
    if (state == PlaybackState.STOPPED) {
      stopForeground(true);
    } else {
      onRemoteViewArtworkUpdated();
    }
  }

  /** Shows the current item, with the latest artwork, on the notification and the media session. */
  protected void onRemoteViewArtworkUpdated() {
    if (currentPlaylistItem == null || currentState == PlaybackState.STOPPED) return;
    Bitmap artwork = getRemoteViewArtwork();
    session.setMetadata(new MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentPlaylistItem.getTitle())
        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentPlaylistItem.getAlbum())
        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentPlaylistItem.getArtist())
        .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork != null ? artwork
            : BitmapFactory.decodeResource(getResources(), getRemoteViewIconRes())).build());
    if (Build.VERSION.SDK_INT >= 26) {
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(CHANNEL, "Playback", NotificationManager.IMPORTANCE_LOW));
    }
    startForeground(getNotificationId(), new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(getNotificationIconRes())
        .setLargeIcon(artwork != null ? artwork : getDefaultLargeNotificationImage())
        .setContentTitle(currentPlaylistItem.getTitle())
        .setContentText(currentPlaylistItem.getArtist() != null ? currentPlaylistItem.getArtist() : currentPlaylistItem.getAlbum())
        .setContentIntent(getNotificationClickPendingIntent())
        .setOngoing(currentState == PlaybackState.PLAYING)
        .build());
  }
}
