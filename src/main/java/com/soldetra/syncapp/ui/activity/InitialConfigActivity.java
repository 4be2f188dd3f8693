package com.soldetra.syncapp.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.setup.Setup;
import com.soldetra.syncapp.ui.setup.fragment.SetupNameDeviceExplanationFragment;
import com.soldetra.syncapp.ui.setup.fragment.SetupNameDeviceFragment;
import com.soldetra.syncapp.ui.setup.fragment.SetupPhotoDiscoveryFragment;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.SMCrashReporter;
import com.squareup.otto.Subscribe;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * This activity is launched when the device is not yet configured.  For
 * each step in this process, it displays a setup fragment.  After the last step
 * is completed, the device configuration is updated and this activity ends.
 */
public class InitialConfigActivity extends FragmentActivity {
  @SuppressWarnings("UnusedDeclaration")
  private static final String TAG = Log.getLogTag(InitialConfigActivity.class);

  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the base context so views inflated by this activity get Calligraphy fonts.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The default font must be configured before setContentView inflates the layout, or the first
    // screen keeps the system font.
    CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/IntCircularPTT-Bold.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build()
    );

    setContentView(R.layout.activity_setup);
    ButterKnife.inject(this);
    SMCrashReporter.activateAndDisplay(this);
    // Starts at the explanation step only on a fresh launch; restored fragments keep their step.
    if (savedInstanceState == null) {
      showDeviceNameExplanation();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered only while resumed, so step events posted while paused are not delivered here.
    SyncApplication.bus.register(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    SyncApplication.bus.unregister(this);
  }

  private void setupComplete() {
    // this effectively marks our device as "ready to use"
    // the LaunchActivity will take us to the MainActivity
    Settings.get().setDeviceConfigured(true);
    // LaunchActivity continues with onNext only on RESULT_OK. Any other result makes it finish.
    setResult(RESULT_OK);
    finish();
  }

  //======================
  // Section: fragments

  private void showDeviceNameExplanation() {
    // remove any other fragments
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the explanation as the
      // only step.
      getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    SetupNameDeviceExplanationFragment nameExplanationFragment = SetupNameDeviceExplanationFragment.newInstance();
    Setup.showFragment(getSupportFragmentManager(), nameExplanationFragment, "DEVICE_NAME_EXPLANATION", false);
  }

  private void showDeviceNameForm() {
    SetupNameDeviceFragment nameFragment = SetupNameDeviceFragment.newInstance();
    Setup.showFragment(getSupportFragmentManager(), nameFragment, "DEVICE_NAME_FORM", true);
  }

  private void showUploadOptIn() {
    SetupPhotoDiscoveryFragment mediaUploadFragment = SetupPhotoDiscoveryFragment.newInstance();
    Setup.showFragment(getSupportFragmentManager(), mediaUploadFragment, "MEDIA_UPLOAD_OPT_IN", true);
  }

  //====================================
  // Section: fragment event listeners

  @SuppressWarnings("UnusedDeclaration")
  @Subscribe
  public void onDeviceNameFinished(Setup.DeviceNameFinishedEvent e) {
    showUploadOptIn();
  }

  @SuppressWarnings("UnusedDeclaration")
  @Subscribe
  public void onDeviceNameExplanationFinished(Setup.DeviceNameExplanationFinishedEvent e) {
    // Step order is explanation, then name form, then upload opt-in, then setupComplete.
    showDeviceNameForm();
  }

  @SuppressWarnings("UnusedDeclaration")
  @Subscribe
  public void onMediaUploadOptInFinished(Setup.MediaUploadOptInFinishedEvent e) {
    setupComplete();
  }
}
