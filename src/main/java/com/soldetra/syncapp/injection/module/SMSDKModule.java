/*
 * Dagger module that assembles the SDK's networking graph: a base OkHttpClient, a derived client
 * carrying logging, SDK headers and the cookie jar, Retrofit instances for the accounts and
 * directory endpoints, and the account, directory, address-resolution and DVR objects layered on
 * top. The three constructor values configure clients built here: the logging and dev-mode flags
 * shape the request logger and the DVR client provider, and the timeout spec goes only to the DVR
 * client provider. Resolution runs from accounts to the hardware-ID resolver, then with the
 * directory and session to the address resolver, then to the DVR client provider, and finally to
 * DVR and the user-data controller.
 */
package com.soldetra.syncapp.injection.module;

import com.github.aurae.retrofit2.LoganSquareConverterFactory;
import com.soldetra.syncapp.backend.authentication.SMDVRCookieJar;
import com.soldetra.syncapp.ui.settings.Settings;
import com.branetra.persistentcookiejar.ClearableCookieJar;
import com.branetra.smsdk.SoldeTraUserDataController;
import com.branetra.smsdk.client.DVROKClientProvider;
import com.branetra.smsdk.client.SMOKClientProvider;
import com.branetra.smsdk.client.SMPrimaryUserTLSComponentsFetcherDVR;
import com.branetra.smsdk.converter.WireConverterFactory;
import com.branetra.smsdk.interceptor.SMHeadersInterceptor;
import com.branetra.smsdk.model.SMClientInfo;
import com.branetra.smsdk.model.SMSession;
import com.branetra.smsdk.resolver.AccountsPrimaryUserDVRHardwareIdResolver;
import com.branetra.smsdk.resolver.DVRAddressResolver;
import com.branetra.smsdk.resolver.DVRHardwareIDResolver;
import com.branetra.smsdk.service.DVR;
import com.branetra.smsdk.service.DVRService;
import com.branetra.smsdk.service.SoldeTraAccountService;
import com.branetra.smsdk.service.SoldeTraAccounts;
import com.branetra.smsdk.service.SoldeTraDirectory;
import com.branetra.smsdk.service.SoldeTraDirectoryService;
import com.branetra.smsdk.util.OkHttpRequestLogger;
import com.branetra.smsdk.util.RetrofitUtil;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.functions.Func2;

@Module
public class SMSDKModule {

    /**
     * When true, provideAuthenticatedSMOKClient adds a request logger; DVROKClientProvider
     * receives the flag as well.
     */
    private final boolean _enableLogging;
    /**
     * Passed to OkHttpRequestLogger.create and to DVROKClientProvider; it has no effect on the
     * logger when _enableLogging is false, since the logger is then never created.
     */
    private final boolean _devMode;
    private final SMOKClientProvider.ConnectionTimeoutSpec _timeoutSpec;

    public SMSDKModule(boolean enableLogging, boolean devMode, SMOKClientProvider.ConnectionTimeoutSpec timeoutSpec) {
        _enableLogging = enableLogging;
        _devMode = devMode;
        _timeoutSpec = timeoutSpec;
    }

    @Provides
    @Singleton
    ClearableCookieJar provideCookieJar() {
        // One jar per component under singleton scope; the same instance is handed to AppModule's
        // SMSession provider and to provideAuthenticatedSMOKClient.
        return new SMDVRCookieJar();
    }

    @Provides
    @Singleton
    SoldeTraUserDataController provideSMUserDataController(SMSession session, Settings storage, DVROKClientProvider clientProvider, DVR dvr, DVRAddressResolver dvrAddressResolver, SoldeTraAccounts accounts) {
        // Settings is passed here as the storage argument, the same object AppModule binds as
        // session storage.
        return new SoldeTraUserDataController(session, storage, clientProvider, dvr, dvrAddressResolver, accounts);
    }

    @Provides
    @Singleton
    OkHttpClient provideBaseClient() {
        return new OkHttpClient();
    }


    @Provides
    @Singleton
    DVRHardwareIDResolver provideHardwareIDAddressResolver(SoldeTraAccounts soldeTraAccounts) {
        return new AccountsPrimaryUserDVRHardwareIdResolver(soldeTraAccounts);
    }

    @Provides
    @Singleton
    DVRAddressResolver provideDVRAddressResolver(SoldeTraDirectory directory, SMSession session, DVRHardwareIDResolver hardwareIDResolver) {
        return new DVRAddressResolver(directory, session, hardwareIDResolver);
    }

    @Provides
    @Singleton
    DVROKClientProvider provideSMOKClientProvider(OkHttpClient baseClient, SoldeTraAccounts accounts, SMClientInfo clientInfo, SMSession session, DVRAddressResolver addressResolver, DVRHardwareIDResolver hardwareIDResolver) {
        // The TLS components fetcher is built here rather than bound in the graph, so each
        // DVROKClientProvider gets its own fetcher over the shared accounts and hardware-ID
        // resolver.
        SMPrimaryUserTLSComponentsFetcherDVR primaryUserTLSComponentsFetcherDvr = new SMPrimaryUserTLSComponentsFetcherDVR(accounts, hardwareIDResolver);
        return new DVROKClientProvider(baseClient, clientInfo, session, _enableLogging, _devMode, addressResolver, _timeoutSpec, primaryUserTLSComponentsFetcherDvr);
    }

    @Provides
    @Singleton
    DVR provideDVR(DVROKClientProvider sdkClientProvider, DVRAddressResolver addressResolver, SMSession session) {
        // Each builder is a Func2 that maps an OkHttpClient and a URL to a DVRService; both are
        // new instances created for this DVR.
        return new DVR(sdkClientProvider, addressResolver, session, new DvrServiceBuilder(), new DemoDvrServiceBuilder());
    }

    @Provides
    @Singleton
    OkHttpClient provideAuthenticatedSMOKClient(OkHttpClient baseClient, SMClientInfo clientInfo, ClearableCookieJar clearableCookieJar) {
        // newBuilder derives from the base client, so the result shares its connection pool and
        // dispatcher while adding its own interceptors; the base client itself is not changed.
        OkHttpClient.Builder builder = baseClient.newBuilder();
        // The logger is an application interceptor and sees each call once, before redirects and
        // retries, whereas the headers interceptor below is a network interceptor and runs on
        // every network request.
        if(_enableLogging) builder.addInterceptor(OkHttpRequestLogger.create(_devMode));
        builder.networkInterceptors().add(new SMHeadersInterceptor(clientInfo));
        builder.cookieJar(clearableCookieJar);
        return builder.build();
    }

    @Provides
    @Singleton
    Retrofit provideSMAccountsRetrofit(OkHttpClient client) {
        // The system property syncapp.sdk_accounts_url overrides the base URL; otherwise the
        // built-in accounts host is used.
        String baseUrl = System.getProperty("syncapp.sdk_accounts_url", "https://accounts.vendor.example");
        return buildRetrofitClient(client, baseUrl);
    }

    @Provides
    @Singleton
    SoldeTraAccountService provideSoldeTraAccountService(Retrofit retrofit) {
        // Retrofit generates the service implementation from the interface's annotations; its
        // calls go through the client and converters set in buildRetrofitClient.
        return retrofit.create(SoldeTraAccountService.class);
    }

    @Provides
    @Singleton
    SoldeTraAccounts provideSoldeTra(OkHttpClient client, SMSession session, SMClientInfo smClientInfo) {
        return new SoldeTraAccounts(client, session, smClientInfo);
    }

    @Provides
    @Singleton
    Retrofit provideSMDirectoryRetrofit(OkHttpClient client) {
        // Same override scheme as the accounts URL, keyed by syncapp.sdk_directory_url.
        String baseUrl = System.getProperty("syncapp.sdk_directory_url", "https://directory.vendor.example");
        return buildRetrofitClient(client, baseUrl);
    }

    @Provides
    @Singleton
    SoldeTraDirectoryService provideSoldeTraDirectoryService(Retrofit retrofit) {
        return retrofit.create(SoldeTraDirectoryService.class);
    }

    @Provides
    @Singleton
    SoldeTraDirectory provideSMDirectory(SoldeTraDirectoryService service) {
        return new SoldeTraDirectory(service);
    }

    public static Retrofit buildRetrofitClient(OkHttpClient client, String baseUrl) {
        // Retrofit tries converter factories in the order they are added, so Wire gets the first
        // chance at each type and LoganSquare handles what it declines; the RxJava adapter lets
        // service methods return Observables. A base URL with a path must end in "/" or the
        // builder throws.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(WireConverterFactory.create())
                .addConverterFactory(LoganSquareConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    /**
     * Builds a DVRService for the given client and URL through RetrofitUtil's builder, not
     * buildRetrofitClient above, creating a new Retrofit instance on every call.
     */
    public static class DvrServiceBuilder implements Func2<okhttp3.OkHttpClient, String, DVRService> {
        @Override
        public DVRService call(OkHttpClient okHttpClient, String url) {
            return RetrofitUtil.buildRetrofitClient(okHttpClient, url).create(DVRService.class);
        }
    }

    /**
     * Built the same way as DvrServiceBuilder; being a separate type, it fills the DVR
     * constructor's second builder slot independently.
     */
    public static class DemoDvrServiceBuilder implements Func2<okhttp3.OkHttpClient, String, DVRService> {
        @Override
        public DVRService call(OkHttpClient httpClient, String url) {
            return RetrofitUtil.buildRetrofitClient(httpClient, url).create(DVRService.class);
        }
    }

}
