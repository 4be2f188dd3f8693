/*
 * Dagger module that binds application-wide singletons: the Application passed in at construction,
 * a Settings built from it, that same Settings exposed as the SDK's session storage, an SMSession
 * made from that storage and a cookie jar, and an SMClientInfo describing this device and app
 * build. Settings is the hub: the session-storage binding and the client-name lookup both read
 * from it, so within one component they share one Settings instance. The client-info object reads
 * Android system values lazily, when its methods are called, not when the provider runs.
 */
package com.soldetra.syncapp.injection.module;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.soldetra.syncapp.backend.sdk.SMSessionWrapper;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.Strings;
import com.branetra.persistentcookiejar.ClearableCookieJar;
import com.branetra.smsdk.model.SMClientInfo;
import com.branetra.smsdk.model.SMSession;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class AppModule {

    /**
     * Application handed in by whoever builds the component; provideApplication returns it
     * unchanged, so every consumer of Application gets this same object.
     */
    private final Application _context;

    public AppModule(Application context) {
        _context = context;
    }

    @Provides
    @Singleton
    SMSession.SessionStorage provideSessionStorage(Settings settings) {
        // Settings is returned as the session storage itself, so session data read or written
        // through SMSession.SessionStorage goes to the Settings singleton.
        return settings;
    }

    @Provides
    @Singleton
    SMSession provideSMSession(SMSession.SessionStorage sessionStorage, ClearableCookieJar cookieJar) {
        // The cookie jar comes from whatever ClearableCookieJar binding the component has;
        // creating the session is delegated to SMSessionWrapper.get.
        return SMSessionWrapper.get(sessionStorage, cookieJar);
    }

    @Provides
    @Singleton
    Application provideApplication() { return _context; }

    @Provides
    @Singleton
    Settings provideSettings(Application context) {
        return new Settings(context);
    }

    @Provides
    @Singleton
    SMClientInfo provideSMClientInfo(final Application application, final Settings settings) {
        return new SMClientInfo() {

            // deviceId and clientCoreVersion are cached after the first lookup
            private String _deviceId;
            private String _clientCoreVersion;

            @Override
            public String deviceID() {
                // Looks up ANDROID_ID again whenever the cache is unset, and falls back to
                // "unknown" when the system returns null, so this method never returns null.
                if (Strings.isNullOrEmpty(_deviceId)) {
                    _deviceId = android.provider.Settings.Secure.getString(application.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

                    if(_deviceId == null) {
                        _deviceId = "unknown";
                    }
                }

                return _deviceId;
            }

            @Override
            public String clientName() {
                String deviceName = settings.getAndroidDeviceName();
                String modelInfo = getModelInfo();

                // A device name stored in Settings wins; otherwise the brand and model string is
                // used. getModelInfo runs even when its result is discarded.
                return deviceName != null ? deviceName : modelInfo;
            }

            @Override
            public String clientOS() {
                return Build.VERSION.RELEASE;
            }

            @Override
            public String codebaseIdentifier() {
                return "android";
            }

            @Override
            public String deviceType() {
                return getModelInfo();
            }

            @Override
            public String clientCoreVersion() {
                // Unlike clientReleaseVersion, this result is cached; if versionName came back
                // null or empty, the lookup repeats on the next call.
                if (Strings.isNullOrEmpty(_clientCoreVersion)) {
                    _clientCoreVersion = getFullVersion();
                }
                return _clientCoreVersion;
            }

            @Override
            public String clientReleaseVersion() {
                return getFullVersion();
            }

            private String getModelInfo() {
                // Joins brand and model with a space and turns underscores in the model into
                // spaces, e.g. brand "acme" and model "X_200" give "acme X 200"; a null model
                // leaves just the brand.
                return Build.BRAND + (Build.MODEL != null ? " " + Build.MODEL.replace("_"," ") : "");
            }

            private String getFullVersion() {
                // Fallback returned when the package manager cannot find this app's own package;
                // on success pInfo.versionName may still be null.
                String version = "Android Mobil Client unknown version";
                try {
                    final PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException ignored) { }
                return version;
            }
        };
    }
}
