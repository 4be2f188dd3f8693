/*
 * Acts as the process-wide application object. On start it wires dependency injection, opens the
 * uploads database, builds the named caches, registers a Glide loader and a logging tree,
 * schedules a repeating space-check alarm, and seeds a space-used stream whose updates can raise a
 * notification. Other code reaches it through the static getContext and the static bus, and gets
 * shared services from synchronized lazy getters. Logout tears most of this state down in a fixed
 * order on an IO thread after a one-second delay. Static helpers build the support email, dial and
 * Wi-Fi settings intents.
 */
package com.soldetra.syncapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.cache.BaseCache;
import com.soldetra.syncapp.backend.cache.CameraResponseCache;
import com.soldetra.syncapp.backend.cache.ImageCache;
import com.soldetra.syncapp.backend.cache.InodeResponseCache;
import com.soldetra.syncapp.backend.connection.ConnectionStatus;
import com.soldetra.syncapp.backend.filemonitor.ObserverService;
import com.soldetra.syncapp.backend.filemonitor.OfflineManager;
import com.soldetra.syncapp.backend.receiver.AlarmReceiver;
import com.soldetra.syncapp.backend.restclient.ClientManager;
import com.soldetra.syncapp.backend.streamproxy.SMOKRequestExecutor;
import com.soldetra.syncapp.backend.streamproxy.StreamProxy;
import com.soldetra.syncapp.backend.upload.UploadService;
import com.soldetra.syncapp.backend.upload.UploadsDBAdapter;
import com.soldetra.syncapp.data.event.LogoutEvent;
import com.soldetra.syncapp.glide.SMGlideUrlLoader;
import com.soldetra.syncapp.injection.component.SoldeTraComponent;
import com.soldetra.syncapp.service.SpaceUsedStatus;
import com.soldetra.syncapp.service.UploadProgressObserver;
import com.soldetra.syncapp.ui.intro.IntroActivity;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.settings.SettingsActivity;
import com.soldetra.syncapp.ui.shared.adapter.SelectionManager;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.TimberSMTree;
import com.squareup.otto.Bus;
import com.branetra.smsdk.SoldeTraUserDataController;
import com.branetra.smsdk.service.DVR;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public class SyncApplication extends MultiDexApplication
{
    /**
     * Set once in onCreate, so getContext and the static helpers that use it see null before the
     * application has been created.
     */
    private static Context context = null;
    private static final String TAG = Log.getLogTag(SyncApplication.class);
    private SoldeTraComponent _component;

    /**
     * Otto bus that always delivers on the main thread, so subscribers can touch views whatever
     * thread posted the event.
     */
    private static class MainThreadBus extends Bus {
        private final Handler _handler = new Handler(Looper.getMainLooper());

        @Override
        public void post(@NonNull final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // Posts from other threads are queued to the main looper, so delivery happens
                // later and post returns before any subscriber runs.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }

    // for communication between arbitrary classes that need to know about events
    @NonNull
    public static Bus bus = new MainThreadBus();

    //injected
    SoldeTraUserDataController _smUserDataController;

    /**
     * Created lazily by getProxyRequestExecutor; logout checks the field directly, so it kills the
     * executor only if one was ever created.
     */
    private SMOKRequestExecutor _requestExecutor;
    private SMAccountManager _accountManager;
    @Nullable private Tracker analyticsTracker = null;

    private UploadsDBAdapter dbAdapter;
    private ConnectionStatus _connectionStatus;
    private OfflineManager _offlineManager;

    private UploadProgressObserver _uploadProgressObserver;

    public InodeResponseCache directoryResponseCache;
    public InodeResponseCache metadataCache;

    public ImageCache downscaleCache;
    public ImageCache thumbnailCache;
    public CameraResponseCache cameraResponseCache;

    /**
     * Seeded in onCreate, and as a BehaviorSubject it hands its latest status to each new
     * subscriber straight away.
     */
    public static BehaviorSubject<SpaceUsedStatus> spaceUsed;


    /**
     * Keyed by each cache's namespace, so a second cache with the same name replaces the first.
     */
    private HashMap<String, BaseCache> caches = new HashMap<>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        AndroidThreeTen.init(this);
        // Stored before the component is built, so the static getContext already works while
        // injection runs.
        context = getApplicationContext();

        _component = SoldeTraComponent.Initializer.init(this);
        // Fills the injected fields, _smUserDataController among them, through the generated
        // members injector.
        _component.inject(this);

        Log.i(TAG, "Starting " + getUserAgent());
        dbAdapter = new UploadsDBAdapter(getApplicationContext());
        try {
            // If opening fails, the error is only logged and dbAdapter stays set to the unopened
            // adapter.
            dbAdapter.open();
        } catch (SQLException e) {
            Log.e(TAG, "Couldn't open sqliteDb", e);
        }

        try {
            // Load AsyncTask on the main thread early
            @SuppressWarnings("unused")
            Class<?> clazz = Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            // ignore
        }

        _uploadProgressObserver = new UploadProgressObserver();

        // Must run before anything reads the public cache fields, which stay null until it has
        // run.
        setupCaches();

        // Thumbnail urls reach SMDataFetcher, which routes them by host.
        Glide.get(this).register(GlideUrl.class, InputStream.class, new SMGlideUrlLoader.Factory());

        Timber.plant(new TimberSMTree());

        // Runs before spaceUsed is created, which is harmless because the alarm fires later
        // through AlarmReceiver.
        scheduleSpaceChecking();

        spaceUsed = BehaviorSubject.create();
        spaceUsed.onNext(Settings.get().getLastKnownUsed());
        // Subscribing after the seed still delivers it, because the subject replays its latest
        // value, so onSpaceUsed runs at once with the stored status.
        spaceUsed.subscribe(this::onSpaceUsed);

        _offlineManager = new OfflineManager() {
            @Override
            protected void onOfflineModeKnown(boolean offline) {
                // noop, we don't care about this state *yet*
            }

            @Override
            protected void onOfflineModeChanged(boolean inOfflineMode) {
                // Only a switch back to online does anything: the upload service is sent the
                // RESTART_UPLOADS action and the file observer service is started again.
                if (!inOfflineMode) {
                    Log.i(TAG, "Resuming services");

                    //Start restarting the manager when we connect
                    Intent startIntent = new Intent("com.soldetra.syncapp.RESTART_UPLOADS", null, SyncApplication.this, UploadService.class);
                    SyncApplication.this.startService(startIntent);

                    //Start restarting the observer when we connect. Note that this may get coalesced with the above
                    //startService
                    Intent observerStart = new Intent(SyncApplication.this, ObserverService.class);
                    SyncApplication.this.startService(observerStart);

                }
            }
        };
    }

    /**
     * Also called by clearAllCaches, which replaces every public field and map entry with fresh
     * instances under the same names.
     */
    private void setupCaches() {
        // Set up caches
        cameraResponseCache = this.addCache(new CameraResponseCache("CameraResponseCache"));
        downscaleCache = this.addCache(new ImageCache("DownscaleCache"));
        thumbnailCache = this.addCache(new ImageCache("ThumbnailCache"));
        metadataCache = this.addCache(new InodeResponseCache("MetadataCache"));

        //This one has metadataCache to call in when we get an inode
        directoryResponseCache = this.addCache(new InodeResponseCache("DirectoryResponseCache", metadataCache));
    }

    public SoldeTraComponent getComponent() {
        return _component;
    }

    /**
     * The returned Observable emits true once, after the clearing finishes, but the LogoutEvent
     * goes out as soon as this method is called, even if nothing subscribes.
     */
    public synchronized Observable<Boolean> logout()
    {
        Log.i(TAG, "Clearing all storage on logout");

        SyncApplication.bus.post(new LogoutEvent());

       // The clearing runs only once subscribed, on an IO thread after one second, which gives
       // LogoutEvent subscribers time to react first.
       return Observable.timer(1, TimeUnit.SECONDS, Schedulers.io())
                .map(y -> {
                    // Killing the request executor first stops in-flight proxied requests before
                    // the settings and user data they may depend on are wiped.
                    if (_requestExecutor != null) _requestExecutor.kill();
                    Settings.get().clearAllSettings();
                    Log.d(TAG, "Settings cleared");
                    _smUserDataController.clearAllData();
                    Log.d(TAG, "dvr cleared");
                    clearAllCaches();
                    Log.d(TAG, "caches cleared");
                    ClientManager.clearClientInfo();
                    Log.d(TAG, "client info cleared");
                    SelectionManager.getInstance().endAllSelections();
                    Log.d(TAG, "selections cleared - done clearing storage.");
                    // The adapter is closed before the database is deleted and a new one is
                    // opened, so getDbAdapter afterwards hands back an adapter on an empty
                    // database.
                    dbAdapter.close();
                    dbAdapter = null;
                    context.deleteDatabase("uploads");
                    dbAdapter = new UploadsDBAdapter(this);
                    try {
                        dbAdapter.open();
                    } catch (SQLException e) {
                        Log.e(TAG, "Couldn't open sqliteDb", e);
                    }
                    Log.d(TAG, "DB erased");
                    return true;
                });
    }

    /**
     * Returns its argument typed as T, so setupCaches can register a cache and assign it to a
     * typed field in one expression.
     */
    private <T extends BaseCache> T addCache(T baseCache) {
        this.caches.put(baseCache.getNamespace(), baseCache);
        return baseCache;
    }

    public BaseCache getCacheByName(String namespace) {
        return this.caches.get(namespace);
    }


    /**
     * Casts the stored application context, which holds the SyncApplication instance, so the cast
     * works once onCreate has run.
     */
    public static SyncApplication getContext()
    {
        return (SyncApplication) context;
    }

    public UploadsDBAdapter getDbAdapter()
    {
        return dbAdapter;
    }

    public String getUserAgent()
    {
        // Produces a string of the form SyncApp/<versionName> (Android; <manufacturer>; <model>;
        // <release>), which is logged at start.
        return String.format("SyncApp/%s (Android; %s; %s; %s)",
                getFullVersion(),
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE
                );
    }

    public String getFullVersion()
    {
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.wtf(TAG, e);
            // Returns a marker string so callers such as getUserAgent still get text when package
            // info cannot be found.
            return "[! unknown due to error !]";
        }
    }

    /**
     * Gets the secure ANDROID_ID of the device, or "unknown" if it is not available.
     * @return the ANDROID_ID secure setting for this device.
     */
    public String getDeviceID()
    {
        String androidID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if(androidID == null)
            androidID = "unknown";
        return androidID;
    }

    public static void relaunchApp(Activity context) {
        Intent relaunchIntent = new Intent(context, IntroActivity.class);
        relaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(relaunchIntent);
    }

    /**
     * @return the model of the device as a string
     */
    @NonNull
    public static String getModelInfo() {
        // String.valueOf turns a null brand into the text "null"; underscores in the model become
        // spaces, so brand "acme" with model "X_200" yields "acme X 200".
        String info = String.valueOf(Build.BRAND);

        if (Build.MODEL != null) {
            info += " " + Build.MODEL.replace("_", " ");
        }

        return info;
    }

    public UploadProgressObserver getUploadProgressObserver() {
        return _uploadProgressObserver;
    }

    public static void reportProblem(@NonNull final Activity context)
    {
        // Sends no action and an empty body, so the subject has no action part.
        reportProblem(context, null, "");
    }

    public static void reportProblem(@NonNull final Activity ctx, @Nullable final String action, String bodyText)
    {
        // Asks whether to attach logs; both buttons end in sendSupportEmail, with the exported log
        // file or with null.
        new AlertDialog.Builder(ctx)
                .setTitle(ctx.getString(R.string.get_help_attach_logs_decision_title))
                .setMessage(ctx.getString(R.string.get_help_attach_logs_decision_message))
                .setPositiveButton(ctx.getString(R.string.get_help_attach_logs_decision_affirmative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The export runs on an IO thread and its result comes back on the main
                        // thread, since the toast and startActivity need the UI thread.
                        Log.exportLogs(ctx)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<File>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Log.e(TAG, "error getting logs: " + e.getMessage());
                                        // Even when the export fails, the user can still send the
                                        // mail, just without logs.
                                        Toast.makeText(context, "error retrieving logs", Toast.LENGTH_LONG).show();
                                        sendSupportEmail(ctx, null, action, bodyText);
                                    }

                                    @Override
                                    public void onNext(File logs) {
                                        sendSupportEmail(ctx, logs, action, bodyText);
                                    }
                                });
                    }
                }).setNegativeButton(ctx.getString(R.string.get_help_attach_logs_decision_decline), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendSupportEmail(ctx, null, action, bodyText);
            }
        }).create().show();

    }

    /**
     * Builds a plain-text send intent with a fixed recipient, a subject naming the action and
     * versionCode, the caller's body text, and the log file if there is one.
     */
    private static void sendSupportEmail(Activity ctx, @Nullable File logs, String action, String bodyText) {
        PackageInfo pInfo;
        try {
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // this should not be possible
            Log.wtf(TAG, e);
            // No mail is offered at all when the package info lookup fails.
            return;
        }
        String actionString = "";
        if (action != null) {
            // For action "Upload" the subject begins "Problem with Upload on "; with a null action
            // the text after "Problem with " starts straight at the product name.
            actionString = action + " on ";
        }
        final Intent sendMailIntent = new Intent(Intent.ACTION_SEND);
        sendMailIntent.setType("text/plain");
        sendMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"} );
        sendMailIntent.putExtra(Intent.EXTRA_SUBJECT, "Problem with " + actionString + "Smart Drive for Android " + pInfo.versionCode);
        sendMailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

        if (logs != null) {
            // The file is shared through the app's FileProvider authority, and the read-permission
            // flag lets the chosen mail app open the resulting content URI.
            Uri path = FileProvider.getUriForFile(ctx, "com.soldetra.syncapp.fileprovider", logs);
            sendMailIntent.putExtra(Intent.EXTRA_STREAM, path);
            sendMailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try
        {
            // The chooser lets the user pick a mail app; if no app can handle the intent, the
            // catch shows a toast.
            ctx.startActivity(Intent.createChooser(sendMailIntent, "Send mail..."));
            Log.wtf(TAG, "User reporting error: " + action);
        }
        catch (ActivityNotFoundException ex)
        {
            Log.wtf(TAG, "Support button: No email clients " + action);
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }

    }

    public static void callSupport(@NonNull final Context context)
    {
        Log.wtf(TAG, "User calling support");
        // ACTION_DIAL only fills in the number in the dialer, so no call permission is needed and
        // the user still has to place the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:555-010-0199"));
        context.startActivity(callIntent);
    }

    public static void showWifiSettings(@NonNull final Context context)
    {
        Intent wifiSettingsIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        context.startActivity(wifiSettingsIntent);
    }

    /**
     * The synchronized lazy getters each create one shared instance on first use, even when
     * several threads call them at once.
     */
    public synchronized ConnectionStatus getConnectionStatus(){
        if (_connectionStatus == null) _connectionStatus = new ConnectionStatus();
        return _connectionStatus;
    }

    public synchronized StreamProxy.ActualRequestExecutor getProxyRequestExecutor() {
        if (_requestExecutor == null) _requestExecutor = new SMOKRequestExecutor();
        return _requestExecutor;
    }

    public synchronized SMAccountManager getAccountManager(){
        if (_accountManager == null) _accountManager = new SMAccountManager(this);
        return _accountManager;
    }


    @NonNull
    public synchronized Tracker getTracker() {
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Dry run off means the tracker really sends its hits.
            analytics.setDryRun(false);
            analyticsTracker = analytics.newTracker(R.xml.analytics_tracker);
        }
        return analyticsTracker;
    }

    /**
     * Each old cache is killed before setupCaches builds replacements; code holding an old cache
     * reference keeps the killed instance, so it must read the fields again.
     */
    public void clearAllCaches() {
        directoryResponseCache.kill();
        cameraResponseCache.kill();
        thumbnailCache.kill();
        downscaleCache.kill();
        metadataCache.kill();
        setupCaches();
    }

    public void scheduleSpaceChecking() {
        // Construct an intent that will execute the AlarmReceiver
        Intent intent = new Intent(context, AlarmReceiver.class);

        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Setup periodic alarm every 12 hours
        long firstMillis = 12L * 60L * 60L * 1000L; // 12 hours after boot
        // With the dev space override on, both values drop to 15 seconds.
        long intervalMillis = 12L * 60L * 60L * 1000L; // 12 hours

        if (Settings.get().isDevSpaceOverrideEnabled())
        {
            firstMillis = 15000L; //first run after 15s
            intervalMillis = 15000L; // every 15 seconds
        }

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot, so if the device has been up past firstMillis the
        // first alarm fires soon after scheduling. Reusing the same PendingIntent replaces any
        // earlier alarm, so calling this again reschedules rather than duplicates.
        alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstMillis,
                intervalMillis, pIntent);
    }

    // Fake space-used fraction for demos: ramps from 0.4 to 1.0 over ten minutes once the dev override is enabled.
    public static final Func0<Double> getOverrideSpaceUsed = new Func0<Double>() {
        @Nullable
        @Override
        public Double call() {
            if (Settings.get().isDevSpaceOverrideEnabled()) {
                long period = 1000 * 60 * 10;
                long now = SystemClock.elapsedRealtime();
                long start = Settings.get().getDevSpaceOverrideTime();
                double percent = (now - start) / (double)period;
                // Interpolates linearly and caps at 1; five minutes after the override time,
                // percent is 0.5 and the result is 0.4 × 0.5 + 0.5 = 0.7.
                return Math.min(0.4 * (1 - percent) + 1 * percent, 1);
            } else {
                return null;
            }
        }
    };

    static {
        // Runs once when the class loads, handing the SDK this hook; it yields null whenever the
        // override is off.
        DVR.getFakeSpaceUsed = getOverrideSpaceUsed;
    }

    /**
     * Saves the status, then chooses one message and a severity by checks that run in order, so a
     * later match overrides an earlier one.
     */
    public void onSpaceUsed(SpaceUsedStatus status) {
        Settings.get().setLastKnownUsed(status);
        Log.i(TAG, "space used: " + status.getUsed());
        Log.i(TAG, "dvr available: " + status.getDvrDaysAvailable());

        String message = null;
        int severity = 0;
        // Over 99% used gives the low-space message at severity 1.
        if (status.getUsed() != null && status.getUsed() > 0.99) {
            message = getString(R.string.low_on_space);
            severity = 1;
        }

        if (status.getDvrDaysAvailable() != null && status.getDvrDaysAvailable() < 30) {
            message = getResources().getQuantityString(R.plurals.dvr_days, (int)status.getDvrDaysAvailable().doubleValue(), (int)status.getDvrDaysAvailable().doubleValue());
            // Fewer recording days means higher severity: 10 days gives 40 − 10 = 30, and 29 days
            // gives 11, both above the low-space level of 1.
            severity = (int) (40 - status.getDvrDaysAvailable());
        }

        // Over 99.9% used overrides everything before it with severity 100.
        if (status.getUsed() != null && status.getUsed() > 0.999) {
            message = getString(R.string.out_of_space);
            severity = 100;
        }
        // The notification is shown only if the severity is higher than the last one shown or a
        // week has passed since then, so a repeated level stays quiet for a week.
        long time = System.currentTimeMillis();
        //check for last severity and last ago time
        if (message != null && (severity > Settings.get().getLastShownSpaceWarningLevel() ||
                time > Settings.get().getLastShownSpaceWarningTime() + DateUtils.WEEK_IN_MILLIS)) {

            // Recording the level and time here is what holds back repeats through the check
            // above.
            Settings.get().setLastShownSpaceWarningLevel(severity);
            Settings.get().setLastShownSpaceWarningTime(time);

            Intent notificationIntent = new Intent(this, SettingsActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The fixed request code and notification id mean each new warning replaces the
            // previous one instead of stacking.
            PendingIntent intent = PendingIntent.getActivity(this, 185, notificationIntent, 0);

            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.notification_title))
                    .setAutoCancel(true)
                    .setContentText(message)
                    .setContentIntent(intent)
                    .setStyle(new Notification.BigTextStyle().bigText(message)) //wraps text into long clamped description without sacrificing small preview.
                    .setSmallIcon(R.drawable.ic_smart_drive_notification);

            // Category and color exist only from API 21, so older versions build the notification
            // without them.
            if (Build.VERSION.SDK_INT >= 21) {
                builder
                        .setCategory(Notification.CATEGORY_ERROR)
                        .setColor(0xFF8300);
            }

            Notification notification = builder.build();

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(10685, notification);
        }
    }
}
