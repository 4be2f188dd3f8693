/*
 * Dagger members injector that fills VideoPlayerActivity's _playlistManager field from a provider.
 * The create factory wraps the provider, and injectMembers rejects a null instance before
 * assigning the field.
 */
package com.soldetra.syncapp.ui.activity;

import com.soldetra.syncapp.manager.MediaPlaylistManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VideoPlayerActivity_MembersInjector implements MembersInjector<VideoPlayerActivity> {
  private final Provider<MediaPlaylistManager> _playlistManagerProvider;

  public VideoPlayerActivity_MembersInjector(Provider<MediaPlaylistManager> _playlistManagerProvider) {  
    assert _playlistManagerProvider != null;
    this._playlistManagerProvider = _playlistManagerProvider;
  }

  public static MembersInjector<VideoPlayerActivity> create(Provider<MediaPlaylistManager> _playlistManagerProvider) {  
      return new VideoPlayerActivity_MembersInjector(_playlistManagerProvider);
  }

  @Override
  public void injectMembers(VideoPlayerActivity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is queried on each injection, so whether activities share one manager depends
    // on how the provider is scoped.
    instance._playlistManager = _playlistManagerProvider.get();
  }
}
