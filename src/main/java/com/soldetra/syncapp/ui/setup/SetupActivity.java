/*
 * Runs setup as a single activity. It verifies the account, then, for users without a provisioned
 * volume, shows a pre-launch plugin step and device provisioning, and finishes with RESULT_OK when
 * all steps are done. Step fragments post Setup events on the application bus, which this activity
 * receives only while resumed. Each handler stores the outcome in a field and calls onNext, which
 * picks the next fragment from those fields. A failure builds a HelpInfo and shows an error
 * fragment in its own container over the content; from then on onNext does nothing, and the user
 * can retry, email or call for help.
 */
package com.soldetra.syncapp.ui.setup;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.discovery.LocalNodeResponse;
import com.soldetra.syncapp.data.model.UserSelf;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.setup.fragment.SetupAccountVerificationFragment;
import com.soldetra.syncapp.ui.setup.fragment.SetupErrorFragment;
import com.soldetra.syncapp.ui.setup.fragment.SetupProvisionDeviceFragment;
import com.soldetra.syncapp.ui.setup.fragment.SetupProvisionDevicePreLaunchPluginFragment;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.SMCrashReporter;
import com.squareup.otto.Subscribe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;

import rx.subjects.BehaviorSubject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SetupActivity extends FragmentActivity
{
  private static final String TAG = Log.getLogTag(SetupActivity.class);
  /**
   * Null until account verification reports, so the first verification fragment is created with
   * null.
   */
  private UserSelf _userSelf;
  /**
   * Kept from the shown error so that a later email help request can include its details.
   */
  private HelpInfo _helpInfo;

  /**
   * Three states drive onNext: null shows account verification, false runs the provisioning steps,
   * true finishes setup. It is set from UserSelf.isProvisioned(), becomes true after successful
   * provisioning and goes back to null when pre-launch is aborted.
   */
  @Nullable
  private Boolean _hasProvisionedVolume;

  /**
   * Device and error details for the error screen and the help email. It is Parcelable so it can
   * be passed in a Bundle.
   */
  public static class HelpInfo  implements Parcelable
  {
    private String errorCause;

    public String getErrorCause()
    {
      return errorCause;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      // The field order here must match the Parcel constructor exactly, since a Parcel is read
      // back in the order it was written.
      dest.writeString(hardwareId);
      dest.writeInt(versionNumber);
      dest.writeString(hardwareStatus);
      dest.writeString(errorCause);
      dest.writeString(_extraErrorInfo);
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    public static final Parcelable.Creator<HelpInfo> CREATOR = new Parcelable.Creator<HelpInfo>()
    {
      @Override
      public HelpInfo createFromParcel(Parcel source)
      {
        return new HelpInfo(source);
      }

      @Override
      public HelpInfo[] newArray(int size)
      {
        return new HelpInfo[size];
      }
    };

    protected HelpInfo(Parcel in)
    {
      hardwareId = in.readString();
      versionNumber = in.readInt();
      hardwareStatus = in.readString();
      errorCause = in.readString();
      _extraErrorInfo = in.readString();
    }

    public String hardwareId;
    public int versionNumber;
    public String hardwareStatus;
    @Nullable
    private String _extraErrorInfo;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCause {}

    /**
     * Maps errorCause keys to short-description string resources. Any cause not in the map,
     * including "" or null, falls back to setup_error_unknown in getShortDescription.
     */
    private static final Map<String, Integer> _shortDescriptionMap = new HashMap<>();

    static {
      _shortDescriptionMap.put("WIFI_OFF", R.string.setup_error_wifi_off);
      _shortDescriptionMap.put("DISCOVERY_ERROR", R.string.setup_error_discovery);
      _shortDescriptionMap.put("ACCOUNT_VERIFICATION_OTHER", R.string.setup_error_account_verification);
      _shortDescriptionMap.put("WAITING_ON_FILESYSTEM", R.string.setup_error_waiting_for_filesystem);
      _shortDescriptionMap.put("UPDATE_TAKING_TOO_LONG", R.string.setup_error_user_initiatied_updating);
      _shortDescriptionMap.put("APP_OUT_OF_DATE", R.string.setup_error_software_out_of_date);
      _shortDescriptionMap.put("PROVISIONING_ACCOUNTS_ERROR", R.string.setup_error_provisioning_token_error);
      _shortDescriptionMap.put("PROVISIONING_CLIENT_ERROR", R.string.setup_error_client_accounts_error);
      _shortDescriptionMap.put("UNKNOWN_PROVISIONING_ERROR", R.string.setup_error_unknown);
      _shortDescriptionMap.put("DISCOVERY_TAKING_TOO_LONG", R.string.setup_error_discovery_taking_too_long);
    }

    public String getGeneralErrorString(Resources resources)
    {
      return resources.getString(R.string.setup_standard_error_string);
    }

    /**
     * Builds the multi-line diagnostic text for the help email. It reads live state when called
     * (local addresses, Wi-Fi connection status and the current SSID) rather than values stored at
     * failure time. The provisioning stage slot is always filled with an empty string, and a null
     * extra info prints "none".
     */
    public String getFullInfo(Context context)
    {
      String ipv4 = getIPAddress(true);
      String ipv6 = getIPAddress(false);

      boolean wifiConnected = SyncApplication.getContext().getConnectionStatus().isWifiConnected();
      WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
      String name = wifiInfo.getSSID();
      // A versionNumber of 0 prints "?". The -1 that onProvisioningFailed uses when there is no
      // node prints as "-1".
      String version = versionNumber == 0 ? "?" : String.valueOf(versionNumber);

      SyncApplication application = SyncApplication.getContext();
      String modelInfo = SyncApplication.getModelInfo();
      String hwVersion = application.getFullVersion();

      return String.format(
        "Reason: %s, \n"
        + "provisioning stage: %s, \n"
        + "Hardware Id: %s, \n"
        + "Provisioning client version: %s, \n"
        + "node provisioning client status: %s\n"
        + "wifi network name: %s \n"
        + "local IPv4: %s, \n"
        + "local IPv6: %s \n"
        + "App Version: %s, \n"
        + "Model Info: %s\n"
        + "Wifi connected: %b\n"
        + "\n"
        + "Additional Info: %s",

        getShortDescription(context.getResources()),
        "",
        hardwareId,
        version,
        hardwareStatus,
        name,
        ipv4,
        ipv6,
        hwVersion,
        modelInfo,
        wifiConnected,
        _extraErrorInfo == null ? "none" : _extraErrorInfo);
    }

    /**
     * Leaves all fields null or 0.
     */
    public HelpInfo()
    {
    }

    public HelpInfo(String hardwareId, int versionNumber, String hardwareStatus, String errorCause, @Nullable String extraErrorInfo)
    {
      this.hardwareId = hardwareId;
      this.versionNumber = versionNumber;
      this.hardwareStatus = hardwareStatus;
      this.errorCause = errorCause;
      _extraErrorInfo = extraErrorInfo;
    }

    public HelpInfo(@NonNull LocalNodeResponse nodeResponse, String errorCause, @Nullable String extraErrorInfo)
    {
      this(nodeResponse.hwId, nodeResponse.version, nodeResponse.status, errorCause, extraErrorInfo);
    }

    /**
     * Example: an errorCause of "WIFI_OFF" yields setup_error_wifi_off, while "" or an unmapped
     * key yields setup_error_unknown.
     */
    public String getShortDescription(Resources resources)
    {
      Integer res = _shortDescriptionMap.get(errorCause);
      if(res == null)
      {
        res = R.string.setup_error_unknown;
      }
      return resources.getString(res);
    }
  }

  @InjectView(R.id.setup_container)
  FrameLayout _contentContainer;
  @InjectView(R.id.setup_error_fragment_container)
  FrameLayout _errorContainer;
  @Nullable
  private LocalNodeResponse _node;
  /**
   * Null until a provisioning result arrives. Once it is set, Back no longer pops the stack and
   * instead finishes with RESULT_CANCELED (unless an error is showing).
   */
  private Boolean _provisioningResult;
  /**
   * Set by the pre-launch finished event and cleared on abort. In onNext it decides between the
   * plugin step and device provisioning.
   */
  private boolean _provisioningPreLaunchPluginFinished;
  /**
   * Set only in showError and never cleared here. It stops onNext and makes Back finish with
   * RESULT_OK.
   */
  private boolean _showingError = false;
  /**
   * Comes from UserSelf. It is passed to the pre-launch fragment and also decides whether that
   * step goes on the back stack.
   */
  private boolean _requiresInstaller;
  @NonNull
  private BehaviorSubject<String> _provisioningStatusUpdateSubject = BehaviorSubject.create("Initializing");

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    Log.d(TAG, "Provision view got opened");

    super.onCreate(savedInstanceState);
    // The default font is configured before setContentView so the layout inflated through the
    // Calligraphy-wrapped context from attachBaseContext uses it.
    CalligraphyConfig.initDefault(
      new CalligraphyConfig.Builder()
        .setDefaultFontPath("fonts/IntCircularPTT-Bold.ttf")
        .setFontAttrId(R.attr.fontPath)
        .build()
    );
    setContentView(R.layout.activity_setup);
    // This must follow setContentView, because the container views are looked up in the inflated
    // layout.
    ButterKnife.inject(this);
    SMCrashReporter.activateAndDisplay(this);

    // With every state field still unset, this first call shows account verification.
    onNext();
  }

  @Override
  public void onBackPressed()
  {
    // The last entry is the top. Its fragment is found by the entry name, which
    // showFragment sets to the tag.
    FragmentManager.BackStackEntry topEntry = getSupportFragmentManager().getBackStackEntryCount() == 0 ? null : getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
    Fragment topFragment = topEntry == null ? null : getSupportFragmentManager().findFragmentByTag(topEntry.getName());

    // Only the provisioning fragment can veto Back, and it does so once its provisioning has
    // finished.
    boolean topFragmentAllowsBack = true;
    if(topFragment != null && topFragment instanceof SetupProvisionDeviceFragment) // it'll be best to move this logic to onBackPressed to the relevant fragment.
    {
      boolean finishedProvisioning = ((SetupProvisionDeviceFragment) topFragment).isFinishedProvisioning();
      topFragmentAllowsBack = !finishedProvisioning;
    }

    // Once an error is showing and at least one step is on the back stack, Back ends setup with
    // RESULT_OK instead of returning to a step.
    if(_showingError && getSupportFragmentManager().getBackStackEntryCount() > 0)
    {
      setResult(Activity.RESULT_OK);
      finish();
    }
    else if(getSupportFragmentManager().getBackStackEntryCount() != 0 && _provisioningResult == null && topFragmentAllowsBack)
    {
      // A normal pop to the previous step, allowed only before any provisioning result is in.
      super.onBackPressed();
    }
    else
    {
      // Reached with an empty back stack, after a provisioning result, or when the provisioning
      // fragment refuses. For example, Back on account verification, which is never added to the
      // back stack, cancels setup.
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
  }

  private void showError(HelpInfo helpInfo)
  {
    // Looking up the tag keeps a second error from adding another fragment; the first error's
    // HelpInfo stays in _helpInfo.
    SetupErrorFragment errorFragment = (SetupErrorFragment) getSupportFragmentManager().findFragmentByTag("error_fragment");
    if(errorFragment == null)
    {
      _showingError = true;
      _helpInfo = helpInfo;
      _errorContainer.setVisibility(View.VISIBLE);
      // Only visibility changes; the step fragments stay in the content container behind the
      // error.
      _contentContainer.setVisibility(View.INVISIBLE);
      errorFragment = SetupErrorFragment.newInstance(helpInfo);
      getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.setup_error_fragment_container, errorFragment, "error_fragment")
        .commit();
    }
  }

  private void showAccountVerification(UserSelf existingUser)
  {
    SetupAccountVerificationFragment accountVerificationFragment = SetupAccountVerificationFragment.newInstance(existingUser);
    // Passing false keeps this step off the back stack, so Back here finds no entry to pop.
    Setup.showFragment(getSupportFragmentManager(), accountVerificationFragment, "account_verification", false);
  }

  private void showProvisioningPreLaunchPlugin(boolean isBranetraCustomer)
  {
    SetupProvisionDevicePreLaunchPluginFragment preLaunchPluginFragment = SetupProvisionDevicePreLaunchPluginFragment.newInstance(isBranetraCustomer);
    // The pre-launch step is put on the back stack only when the installer flag is true.
    Setup.showFragment(getSupportFragmentManager(), preLaunchPluginFragment, "PRE_LAUNCH", isBranetraCustomer);
  }

  private void showDeviceProvisioning()
  {
    SetupProvisionDeviceFragment discoveryFragment = SetupProvisionDeviceFragment.newInstance();
    // Always put on the back stack, which is the entry onBackPressed inspects for the provisioning
    // veto.
    Setup.showFragment(getSupportFragmentManager(), discoveryFragment, "DISCOVERY_FRAGMENT", true);
  }

  @Override
  protected void attachBaseContext(Context newBase)
  {
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Bus registration is limited to the resumed state, so events posted while the activity is
    // paused are not delivered to it.
    SyncApplication.bus.register(this);
    SMCrashReporter.activateAndDisplay(this);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    SyncApplication.bus.unregister(this);
  }

  /**
   * Step to the next fragment/step. This method works as a state machine, where the state and the state transitions depend on the stored setup state.
   */
  private void onNext()
  {
    // Once an error is showing, no further step is shown.
    if(_showingError == true)
    {
      return;
    }

    // Trace: verification reports not provisioned, so the plugin step is shown; the pre-launch
    // finished event then leads to device provisioning; a successful result sets
    // _hasProvisionedVolume to true and falls through to onSetupFinished.
    if(_hasProvisionedVolume == null)
    {
      showAccountVerification(_userSelf);
      return;
    }
    else if(_hasProvisionedVolume == false)
    {
      if(_provisioningResult == null)
      {
        if(!_provisioningPreLaunchPluginFinished)
        {
          showProvisioningPreLaunchPlugin(_requiresInstaller);
        }
        else
        {
          showDeviceProvisioning();
        }
        return;
      }
      else if(_provisioningResult == false)
      {
        // A false result normally goes straight to onProvisioningFailed from the result handler;
        // this branch still shows the error if onNext is reached first.
        Log.wtf(TAG, "provisioning failure was not caught properly. we discovered provisioning failure in onNext");
        onProvisioningFailed("UNKNOWN_PROVISIONING_ERROR", null);
        return;
      }
      else if(_provisioningResult == true)
      {
        // No return here, so control continues to onSetupFinished below.
        _hasProvisionedVolume = true;
      }
    }
    Log.d(TAG, "provisioning is finished. continue with setup");
    onSetupFinished();
  }

  private String getFormattedTroubleEmailBody(@Nullable HelpInfo helpInfo)
  {
    // A null helpInfo, meaning no error has been shown yet, gives placeholder text instead of
    // device details.
    String fullHelpInfo = helpInfo != null ? helpInfo.getFullInfo(this) : "Drive info unavailable";
    return String.format("Please provide any additional details of the problem you encountered:\n\n\n"
                         + "Please Briefly describe the light blinking pattern and color seen on the front of your Nimbus Storage Box:\n\n\n\n"
                         + "%s", fullHelpInfo);
  }

  private void onSetupFinished()
  {
    setResult(Activity.RESULT_OK);
    finish();
  }

  /**
   * Without a node, the hardware fields get placeholders of "" and a version of -1.
   */
  private void onProvisioningFailed(String reason, @Nullable String extraErrorInfo)
  {
    HelpInfo helpInfo;
    if(_node != null)
    {
      helpInfo = new HelpInfo(_node.hwId, _node.version, _node.status, reason, extraErrorInfo);
    }
    else
    {
      helpInfo = new HelpInfo("", -1, "", reason, extraErrorInfo);
    }
    showError(helpInfo);
  }

  @Subscribe
  public void onAccountVerificationFinished(@NonNull Setup.AccountVerificationEvent accountVerificationResponse)
  {
    _userSelf = accountVerificationResponse.userSelf;
    // The provisioned state is also written to Settings, so later code can read it outside this
    // activity.
    _hasProvisionedVolume = accountVerificationResponse.userSelf.isProvisioned();
    Settings.get().setHasBeenProvisioned(_hasProvisionedVolume);
    _requiresInstaller = accountVerificationResponse.userSelf.isRequiresInstaller();
    onNext();
  }

  @Subscribe
  public void onProvisioningPreLaunchFinished(Setup.ProvisioningPreLaunchFinished event)
  {
    _provisioningPreLaunchPluginFinished = true;
    onNext();
  }

  @Subscribe
  public void onProvisioningPreLaunchAborted(Setup.ProvisioningPreLaunchAbortEvent event)
  {
    // Resetting to null sends onNext back to account verification, and clearing the flag means the
    // plugin step is shown again after verification.
    _hasProvisionedVolume = null;
    _provisioningPreLaunchPluginFinished = false;
    getSupportFragmentManager().popBackStack();
    onNext();
  }

  @Subscribe
  public void onDeviceProvisioningFinished(@NonNull Setup.DeviceProvisioningResultEvent discoveryResponse)
  {
    _node = discoveryResponse.selectedNode;
    // _node is kept even on failure so onProvisioningFailed can put its hardware details into the
    // HelpInfo.
    Settings.get().setHasBeenProvisioned(discoveryResponse.success());
    _provisioningResult = discoveryResponse.success();

    if(_provisioningResult == true)
    {
      onNext();
    }
    else
    {
      // On failure the cause is non-null because provisioningFailed turns null into ""; that value
      // becomes the HelpInfo errorCause, and "" maps to the unknown-error text.
      onProvisioningFailed(discoveryResponse.getErrorCause(), discoveryResponse.getExtraErrorInfo());
    }
  }

  @Subscribe
  public void onSetupError(@NonNull Setup.SetupErrorEvent event)
  {
    showError(event.helpInfo);
  }

  @Subscribe
  public void onRetryRequested(Setup.RetrySetupEvent event)
  {
    // Clears the stored provisioned flag and finishes with the same RESULT_OK that a completed
    // setup returns.
    Settings.get().setHasBeenProvisioned(false);
    setResult(Activity.RESULT_OK);
    finish();
  }

  @Subscribe
  public void onHelpRequested(@NonNull Setup.HelpRequestEvent helpRequest)
  {
    // EMAIL builds the email from the stored _helpInfo; any other value of helpType calls support
    // instead.
    if(helpRequest.helpType == Setup.HelpRequestEvent.Type.EMAIL)
    {
      String helpEmailText = getFormattedTroubleEmailBody(_helpInfo);
      SyncApplication.reportProblem(this, getString(R.string.get_help_device_setup_email_subject), helpEmailText);
    }
    else
    {
      SyncApplication.callSupport(this);
    }
  }

  /**
   * Returns the first non-loopback address of the requested family, in interface enumeration
   * order. It returns "" when there is none or when enumeration throws.
   */
  @NonNull
  public static String getIPAddress(boolean useIPv4)
  {
    try
    {
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for(NetworkInterface intf : interfaces)
      {
        List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
        for(InetAddress addr : addrs)
        {
          if(!addr.isLoopbackAddress())
          {
            // The address is uppercased before the check. Example: "fe80::1%wlan0" becomes
            // "FE80::1%WLAN0", and the IPv6 branch then returns "FE80::1".
            String sAddr = addr.getHostAddress().toUpperCase();
            boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
            if(useIPv4)
            {
              if(isIPv4)
              {
                return sAddr;
              }
            }
            else
            {
              if(!isIPv4)
              {
                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                return delim < 0 ? sAddr : sAddr.substring(0, delim);
              }
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      Log.e(TAG, "error getting IP address", e);
    }
    return "";
  }
}
