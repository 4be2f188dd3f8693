/*
 * Builds MediaPlaylistManager instances for Dagger: get() constructs one with the Application
 * taken from the provider, then passes it to the members injector so its injected fields are
 * filled before it is returned. Both collaborators are required at construction, and create() is a
 * static shortcut for the constructor.
 */
package com.soldetra.syncapp.manager;

import android.app.Application;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MediaPlaylistManager_Factory implements Factory<MediaPlaylistManager> {
  private final MembersInjector<MediaPlaylistManager> mediaPlaylistManagerMembersInjector;
  private final Provider<Application> applicationProvider;

  public MediaPlaylistManager_Factory(
      MembersInjector<MediaPlaylistManager> mediaPlaylistManagerMembersInjector,
      Provider<Application> applicationProvider) {
    assert mediaPlaylistManagerMembersInjector != null;
    this.mediaPlaylistManagerMembersInjector = mediaPlaylistManagerMembersInjector;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public MediaPlaylistManager get() {
    // Construction happens first and member injection second, so fields set by the injector are
    // not yet present while the constructor runs.
    return MembersInjectors.injectMembers(
        mediaPlaylistManagerMembersInjector,
        new MediaPlaylistManager(applicationProvider.get()));
  }

  public static Factory<MediaPlaylistManager> create(
      MembersInjector<MediaPlaylistManager> mediaPlaylistManagerMembersInjector,
      Provider<Application> applicationProvider) {
    return new MediaPlaylistManager_Factory(
        mediaPlaylistManagerMembersInjector, applicationProvider);
  }
}
