/*
 * Lets the setup steps report their outcomes by posting event objects on the application-wide
 * SyncApplication.bus, and defines the event classes that carry those outcomes. SetupActivity
 * subscribes to these events and uses them to choose the next step. showFragment is the shared way
 * to put a step's fragment into setup_container. The provisioning result event has no separate
 * success flag: success is encoded as a null cause, which the two provisioning helpers set up in
 * opposite ways.
 */
package com.soldetra.syncapp.ui.setup;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.discovery.LocalNodeResponse;
import com.soldetra.syncapp.data.model.UserSelf;

public class Setup
{
  /**
   * helpInfo may be null. The subscriber in SetupActivity passes it unchanged to showError, where
   * it is kept for the error fragment and the help email.
   */
  public static void setupError(@Nullable SetupActivity.HelpInfo helpInfo)
  {
    SyncApplication.bus.post(new SetupErrorEvent(helpInfo));
  }

  public static void retrySetup()
  {
    SyncApplication.bus.post(new RetrySetupEvent());
  }

  public static void mediaUploadOptInFinished(boolean uploadPhotosAndVideos)
  {
    SyncApplication.bus.post(new MediaUploadOptInFinishedEvent(uploadPhotosAndVideos));
  }

  public static void deviceNamingFinished(String deviceName)
  {
    SyncApplication.bus.post(new DeviceNameFinishedEvent(deviceName));
  }

  public static void deviceNameExplanationFinished()
  {
    SyncApplication.bus.post(new DeviceNameExplanationFinishedEvent());
  }

  public static void accountVerified(UserSelf userSelf)
  {
    SyncApplication.bus.post(new AccountVerificationEvent(userSelf));
  }

  /**
   * Only the PLUGIN stage is ever posted from here; the subscriber in SetupActivity ignores the
   * stage and just marks the pre-launch step done.
   */
  public static void provisioningPreLaunchPluginFinished()
  {
    SyncApplication.bus.post(new ProvisioningPreLaunchFinished(ProvisioningPreLaunchFinished.Stage.PLUGIN));
  }

  public static void abortProvisioningPreLaunch()
  {
    SyncApplication.bus.post(new ProvisioningPreLaunchAbortEvent());
  }

  /**
   * Passing a null cause is what makes success() return true. selectedNode may be null and is then
   * stored as is.
   */
  public static void provisioningSucceeded(@Nullable LocalNodeResponse selectedNode)
  {
    SyncApplication.bus.post(new DeviceProvisioningResultEvent(selectedNode, null, null));
  }

  /**
   * A null cause here is replaced with an empty one so the event still reports failure, because success() checks only the cause.
   */
  public static void provisioningFailed(@Nullable LocalNodeResponse selectedNode, @Nullable String cause, @Nullable String extraErrorInfo)
  {
    SyncApplication.bus.post(new DeviceProvisioningResultEvent(selectedNode, cause != null ? cause : "", extraErrorInfo));
  }

  public static void showFragment(@NonNull FragmentManager fragmentManager, Fragment fragmentToShow, String tag, boolean addToBackStack)
  {
    // If the top back-stack entry already has this tag, no transaction is made, so repeated
    // calls do not stack the same step.
    if(fragmentManager.getBackStackEntryCount() > 0)
    {
      // Back-stack entry names are the tags passed to addToBackStack below, so only steps shown
      // with addToBackStack true can match here.
      boolean existingFragment = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equals(tag);
      if(existingFragment)
      {
        return;
      }
    }

    // The new fragment slides in from the right and the old one leaves to the left; popping the
    // back stack reverses both.
    int inAnim = R.anim.slide_in_right;
    int outAnim = R.anim.slide_out_left;
    int popInAnim = R.anim.slide_in_left;
    int popOutAnim = R.anim.slide_out_right;

    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    // Both the animations and the back-stack entry depend on addToBackStack. Without it the
    // fragment is swapped in with no animation, Back cannot pop to the previous step, and the
    // duplicate check above will not see this tag.
    if(addToBackStack)
    {
      fragmentTransaction.setCustomAnimations(inAnim, outAnim, popInAnim, popOutAnim);
      fragmentTransaction.addToBackStack(tag);
    }
    // replace removes whatever fragment was in setup_container and registers this one under tag,
    // so findFragmentByTag(tag) can locate it later.
    fragmentTransaction.replace(R.id.setup_container, fragmentToShow, tag);
    fragmentTransaction.commit();
  }

  public static class SetupErrorEvent
  {
    public final SetupActivity.HelpInfo helpInfo;

    public SetupErrorEvent(SetupActivity.HelpInfo helpInfo)
    {
      this.helpInfo = helpInfo;
    }
  }

  public static class DeviceNameExplanationFinishedEvent
  {
    public DeviceNameExplanationFinishedEvent(){}
  }

  public static class MediaUploadOptInFinishedEvent
  {
    public final boolean uploadMedia;
    public MediaUploadOptInFinishedEvent(boolean uploadMedia)
    {
      this.uploadMedia = uploadMedia;
    }
  }

  /**
   * helpType is a public mutable field that the poster sets after construction; no helper in this
   * class posts this event.
   */
  public static class HelpRequestEvent
  {
    public static enum Type {EMAIL, CALL}

    public Type helpType;
  }

  public static class RetrySetupEvent
  {
  }

  public static class DeviceNameFinishedEvent
  {
    public final String deviceName;
    public DeviceNameFinishedEvent(String deviceName)
    {
      this.deviceName = deviceName;
    }
  }

  public static class AccountVerificationEvent
  {
    public final UserSelf userSelf;

    public AccountVerificationEvent(UserSelf userSelf)
    {
      this.userSelf = userSelf;
    }
  }

  public static class ProvisioningPreLaunchFinished
  {
    public static enum Stage {PLUGIN, WIFI}

    public final Stage stage;

    public ProvisioningPreLaunchFinished(Stage stage)
    {
      this.stage = stage;
    }
  }

  public static class ProvisioningPreLaunchAbortEvent
  {

  }

  /**
   * A null cause means success. Example: provisioningFailed(node, null, "x") stores cause "", so
   * success() is false and getErrorCause() returns "" rather than null.
   */
  public static class DeviceProvisioningResultEvent
  {
    @Nullable
    public final LocalNodeResponse selectedNode;
    @Nullable
    private String _cause;
    @Nullable
    private String _extraErrorInfo;

    public DeviceProvisioningResultEvent(@Nullable LocalNodeResponse selectedNode, @Nullable String cause, @Nullable String extraErrorInfo)
    {
      this.selectedNode = selectedNode;
      _cause = cause;
      _extraErrorInfo = extraErrorInfo;
    }

    public boolean success()
    {
      return _cause == null;
    }

    @Nullable
    public String getErrorCause()
    {
      return _cause;
    }

    @Nullable
    public String getExtraErrorInfo()
    {
      return _extraErrorInfo;
    }
  }
}
