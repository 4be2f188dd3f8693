/*
 * Wraps one SharedPreferences file as typed getters and setters for app state: session and account
 * data, device flags, last network addresses, grid column choices, space-warning state and
 * developer overrides. Each getter supplies its own default for a missing key. Most setters write
 * with commit, so the value is on disk when the call returns; a few use apply and write in the
 * background. The same store also serves as the session storage for the SMSession interface and
 * holds the session as a JSON string. An instance holds nothing but the prefs reference, so get()
 * can safely build a fresh one on every call.
 */
package com.soldetra.syncapp.ui.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bluelinelabs.logansquare.LoganSquare;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.discovery.VolumeAddress;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.service.SpaceUsedStatus;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.Strings;
import com.branetra.smsdk.model.SMSession;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressLint("CommitPrefEdits")
public class Settings implements SMSession.SessionStorage {
   /**
    * Evaluated once when Settings is first loaded, so getModelInfo runs at that moment.
    */
   public static final String DEFAULT_DEVICE_NAME = SyncApplication.getModelInfo();
   private static final String PREF_HAS_BEEN_PROVISIONED = "has_been_provisioned";

   /**
    * The only instance state. Every accessor goes through it, and getSharedPreferences hands it
    * out for direct edits such as those in the developer screen.
    */
   private SharedPreferences prefs;

   @Override
   public void saveSMSession(SMSession.SMSessionModel sessionModel) throws IOException {
      // Serializes with LoganSquare. An IOException from serialization reaches the caller, and
      // nothing is stored.
      String asJson = LoganSquare.serialize(sessionModel);
      prefs.edit().putString("branetra_session_model", asJson).commit();
   }

   @Override
   @Nullable
   public SMSession.SMSessionModel getSMSessionModel() {
      String sessionJson = prefs.getString("branetra_session_model", null);
      SMSession.SMSessionModel sessionModel = null;
      // Missing or empty JSON yields null without attempting a parse.
      if (Strings.isNullOrEmpty(sessionJson)) {
         sessionModel = null;
      } else {
         try {
            sessionModel = LoganSquare.parse(sessionJson, SMSession.SMSessionModel.class);
         } catch (IOException e) {
            // A stored value that fails to parse is removed, so later calls return null at once
            // instead of failing again.
            prefs.edit().remove("branetra_session_model").commit();
            sessionModel = null;
         }
      }

      return sessionModel;
   }

   @Override
   public void clearAllData() {
      // Wipes every key in the file, not just the session entry, so all settings here fall back to
      // their defaults, exactly as clearAllSettings does.
      prefs.edit().clear().commit();
   }

   /**
    * With SOURCE retention the annotation is discarded by the compiler. It only marks the two
    * data-policy accessors and has no run-time effect.
    */
   @Retention(RetentionPolicy.SOURCE)
   public @interface UploadDataPolicy {
   }

   @NonNull
   public static Settings get() {
      // Builds a new wrapper from the application context on each call. All instances open the
      // same named file, so they share the same values.
      return new Settings(SyncApplication.getContext());
   }

   public Settings(@NonNull Context context) {
      // MODE_MULTI_PROCESS asks Android to reload the file on access, so values written by another
      // process of the app are seen here.
      this(context.getSharedPreferences(getDefaultSharedPreferencesName(context),
            Context.MODE_MULTI_PROCESS));
   }

   private static String getDefaultSharedPreferencesName(Context context) {
      // This is the file name PreferenceManager's default preferences use, so values written by
      // preference screens are read here; for package com.example.app it gives
      // com.example.app_preferences.
      return context.getPackageName() + "_preferences";
   }

   /**
    * Accepts any SharedPreferences, for example one prepared by a test, in place of the default
    * file.
    */
   public Settings(SharedPreferences prefs) {
      this.prefs = prefs;
   }

   public void setNotificationsEnabled(boolean value) {
      prefs.edit().putBoolean("useNotifications", value).commit();
   }

   public boolean isNotificationsEnabled() {
      // Notifications count as enabled until a value is stored.
      return prefs.getBoolean("useNotifications", true);
   }

   public boolean isDeviceConfigured() {
      return prefs.getBoolean("deviceConfigured", false);
   }

   public void setDeviceConfigured(boolean value) {
      prefs.edit().putBoolean("deviceConfigured", value).commit();
   }

   public boolean getHasOpenedBefore() {
      return prefs.getBoolean("openedBefore", false);
   }

   public void setHasOpenedBefore(boolean value) {
      prefs.edit().putBoolean("openedBefore", value).commit();
   }

   public boolean getFirstInodeReceived() {
      return prefs.getBoolean("inodeReceived", false);
   }

   public void setFirstInodeReceived(boolean value) {
      prefs.edit().putBoolean("inodeReceived", value).commit();
   }

   @Nullable
   public String getAndroidDeviceName() {
      // The device name lives under the key uploadPath, which both this getter and its setter use;
      // the result is null until a name is set.
      return prefs.getString("uploadPath", null);
   }

   public void setAndroidDeviceName(String value) {
      prefs.edit().putString("uploadPath", value).commit();
   }

   public boolean isAutoUploadEnabled() {
      return prefs.getBoolean("autoUpload", true);
   }

   public void setAutoUploadEnabled(boolean value) {
      prefs.edit().putBoolean("autoUpload", value).commit();
   }

   /**
    * Stored as the string "1" or "0" rather than a boolean; any other string, or no value, reads
    * as false.
    */
   @UploadDataPolicy
   public boolean isShouldUseData() {
      return "1".equals(prefs.getString("useData", "0"));
   }

   @UploadDataPolicy
   public void setShouldUseData(boolean shouldUse) {
      String setting = shouldUse ? "1" : "0";
      prefs.edit().putString("useData", setting).commit();
   }

   public boolean useNetworkReads() {
      return prefs.getBoolean("networkReads", false);
   }

   public boolean getRestrictUploads() {
      return prefs.getBoolean("restrictUploads", false);
   }

   public void setRestrictUploads(boolean value) {
      // apply updates this prefs object in memory at once but writes to disk later; the
      // cached-file list is cleared right after, without waiting for the disk write.
      prefs.edit().putBoolean("restrictUploads", value).apply();
      LocalFileInformation.LocalFileInformationFactory.get(SyncApplication.getContext())
                                                      .clearCachedFiles();
   }

   public void setUseNetworkReads(boolean value) {
      prefs.edit().putBoolean("networkReads", value).commit();
   }

   @Nullable
   public String getUploadCrashes() {
      // Returns "auto" when the key is absent. The developer screen stores "unset", which callers
      // receive as a separate value.
      return prefs.getString("uploadCrashes", "auto");
   }

   public int getLastAppScreenIndex() {
      return prefs.getInt("lastMainFragment", 0);
   }

   public void setLastScreenIndex(int position) {
      prefs.edit().putInt("lastMainFragment", position).apply();
   }

   public SharedPreferences getSharedPreferences() {
      return prefs;
   }

   @Nullable
   public String getUserDisplayName() {
      // Defaults to an empty string, not null, when no name was stored.
      return prefs.getString("userDisplayName", "");
   }

   public void setUserDisplayName(@NonNull String displayName) {
      prefs.edit().putString("userDisplayName", displayName).apply();
   }

   public void setLastKnownUsed(SpaceUsedStatus status) {
      prefs.edit().putString("spaceStatus", status.toString()).apply();
   }

   @NonNull
   public SpaceUsedStatus getLastKnownUsed() {
      // With nothing stored, null is passed to fromString, which must still produce a status to
      // honour the @NonNull contract.
      return SpaceUsedStatus.fromString(prefs.getString("spaceStatus", null));
   }

   public int getPreferredColumnCount() {
      // Maps the stored index into the column_counts resource array; for example, index 1 in an
      // array {2, 3, 4} gives 3. The setter clamps stored indexes to the array's range.
      int idx = getPreferredColumnCountIndex();

      TypedArray columnCounts = SyncApplication.getContext().getResources().obtainTypedArray(R
            .array.column_counts);
      return columnCounts.getInt(idx, 0);
   }

   public int getPreferredColumnCountIndex() {
      int defaultCount = SyncApplication.getContext().getResources().getInteger(R.integer
            .default_column_count_index);
      // When unset, the default index comes from the default_column_count_index integer resource,
      // not from the array itself.
      return prefs.getInt("uploadColCountIndex", defaultCount);
   }

   public void setPreferredColumnCountIndex(int pref) {
      // Clamps to 0..length-1 before saving; with a four-entry array, -2 becomes 0 and 9 becomes
      // 3.
      int maxIndex = SyncApplication.getContext().getResources().obtainTypedArray(R.array
            .column_counts).length() - 1;
      if (pref < 0) pref = 0;
      if (pref > maxIndex) pref = maxIndex;
      prefs.edit().putInt("uploadColCountIndex", pref).apply();
   }

   public int getPreferredDVRColumnCount() {
      // Same lookup as getPreferredColumnCount but with its own stored index, so the two grids
      // keep separate choices over the same column_counts array.
      int idx = getPreferredDVRColumnCountIndex();

      TypedArray columnCounts = SyncApplication.getContext().getResources().obtainTypedArray(R
            .array.column_counts);
      return columnCounts.getInt(idx, 0);
   }

   public int getPreferredDVRColumnCountIndex() {
      int defaultCount = SyncApplication.getContext().getResources().getInteger(R.integer
            .default_column_count_index);
      return prefs.getInt("dvrColCountIndex", defaultCount);
   }

   /**
    * Clamps exactly as setPreferredColumnCountIndex does, but writes the dvrColCountIndex key.
    */
   public void setPreferredDVRColumnCountIndex(int pref) {
      int maxIndex = SyncApplication.getContext().getResources().obtainTypedArray(R.array
            .column_counts).length() - 1;
      if (pref < 0) pref = 0;
      if (pref > maxIndex) pref = maxIndex;
      prefs.edit().putInt("dvrColCountIndex", pref).apply();
   }

   public void setHasBeenProvisioned(boolean value) {
      prefs.edit().putBoolean(PREF_HAS_BEEN_PROVISIONED, value).commit();
   }

   public boolean hasBeenProvisioned() {
      return prefs.getBoolean(PREF_HAS_BEEN_PROVISIONED, false);
   }

   public boolean getDevOfflineOverride() {
      return prefs.getBoolean("devOfflineOverride", false);
   }

   public boolean getDevOfflineNoAuto() {
      return prefs.getBoolean("devDisableAutoOffline",
            false);
   }

   @Nullable
   public String getAuthToken() {
      return prefs.getString("authToken", null);
   }

   public void setAuthToken(String token) {
      prefs.edit().putString("authToken", token).commit();
   }

   public void setShowUploadsLocalFileIndicator() {
      prefs.edit().putBoolean("localFileIndicator", true).commit();
   }

   public void setHideUploadsLocalFileIndicator() {
      prefs.edit().putBoolean("localFileIndicator", false).commit();
   }

   public boolean zipkinTracingEnabled() {
      return false;
   }

   public boolean shouldShowUploadsLocalFileIndicator() {
      // Defaults to false, so the indicator stays hidden until the developer switch turns it on.
      return prefs.getBoolean("localFileIndicator", false);
   }

   public boolean getDevDelayAllLoads() {
      //noinspection ConstantConditions
      return false;
   }

   @Nullable
   public VolumeAddress getLastUsedLocalAddressForVolumeId(String volumeId) {
      // Address and port are separate keys. An address is built only when the string is non-empty
      // and the port is not the -1 marker.
      String localAddress = prefs.getString("lastLocalAddress", null);
      int localPort = prefs.getInt("lastLocalPort", -1);
      VolumeAddress address = null;
      if (!Strings.isNullOrEmpty(localAddress) && localPort != -1) {
         // The protocol is fixed to TCP and volumeId comes from the caller rather than the store,
         // so the saved address is returned for whichever volume is requested.
         address = new VolumeAddress(localAddress, localPort, "TCP", volumeId);
         address.setLocal(true);
      }
      return address;
   }

   public void setLastUsedLocalAddressAndPort(@Nullable String localAddress, int port) {
      Log.d("Settings", "setting local address: " + localAddress + " port: " + port);
      prefs.edit().putString("lastLocalAddress", localAddress).commit();
      // An empty or null address stores port -1, which the getter treats as no saved address; for
      // example, (null, 8080) saves port -1.
      prefs.edit().putInt("lastLocalPort", Strings.isNullOrEmpty(localAddress) ? -1 : port).commit();
   }

   @Nullable
   public VolumeAddress getLastUsedPublicAddressForVolumeId(String volumeId) {
      String publicAddress = prefs.getString("lastUsedPublicAddress", null);
      int publicPort = prefs.getInt("lastPublicPort", -1);
      VolumeAddress address = null;
      if (!Strings.isNullOrEmpty(publicAddress) && publicPort != -1) {
         address = new VolumeAddress(publicAddress, publicPort, "TCP", volumeId);
         address.setLocal(false);
      }
      return address;
   }

   public void setLastUsedPublicAddress(@Nullable String publicAddress, int port) {
      // Both keys go through one editor and are written in a single commit.
      SharedPreferences.Editor edit = prefs.edit();
      edit.putString("lastUsedPublicAddress", publicAddress);
      edit.putInt("lastPublicPort", Strings.isNullOrEmpty(publicAddress) ? -1 : port);
      edit.commit();
   }

   @Nullable
   public String getLastVolumeId() {
      return prefs.getString("lastVolumeId", null);
   }

   public void setLastVolumeId(@NonNull String volumeid) {
      prefs.edit().putString("lastVolumeId", volumeid).commit();
   }

   @Nullable
   public String getUserEmail() {
      return prefs.getString("userEmail", null);
   }

   public void setUserEmail(String email) {
      prefs.edit().putString("userEmail", email).commit();
   }

   public boolean userHasDVR() {
      return prefs.getBoolean("dvr_enabled", false);
   }

   public void setHasDVR(boolean hasDVR) {
      prefs.edit().putBoolean("dvr_enabled", hasDVR).commit();
   }

   public void setLastShownSpaceWarningLevel(int level) {
      prefs.edit().putInt("lastSpaceWarningLevel", level).commit();
   }

   public int getLastShownSpaceWarningLevel() {
      return prefs.getInt("lastSpaceWarningLevel", 0);
   }

   public void setLastShownSpaceWarningTime(long time) {
      prefs.edit().putLong("lastSpaceWarningTime", time).commit();
   }

   public long getLastShownSpaceWarningTime() {
      return prefs.getLong("lastSpaceWarningTime", 0);
   }

   public void setDevSpaceOverrideTime() {
      // elapsedRealtime counts from boot, so this value is only comparable with other
      // elapsedRealtime readings taken before the next reboot.
      prefs.edit().putLong("devSpaceOverrideTime", SystemClock.elapsedRealtime()).commit();
   }

   public long getDevSpaceOverrideTime() {
      return prefs.getLong("devSpaceOverrideTime", 0);
   }

   public boolean isDevSpaceOverrideEnabled() {
      // Reads the key set by the developer switch, which onPreferenceChange in the developer
      // screen also commits before scheduling space checks.
      return prefs.getBoolean("devOverrideSpaceUsed", false);
   }

   public void clearAllSettings() {
      prefs.edit().clear().commit();
   }
}
