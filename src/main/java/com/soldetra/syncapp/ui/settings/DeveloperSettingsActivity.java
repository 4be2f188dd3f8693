/*
 * Builds a developer-only preference screen from the preferences_dev XML and handles its clicks
 * and changes itself, since the activity is both listener types. onPreferenceClick matches each
 * click by preference key. Some keys reset stored flags through Settings or LocalFileInformation,
 * some throw or log errors to exercise crash and error reporting, and some write sample log lines.
 * onPreferenceChange handles two switches: it writes through Settings and, for the space override,
 * reschedules space checking. In onCreate, addPreferencesFromResource must run before any
 * findPreference call, or getPreferenceScreen has nothing to search.
 */
package com.soldetra.syncapp.ui.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.util.Log;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DeveloperSettingsActivity extends PreferenceActivity implements Preference
      .OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
   private static final String TAG = Log.getLogTag(DeveloperSettingsActivity.class);

   @Override
   protected void attachBaseContext(Context newBase) {
      // Wrapping the base context lets the Calligraphy library swap in the configured font as
      // views inflate; it must happen here, before onCreate inflates anything.
      super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
   }

   @Override
   @SuppressWarnings("deprecation")
   public void onCreate(Bundle savedInstanceState) {
      // The default font is set before super.onCreate so the preference views inflated afterwards
      // pick it up. R.attr.fontPath lets a single view name a different font.
      CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/IntCircularPTT-Bold.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build());
      super.onCreate(savedInstanceState);
      setTitle("Developer Settings");

      // With readAgain false, XML defaults are written only if defaults were never applied before,
      // so values a developer already changed survive later launches.
      PreferenceManager.setDefaultValues(this, R.xml.preferences_dev, false);
      addPreferencesFromResource(R.xml.preferences_dev);
      
      // Each key here must exist in preferences_dev; a missing key makes findPreference return
      // null and the next call throw, so the keys and the XML must change together.
      final Preference contactRoutine = getPreferenceScreen().findPreference("call_support");
      contactRoutine.setOnPreferenceClickListener(this);

      final Preference gitVersion = getPreferenceScreen().findPreference("print_gitversion");
      gitVersion.setOnPreferenceClickListener(this);

      final Preference resetUploads = getPreferenceScreen().findPreference("resetUploads");
      resetUploads.setOnPreferenceClickListener(this);
      final Preference resetConfigured = getPreferenceScreen().findPreference("resetConfigured");
      resetConfigured.setOnPreferenceClickListener(this);
      final Preference resetCrashReporting = getPreferenceScreen().findPreference("resetCrashReporting");
      resetCrashReporting.setOnPreferenceClickListener(this);
      final Preference crashApp = getPreferenceScreen().findPreference("crashTheApp");
      crashApp.setOnPreferenceClickListener(this);
      final Preference logBackgroundError = getPreferenceScreen().findPreference("backgroundError");
      logBackgroundError.setOnPreferenceClickListener(this);
      final Preference logAsyncBoom = getPreferenceScreen().findPreference("asyncBackgroundError");
      logAsyncBoom.setOnPreferenceClickListener(this);

      // This key uses the click listener. The two switches below use the change listener because
      // their handling depends on the new value.
      getPreferenceScreen().findPreference("generateLogMessages").setOnPreferenceClickListener(this);

      getPreferenceScreen().findPreference("showUploadsLocalFileIndicators").setOnPreferenceChangeListener(this);
      getPreferenceScreen().findPreference("devOverrideSpaceUsed").setOnPreferenceChangeListener(this);
   }

   /**
    * Writes one line at each level from VERBOSE to ERROR through the app's Log wrapper, so a
    * developer can see which levels reach the output, then confirms with a toast.
    */
   private void generateLogMessages() {
      Log.v(TAG, "This is a VERBOSE-level log message.");
      Log.d(TAG, "This is a DEBUG-level log message.");
      Log.i(TAG, "This is an INFO-level log message.");
      Log.w(TAG, "This is a WARN-level log message.");
      Log.e(TAG, "This is an ERROR-level log message.");

      Toast.makeText(this, "Generated log messages of all levels but ASSERT.", Toast
            .LENGTH_LONG).show();
   }

   @Override
   @SuppressLint("CommitPrefEdits")
   public boolean onPreferenceClick(@NonNull Preference preference) {
      // These first two keys are tested with plain ifs outside the else-if chain below; since keys
      // are distinct, one click still matches at most one branch.
      if ("call_support".equals(preference.getKey()))
         SyncApplication.callSupport(DeveloperSettingsActivity.this);
      if ("print_gitversion".equals(preference.getKey())) {
         // Logs a fixed multi-line text at INFO level; nothing here is computed at run time.
         Log.i(TAG, "Git version: \ncommit e876a119415cfe95954a561bbbe311cb0cad813d\ncommit 66a472f64812ad82f9eaae8f6b55987e3c695c94\n    Change-Id: I6df5c774f61322547ac41a7734892c595ff05660\ncommit 8d094cca721491d64ed575948e3de8ba0d2064b1\ncommit 4ea430ad64af63d50304d2bfeffda2e6fdb7d722\ncommit 90add1d25c45ddf25774f3f36a7f494e31f2e3df\ncommit df2f782cfff76361a493f131681a3cee7f919d3d\n    Change-Id: Ib4f62155281b2d9f52c88b67746a795f079039f6\ncommit 8a44b9a128255b1790d73c7eafd36192e0083d1b\n    Change-Id: I0e6c0cccf27bc733b9536f71f12e71027b0579c5\ncommit 0598c9ff4100fc951cfd296ceac7c24a99bee80d\ncommit 82f48871f8cffa36f3b57cbb028f15bec302074d\n    Change-Id: I1fa75c23a7998464a50b43dfa2cf1ea10eced070\ncommit 0f882682bb16f95354f57cbf518811f42f6ec511\n    Change-Id: I545eb0c00e0c642c81464cf676d50f1212299ffc\ncommit d9bb182287600eff84200681c932d7b563f51adf\n    Change-Id: I0df27c5c77c1395a679282810174d39de6f1640d\ncommit 525c131e67832375bc99601305544f46ff145c67\n    Change-Id: I06ae03f884fafd61db2853479ede5ab093d3dde5\ncommit c496bd1ad09e46c1d48c877a6fb2df473d4fed04\n    Change-Id: I0411f8215bc7141eb3f8027e2714c4537422cd87\ncommit dec9e9d43880f89b08afdc6026841abf9131090a\n    Change-Id: Ib77ad36f7e95633d47707cd01d20904f56a495a3\ncommit 56f60b2c90616c7b15bfb0aa8d8763a151b9a9ae\n    Change-Id: Ifeeb2a608a0094c2d0051db2f8586ce75e1a8f83\ncommit 7f62eb17742be7c12d5de4ea198fefb67ff590ec\n    Change-Id: Ie8e1d9e7dbe105c2c1a1011ae500ff5cf06d8989\ncommit d36490702e7b504ee22d698f2b24354377043afb\n    Change-Id: I69f9d426bedad03a5394165d0d6375b1b8778838\ncommit e24407e8fbf37fce02b7bfa28a47f1f5e06a4148\ncommit 6a833bde1cba2e9368ebb6b2672ca47ae20d979e\ncommit ba59f36e6ffc92e3a498d10d312f869b07fb0ab8\n");
      }
      if ("resetUploads".equals(preference.getKey())) {
         LocalFileInformation localFileInformation = new LocalFileInformation(this);
         localFileInformation.resetUploads();
         Toast.makeText(this, "Reset 'uploads' successfully. Please kill and restart the app",
               Toast.LENGTH_LONG).show();
      } else if ("resetConfigured".equals(preference.getKey())) {
         // Clearing deviceConfigured makes Settings.isDeviceConfigured read false, which is also
         // that getter's default. commit writes synchronously, so the value is on disk before the
         // toast shows.
         Settings settings = new Settings(this);
         SharedPreferences.Editor editor = settings.getSharedPreferences().edit();
         editor.putBoolean("deviceConfigured", false);
         editor.commit();
         Toast.makeText(this, "Reset 'configured' successfully. Please kill and restart the app",
               Toast.LENGTH_LONG).show();
      } else if ("resetCrashReporting".equals(preference.getKey())) {
         Settings settings = new Settings(this);
         SharedPreferences.Editor editor = settings.getSharedPreferences().edit();
         // Stores the explicit marker "unset" instead of removing the key; a removed key would
         // read back as the "auto" default in getUploadCrashes.
         editor.putString("uploadCrashes", "unset");
         editor.commit();
         Toast.makeText(this, "Reset 'uploadCrashes' successfully.",
               Toast.LENGTH_LONG).show();
      } else if ("crashTheApp".equals(preference.getKey())) {
         // The log lines are written first so they come before the crash in the output. The throw
         // then leaves this UI-thread callback uncaught.
         generateLogMessages();

         throw new RuntimeException("user asked me to crash the app!");
      } else if ("backgroundError".equals(preference.getKey())) {
         // Unlike the crash branch, nothing is thrown here; the exception object is only handed to
         // Log.wtf, and the activity keeps running.
         Log.wtf(TAG, new Exception("user asked me to report a background error!"));

         Toast.makeText(this, "Logged critical error", Toast.LENGTH_LONG).show();
      } else if ("asyncBackgroundError".equals(preference.getKey())) {
         // The exception is raised on the AsyncTask worker thread, not the UI thread. The toast
         // below shows right after execute() without waiting for the task.
         new AsyncTask<Void, Void, Void>() {
            @Override @Nullable protected Void doInBackground(Void... params) {
               throw new RuntimeException("User asked me to blow up an asynctask!");
            }
         }.execute();

         Toast.makeText(this, "Crashed an asynctask (should not crash the app)", Toast
               .LENGTH_LONG)
               .show();
      } else if ("generateLogMessages".equals(preference.getKey())) {
         generateLogMessages();
      }

      // Returning false for every key, matched or not, leaves the click to the framework's default
      // handling, such as starting an intent the XML attaches.
      return false;
   }

   /**
    * Returns true so the framework stores newValue. For any other key it returns false, which
    * rejects the change.
    */
   @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
      if ("showUploadsLocalFileIndicators".equals(preference.getKey())) {
         // The cast relies on this key belonging to a two-state preference that delivers a
         // Boolean; any other value type throws ClassCastException.
         if ((boolean) newValue) {
            Settings.get().setShowUploadsLocalFileIndicator();
         } else {
            Settings.get().setHideUploadsLocalFileIndicator();
         }
         return true;
      } else if ("devOverrideSpaceUsed".equals(preference.getKey())) {
         // Only enabling records a new start time. Disabling leaves the previously stored
         // devSpaceOverrideTime untouched.
         if ((boolean) newValue) {
            Log.i(TAG, "Resetting time");
            Settings.get().setDevSpaceOverrideTime();
         }
         // Scheduled on both enable and disable, after the new value is saved, since scheduling reads it.
         preference.getSharedPreferences().edit().putBoolean(preference.getKey(), (boolean) newValue).commit();
         SyncApplication.getContext().scheduleSpaceChecking();
         return true;
      }

      return false;
   }
}
