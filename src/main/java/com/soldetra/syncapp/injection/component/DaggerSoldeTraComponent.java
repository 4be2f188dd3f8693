/*
 * Builds the application's object graph: a builder takes the two modules, initialize wires one
 * provider per dependency, and each inject method passes an activity, fragment, service, data
 * fetcher or the application to an injector that fills its fields from those providers. Data flows
 * from the base HTTP client, client info and cookie jar through the authenticated client, session
 * and accounts, then the directory and address resolvers, to the client provider and the DVR that
 * most screens and services receive. Every provider wrapped in DoubleCheck makes its object lazily
 * on first request and then returns that same object for the life of this component. Creation must
 * go through builder(), with both modules set before build().
 */
package com.soldetra.syncapp.injection.component;

import android.app.Application;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.SyncApplication_MembersInjector;
import com.soldetra.syncapp.glide.SMDataFetcher;
import com.soldetra.syncapp.glide.SMDataFetcher_MembersInjector;
import com.soldetra.syncapp.injection.module.AppModule;
import com.soldetra.syncapp.injection.module.AppModule_ProvideApplicationFactory;
import com.soldetra.syncapp.injection.module.AppModule_ProvideSMClientInfoFactory;
import com.soldetra.syncapp.injection.module.AppModule_ProvideSMSessionFactory;
import com.soldetra.syncapp.injection.module.AppModule_ProvideSessionStorageFactory;
import com.soldetra.syncapp.injection.module.AppModule_ProvideSettingsFactory;
import com.soldetra.syncapp.injection.module.SMSDKModule;
import com.soldetra.syncapp.injection.module.SMSDKModule_ProvideAuthenticatedSMOKClientFactory;
import com.soldetra.syncapp.injection.module.SMSDKModule_ProvideBaseClientFactory;
import com.soldetra.syncapp.injection.module.SMSDKModule_ProvideCookieJarFactory;
import com.soldetra.syncapp.injection.module.SMSDKModule_ProvideDVRAddressResolverFactory;
import com.soldetra.syncapp.injection.module.SMSDKModule_ProvideDVRFactory;
import com.soldetra.syncapp.injection.module.SMSDKModule_ProvideHardwareIDAddressResolverFactory;
import com.soldetra.syncapp.injection.module.SMSDKModule_ProvideSMDirectoryFactory;
import com.soldetra.syncapp.injection.module.SMSDKModule_ProvideSMDirectoryRetrofitFactory;
import com.soldetra.syncapp.injection.module.SMSDKModule_ProvideSMOKClientProviderFactory;
import com.soldetra.syncapp.injection.module.SMSDKModule_ProvideSMUserDataControllerFactory;
import com.soldetra.syncapp.injection.module.SMSDKModule_ProvideSoldeTraDirectoryServiceFactory;
import com.soldetra.syncapp.injection.module.SMSDKModule_ProvideSoldeTraFactory;
import com.soldetra.syncapp.manager.MediaPlaylistManager;
import com.soldetra.syncapp.manager.MediaPlaylistManager_Factory;
import com.soldetra.syncapp.manager.MediaPlaylistManager_MembersInjector;
import com.soldetra.syncapp.service.DVRDownloadService;
import com.soldetra.syncapp.service.DVRDownloadService_MembersInjector;
import com.soldetra.syncapp.service.SpaceCheckService;
import com.soldetra.syncapp.service.SpaceCheckService_MembersInjector;
import com.soldetra.syncapp.service.media.MediaService;
import com.soldetra.syncapp.service.media.MediaService_MembersInjector;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.ui.MainActivity_MembersInjector;
import com.soldetra.syncapp.ui.activity.VideoPlayerActivity;
import com.soldetra.syncapp.ui.activity.VideoPlayerActivity_MembersInjector;
import com.soldetra.syncapp.ui.dvr.DVRClipFragment;
import com.soldetra.syncapp.ui.dvr.DVRClipFragment_MembersInjector;
import com.soldetra.syncapp.ui.dvr.DvrPlaybackActivity;
import com.soldetra.syncapp.ui.dvr.DvrPlaybackActivity_MembersInjector;
import com.soldetra.syncapp.ui.mediapager.AudioPageFragment;
import com.soldetra.syncapp.ui.mediapager.AudioPageFragment_MembersInjector;
import com.soldetra.syncapp.ui.settings.Settings;
import com.branetra.persistentcookiejar.ClearableCookieJar;
import com.branetra.smsdk.SoldeTraUserDataController;
import com.branetra.smsdk.client.DVROKClientProvider;
import com.branetra.smsdk.model.SMClientInfo;
import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.resolver.DVRAddressResolver;
import com.branetra.smsdk.resolver.DVRHardwareIDResolver;
import com.branetra.smsdk.service.DVR;
import com.branetra.smsdk.service.SoldeTraAccounts;
import com.branetra.smsdk.service.SoldeTraDirectory;
import com.branetra.smsdk.service.SoldeTraDirectoryService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Holds one provider or members injector per dependency; initialize assigns every field exactly
 * once from the constructor, and after that the inject methods only read them.
 */
public final class DaggerSoldeTraComponent implements SoldeTraComponent {
  private Provider<OkHttpClient> provideBaseClientProvider;
  private Provider<Application> provideApplicationProvider;
  private Provider<Settings> provideSettingsProvider;
  private Provider<SMClientInfo> provideSMClientInfoProvider;
  private Provider<ClearableCookieJar> provideCookieJarProvider;
  /**
   * A second OkHttpClient, separate from the base client above; its factory receives the base
   * client, client info and cookie jar, so the two OkHttpClient providers must not be swapped.
   */
  private Provider<OkHttpClient> provideAuthenticatedSMOKClientProvider;
  private Provider<SMSession.SessionStorage> provideSessionStorageProvider;
  private Provider<SMSession> provideSMSessionProvider;
  private Provider<SoldeTraAccounts> provideSoldeTraProvider;
  private Provider<Retrofit> provideSMDirectoryRetrofitProvider;
  private Provider<SoldeTraDirectoryService> provideSoldeTraDirectoryServiceProvider;
  private Provider<SoldeTraDirectory> provideSMDirectoryProvider;
  private Provider<DVRHardwareIDResolver> provideHardwareIDAddressResolverProvider;
  private Provider<DVRAddressResolver> provideDVRAddressResolverProvider;
  private Provider<DVROKClientProvider> provideSMOKClientProvider;
  private Provider<DVR> provideDVRProvider;
  private MembersInjector<MainActivity> mainActivityMembersInjector;
  private MembersInjector<DvrPlaybackActivity> dvrPlaybackActivityMembersInjector;
  private MembersInjector<MediaPlaylistManager> mediaPlaylistManagerMembersInjector;
  private Provider<MediaPlaylistManager> mediaPlaylistManagerProvider;
  private MembersInjector<VideoPlayerActivity> videoPlayerActivityMembersInjector;
  private MembersInjector<DVRClipFragment> dVRClipFragmentMembersInjector;
  private MembersInjector<AudioPageFragment> audioPageFragmentMembersInjector;
  private MembersInjector<SMDataFetcher> sMDataFetcherMembersInjector;
  private MembersInjector<DVRDownloadService> dVRDownloadServiceMembersInjector;
  private MembersInjector<MediaService> mediaServiceMembersInjector;
  private Provider<SoldeTraUserDataController> provideSMUserDataControllerProvider;
  private MembersInjector<SyncApplication> syncApplicationMembersInjector;
  private MembersInjector<SpaceCheckService> spaceCheckServiceMembersInjector;

  private DaggerSoldeTraComponent(Builder builder) {  
    // Evaluated only when assertions are enabled; build() always passes its own builder, so no
    // public path supplies null here.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Order matters: every factory receives provider fields assigned above it, so moving an
   * assignment below one of its users would pass that factory a field that is still null. Nothing
   * is constructed here; each DoubleCheck wrapper defers the module call to its first get() and
   * then returns the cached result.
   */
  private void initialize(final Builder builder) {  
    this.provideBaseClientProvider =
        DoubleCheck.provider(SMSDKModule_ProvideBaseClientFactory.create(builder.sMSDKModule));
        
    this.provideApplicationProvider =
        DoubleCheck.provider(
            AppModule_ProvideApplicationFactory.create(builder.appModule));
            
    this.provideSettingsProvider =
        DoubleCheck.provider(
            AppModule_ProvideSettingsFactory.create(
                builder.appModule, provideApplicationProvider));
                
    // Client info depends on both the application and the settings, which in turn depend on the
    // application, so all three share the single cached application object.
    this.provideSMClientInfoProvider =
        DoubleCheck.provider(
            AppModule_ProvideSMClientInfoFactory.create(
                builder.appModule, provideApplicationProvider, provideSettingsProvider));
                
    // The cookie jar is cached, so the authenticated client and the session below both receive the
    // one jar instance held by this component.
    this.provideCookieJarProvider =
        DoubleCheck.provider(SMSDKModule_ProvideCookieJarFactory.create(builder.sMSDKModule));
        
    this.provideAuthenticatedSMOKClientProvider =
        DoubleCheck.provider(
            SMSDKModule_ProvideAuthenticatedSMOKClientFactory.create(
                builder.sMSDKModule,
                provideBaseClientProvider,
                provideSMClientInfoProvider,
                provideCookieJarProvider));
                
    this.provideSessionStorageProvider =
        DoubleCheck.provider(
            AppModule_ProvideSessionStorageFactory.create(
                builder.appModule, provideSettingsProvider));
                
    this.provideSMSessionProvider =
        DoubleCheck.provider(
            AppModule_ProvideSMSessionFactory.create(
                builder.appModule, provideSessionStorageProvider, provideCookieJarProvider));
                
    // The accounts service needs the authenticated client, session and client info; the
    // hardware-ID resolver, client provider and user data controller all take this one cached
    // instance.
    this.provideSoldeTraProvider =
        DoubleCheck.provider(
            SMSDKModule_ProvideSoldeTraFactory.create(
                builder.sMSDKModule,
                provideAuthenticatedSMOKClientProvider,
                provideSMSessionProvider,
                provideSMClientInfoProvider));
                
    // The directory is reached in three cached steps, Retrofit then directory service then
    // directory, each built only when the next one is first requested.
    this.provideSMDirectoryRetrofitProvider =
        DoubleCheck.provider(
            SMSDKModule_ProvideSMDirectoryRetrofitFactory.create(
                builder.sMSDKModule, provideAuthenticatedSMOKClientProvider));
                
    this.provideSoldeTraDirectoryServiceProvider =
        DoubleCheck.provider(
            SMSDKModule_ProvideSoldeTraDirectoryServiceFactory.create(
                builder.sMSDKModule, provideSMDirectoryRetrofitProvider));
                
    this.provideSMDirectoryProvider =
        DoubleCheck.provider(
            SMSDKModule_ProvideSMDirectoryFactory.create(
                builder.sMSDKModule, provideSoldeTraDirectoryServiceProvider));
                
    this.provideHardwareIDAddressResolverProvider =
        DoubleCheck.provider(
            SMSDKModule_ProvideHardwareIDAddressResolverFactory.create(
                builder.sMSDKModule, provideSoldeTraProvider));
                
    // The address resolver joins the directory chain, the session and the hardware-ID resolver,
    // and both the client provider and the DVR below read it.
    this.provideDVRAddressResolverProvider =
        DoubleCheck.provider(
            SMSDKModule_ProvideDVRAddressResolverFactory.create(
                builder.sMSDKModule,
                provideSMDirectoryProvider,
                provideSMSessionProvider,
                provideHardwareIDAddressResolverProvider));
                
    // Six providers feed this node; it reaches back to the base client directly and to the
    // authenticated client through accounts, so requesting it can build most of the graph.
    this.provideSMOKClientProvider =
        DoubleCheck.provider(
            SMSDKModule_ProvideSMOKClientProviderFactory.create(
                builder.sMSDKModule,
                provideBaseClientProvider,
                provideSoldeTraProvider,
                provideSMClientInfoProvider,
                provideSMSessionProvider,
                provideDVRAddressResolverProvider,
                provideHardwareIDAddressResolverProvider));
                
    // The DVR is the main shared service; requesting it first builds, as needed, the client
    // provider, resolvers, session and everything they depend on, once per component.
    this.provideDVRProvider =
        DoubleCheck.provider(
            SMSDKModule_ProvideDVRFactory.create(
                builder.sMSDKModule,
                provideSMOKClientProvider,
                provideDVRAddressResolverProvider,
                provideSMSessionProvider));
                
    // Members injectors are not wrapped in DoubleCheck, but they hold cached providers, so
    // MainActivity, DVRClipFragment, the data fetcher and both services receive the same DVR
    // instance.
    this.mainActivityMembersInjector = MainActivity_MembersInjector.create(provideDVRProvider);
    this.dvrPlaybackActivityMembersInjector =
        DvrPlaybackActivity_MembersInjector.create(provideDVRProvider, provideSMOKClientProvider);
    this.mediaPlaylistManagerMembersInjector =
        MediaPlaylistManager_MembersInjector.create(provideApplicationProvider);
    // The manager's factory is given the injector assigned just above, so that injector must exist
    // first; the cached manager is then shared by the video player, audio page and media service
    // injectors.
    this.mediaPlaylistManagerProvider =
        DoubleCheck.provider(
            MediaPlaylistManager_Factory.create(
                mediaPlaylistManagerMembersInjector, provideApplicationProvider));
    this.videoPlayerActivityMembersInjector =
        VideoPlayerActivity_MembersInjector.create(mediaPlaylistManagerProvider);
    this.dVRClipFragmentMembersInjector = DVRClipFragment_MembersInjector.create(provideDVRProvider);
    this.audioPageFragmentMembersInjector =
        AudioPageFragment_MembersInjector.create(mediaPlaylistManagerProvider);
    this.sMDataFetcherMembersInjector = SMDataFetcher_MembersInjector.create(provideDVRProvider);
    this.dVRDownloadServiceMembersInjector =
        DVRDownloadService_MembersInjector.create(provideDVRProvider);
    this.mediaServiceMembersInjector =
        MediaService_MembersInjector.create(mediaPlaylistManagerProvider);
    // Assigned late because it needs the session, settings, client provider, DVR, address resolver
    // and accounts service, all of which must already be set.
    this.provideSMUserDataControllerProvider =
        DoubleCheck.provider(
            SMSDKModule_ProvideSMUserDataControllerFactory.create(
                builder.sMSDKModule,
                provideSMSessionProvider,
                provideSettingsProvider,
                provideSMOKClientProvider,
                provideDVRProvider,
                provideDVRAddressResolverProvider,
                provideSoldeTraProvider));
    // Only the application injector uses the user data controller.
    this.syncApplicationMembersInjector =
        SyncApplication_MembersInjector.create(provideSMUserDataControllerProvider);
    this.spaceCheckServiceMembersInjector =
        SpaceCheckService_MembersInjector.create(provideDVRProvider);
  }

  /**
   * Each inject method delegates to its matching injector; passing a different object type selects
   * a different overload and injector.
   */
  @Override
  public void inject(MainActivity activity) {  
    mainActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(DvrPlaybackActivity activity) {  
    dvrPlaybackActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(VideoPlayerActivity target) {  
    videoPlayerActivityMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(DVRClipFragment fragment) {  
    dVRClipFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(AudioPageFragment target) {  
    audioPageFragmentMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(SMDataFetcher dataFetcher) {  
    sMDataFetcherMembersInjector.injectMembers(dataFetcher);
  }

  @Override
  public void inject(DVRDownloadService service) {  
    dVRDownloadServiceMembersInjector.injectMembers(service);
  }

  @Override
  public void inject(MediaService target) {  
    mediaServiceMembersInjector.injectMembers(target);
  }

  @Override
  public void inject(SyncApplication application) {  
    syncApplicationMembersInjector.injectMembers(application);
  }

  @Override
  public void inject(SpaceCheckService spaceCheckService) {  
    spaceCheckServiceMembersInjector.injectMembers(spaceCheckService);
  }

  /**
   * Collects the two modules; each setter rejects null through Preconditions.checkNotNull, calling
   * a setter twice keeps the last value, and the setters may be called in either order.
   */
  public static final class Builder {
    private SMSDKModule sMSDKModule;
    private AppModule appModule;
  
    private Builder() {  
    }
    
    /**
     * Checks the SDK module first, so a builder missing both modules reports only SMSDKModule in
     * its IllegalStateException; the message uses the module's canonical class name.
     */
    public SoldeTraComponent build() {  
      if (sMSDKModule == null) {
        throw new IllegalStateException(SMSDKModule.class.getCanonicalName() + " must be set");
      }
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerSoldeTraComponent(this);
    }
    
    public Builder appModule(AppModule appModule) {  
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
    
    public Builder sMSDKModule(SMSDKModule sMSDKModule) {  
      this.sMSDKModule = Preconditions.checkNotNull(sMSDKModule);
      return this;
    }
  }
}
