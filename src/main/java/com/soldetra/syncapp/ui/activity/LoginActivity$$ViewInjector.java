/*
 * Connects LoginActivity to its layout by view id. inject looks up five required views through the
 * Finder and casts each into the matching activity field. It attaches click listeners that call
 * handleLogin and onForgotPassword. reset nulls the same five fields. inject needs the layout
 * already inflated, since each lookup is required and its description string names the field in
 * the error for a missing id.
 */
package com.soldetra.syncapp.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

public class LoginActivity$$ViewInjector<T extends com.soldetra.syncapp.ui.activity.LoginActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.login_email_entry, "field '_emailField'");
    target._emailField = finder.castView(view, R.id.login_email_entry, "field '_emailField'");
    view = finder.findRequiredView(source, R.id.login_password_entry, "field '_passwordField'");
    target._passwordField = finder.castView(view, R.id.login_password_entry, "field '_passwordField'");
    view = finder.findRequiredView(source, R.id.login_button, "field '_loginButton' and method 'handleLogin'");
    target._loginButton = finder.castView(view, R.id.login_button, "field '_loginButton'");
    // The listener goes on the found view itself. DebouncingOnClickListener ignores further clicks
    // until it re-enables, so a quick double tap does not start two logins.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.handleLogin();
        }
      });
    view = finder.findRequiredView(source, R.id.login_forgot_password_button, "field '_forgotPasswordButton' and method 'onForgotPassword'");
    target._forgotPasswordButton = finder.castView(view, R.id.login_forgot_password_button, "field '_forgotPasswordButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onForgotPassword();
        }
      });
    view = finder.findRequiredView(source, R.id.login_view_terms, "field 'termsView'");
    target.termsView = finder.castView(view, R.id.login_view_terms, "field 'termsView'");
  }

  /**
   * Only the field references are cleared; the click listeners stay attached to the views.
   */
  @Override public void reset(T target) {
    target._emailField = null;
    target._passwordField = null;
    target._loginButton = null;
    target._forgotPasswordButton = null;
    target.termsView = null;
  }
}
