/*
 * Fills AudioPageFragment's playlist manager field. The component passes in a provider, and
 * injectMembers assigns the provider's result to the package-private field. A null fragment is
 * rejected with a NullPointerException.
 */
package com.soldetra.syncapp.ui.mediapager;

import com.soldetra.syncapp.manager.MediaPlaylistManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AudioPageFragment_MembersInjector implements MembersInjector<AudioPageFragment> {
  private final Provider<MediaPlaylistManager> _playlistManagerProvider;

  public AudioPageFragment_MembersInjector(Provider<MediaPlaylistManager> _playlistManagerProvider) {  
    // Checked only when assertions are enabled; otherwise a null provider fails later, inside
    // injectMembers.
    assert _playlistManagerProvider != null;
    this._playlistManagerProvider = _playlistManagerProvider;
  }

  public static MembersInjector<AudioPageFragment> create(Provider<MediaPlaylistManager> _playlistManagerProvider) {  
      return new AudioPageFragment_MembersInjector(_playlistManagerProvider);
  }

  @Override
  public void injectMembers(AudioPageFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance._playlistManager = _playlistManagerProvider.get();
  }
}
