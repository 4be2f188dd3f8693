package com.soldetra.syncapp.ui.activity;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.setup.SetupActivity;
import com.soldetra.syncapp.ui.shared.adapter.SelectionManager;
import com.soldetra.syncapp.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The first activity in the startup chain. Subclasses choose through showUI whether onCreate
 * routes onward at once or waits for their own UI.
 */
public abstract class LaunchActivity extends Activity {
  private static final String TAG = Log.getLogTag(LaunchActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When showUI returns true, the subclass must call onNext itself.
    if (!showUI()) {
      onNext();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any RESULT_OK continues, whatever the request code. onNext re-runs every check, so the next
    // unmet step is started.
    if (resultCode == Activity.RESULT_OK || (requestCode == 100 && resultCode == Activity.RESULT_OK)) {
      // skip ahead to next activity
      onNext();
    } else {
      // if we had to bail during the setup phase, just end this activity
      finish();
    }
  }

  /**
   * Saves a string to a temporary file in the app's external cache directory,
   * and returns the Uri of the new file.
   * @param text The string to save
   * @param extension The extension to use for the temp file
   * @return The Uri of the new file
   * @throws IOException If there was an error creating the temp file
   */
  private Uri saveText(@NonNull String text, @NonNull String extension) throws IOException {
    final File outputDir = getExternalCacheDir();
    // createTempFile puts a random part between prefix and suffix. If the external cache dir is
    // null, the system temp dir is used.
    final File outputFile = File.createTempFile("Document ", "." + extension, outputDir);

    final PrintWriter out = new PrintWriter(outputFile);
    out.write(text);
    out.close();

    // The canonical path is appended as already encoded, so its characters are not escaped again.
    final Uri uri = new Uri.Builder()
            .scheme("file")
            .appendPath("")
            .appendEncodedPath(outputFile.getCanonicalPath())
            .build();

    Log.d(TAG, "Saved to file: " + uri);
    return uri;
  }

  /**
   * Displays a message and quits if the shared data can't be used.
   * @param message The message to show
   */
  private void cancelShare(@NonNull String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    finish();
  }

  /**
   * Runs checks on the current state of the app, and routes to the next activity in the startup chain.
   */
  protected synchronized void onNext() {
    // Checks run in order: account (request 300), provisioning (100), then device configuration
    // (200). Each missing step returns here through onActivityResult.
    if (!SMAccountManager.get().hasAccount()) {
      Intent authIntent = new Intent(this, LoginActivity.class);
      startActivityForResult(authIntent, 300);
    } else {
      Log.d(TAG, "user is authenticated");

      if (!Settings.get().hasBeenProvisioned()) {
        Log.d(TAG, "user is not provisioned");
        startActivityForResult(new Intent(this, SetupActivity.class), 100);
      } else {
        Log.d(TAG, "user is provisioned");

        if (!Settings.get().isDeviceConfigured()) {
          Log.d(TAG, "device is not yet configured for uploads");
          // show dialogs to configure service
          Intent intent = new Intent(this, InitialConfigActivity.class);
          startActivityForResult(intent, 200);
        } else {
          Log.d(TAG, "this device is configured for uploads");

          Log.d(TAG, "all ready to enter the app");

          // if this activity was started from an Android Intent,
          // then carry its payload over to the MainActivity

          final Intent launchintent = getIntent();
          final Intent nextintent = new Intent(this, MainActivity.class);

          if (Intent.ACTION_SEND.equals(launchintent.getAction())) {
            try {
              nextintent.setAction(Intent.ACTION_SEND);

              Uri uri = launchintent.getParcelableExtra(Intent.EXTRA_STREAM);
              String text = launchintent.getStringExtra(Intent.EXTRA_TEXT);

              String html = null;
              // The HTML extra is read only from API level 16 on. Older devices fall back to plain
              // text.
              if (Build.VERSION.SDK_INT >= 16) {
                html = launchintent.getStringExtra(Intent.EXTRA_HTML_TEXT);
              }

              // A stream wins over HTML, and HTML wins over text. Text is saved to a temp file, so
              // MainActivity only ever receives EXTRA_STREAM.
              if (uri != null) {
                nextintent.putExtra(Intent.EXTRA_STREAM, uri);
              } else if (html != null) {
                nextintent.putExtra(Intent.EXTRA_STREAM, saveText(html, "html"));
              } else if (text != null) {
                nextintent.putExtra(Intent.EXTRA_STREAM, saveText(text, "txt"));
              } else {
                cancelShare(getString(R.string.invalid_share_data));
                return;
              }

              SelectionManager.getInstance().endActiveSelection();
            } catch (IOException e) {
              Log.e(TAG, "error creating temp file on share: ", e);
              cancelShare(getString(R.string.error_preparing_share));
              finish();
              return;
            }
          } else if ("com.soldetra.syncapp.SHOW_UPLOADS".equals(launchintent.getAction())) {
            nextintent.setAction("com.soldetra.syncapp.SHOW_UPLOADS");
          } else if ("com.soldetra.syncapp.SHOW_DVR_CLIPS".equals(launchintent.getAction())) {
            nextintent.setAction("com.soldetra.syncapp.SHOW_DVR_CLIPS");
          }

          startActivity(nextintent);
          // Finishing keeps this activity off the back stack behind MainActivity.
          finish();
        }
      }
    }
  }

  /**
   * A cancelled login finishes the activity only when it has no UI of its own. IO and
   * authenticator errors are only logged.
   */
  @NonNull
  AccountManagerCallback<Bundle> loginCallback =
          new AccountManagerCallback<Bundle>() {
            public void run(@NonNull AccountManagerFuture<Bundle> future) {
              try {
                future.getResult();
                // The user has successfully logged in. Advance to the next page.
                onNext();
              } catch (OperationCanceledException e) {
                if (!showUI()) {
                  finish();
                }
              } catch (IOException | AuthenticatorException e) {
                Log.e(TAG, "Caught exception", e);
              }
            }
          };

  protected abstract boolean showUI();
}
