/*
 * Binds the settings screen's views to the fields of a SettingsActivity and connects four click
 * handlers to its methods. inject looks up each view by id in source through the ButterKnife
 * Finder, casts it to the field's type and stores it on target. reset later sets every one of
 * those fields back to null. The layout must already contain every id when inject runs, because
 * findRequiredView treats an absent view as an error naming the field or method in the quoted
 * description. SettingsActivity reaches inject through ButterKnife.inject(this), called right
 * after setContentView.
 */
package com.soldetra.syncapp.ui.settings;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.ui.widget.RightCheckboxLayout;
import com.soldetra.syncapp.ui.widget.SpaceUsedBarView;

/**
 * Works on SettingsActivity or a subclass and writes its fields directly. Those fields must
 * therefore stay non-private, and each name used here must match a field declared there.
 */
public class SettingsActivity$$ViewInjector<T extends com.soldetra.syncapp.ui.settings.SettingsActivity>
        implements ButterKnife.Injector<T> {
    /**
     * Each field follows the same two steps. findRequiredView fails at once when the id is absent
     * from source. castView then turns a wrong view type into an error that names the field,
     * instead of a bare ClassCastException further on.
     */
    @Override public void inject(final ButterKnife.Finder finder,
                                 final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.setting_device_name_value,
                "field '_androidNameValue'");
        target._androidNameValue = (TextView) finder.castView(view, R.id.setting_device_name_value,
                "field '_androidNameValue'");
        view = finder.findRequiredView(source, R.id.setting_auto_upload,
                "field '_autoUploadCheckbox'");
        // The four settings rows are RightCheckboxLayout widgets; the activity reaches the actual
        // CheckBox through getCheckbox on each.
        target._autoUploadCheckbox = (RightCheckboxLayout) finder.castView(view, R.id.setting_auto_upload,
                "field '_autoUploadCheckbox'");
        view =
                finder.findRequiredView(source, R.id.setting_use_data, "field '_useCellDataCheckbox'");
        target._useCellDataCheckbox = (RightCheckboxLayout) finder.castView(view, R.id.setting_use_data,
                "field '_useCellDataCheckbox'");
        view = finder.findRequiredView(source, R.id.setting_notify_on_upload,
                "field '_notifyOnUploadCheckbox'");
        target._notifyOnUploadCheckbox = (RightCheckboxLayout) finder.castView(view, R.id.setting_notify_on_upload,
                "field '_notifyOnUploadCheckbox'");
        view = finder.findRequiredView(source, R.id.setting_limit_camera,
                "field '_limitCameraUploads'");
        target._limitCameraUploads = (RightCheckboxLayout) finder.castView(view, R.id.setting_limit_camera,
                "field '_limitCameraUploads'");
        view = finder.findRequiredView(source, R.id.version_line1, "field '_versionLine1'");
        target._versionLine1 = (TextView) finder.castView(view, R.id.version_line1, "field '_versionLine1'");
        view = finder.findRequiredView(source, R.id.version_line2, "field '_versionLine2'");
        target._versionLine2 = (TextView) finder.castView(view, R.id.version_line2, "field '_versionLine2'");
        view = finder.findRequiredView(source, R.id.user_displayname, "field '_userDisplayNameView'");
        target._userDisplayNameView = (TextView) finder.castView(view, R.id.user_displayname,
                "field '_userDisplayNameView'");
        view = finder.findRequiredView(source, R.id.user_email, "field '_emailView'");
        target._emailView = (TextView) finder.castView(view, R.id.user_email, "field '_emailView'");
        view = finder.findRequiredView(source, R.id.space_used_percent, "field '_spaceUsedView'");
        target._spaceUsedView = (TextView) finder.castView(view, R.id.space_used_percent,
                "field '_spaceUsedView'");
        view = finder.findRequiredView(source, R.id.space_used_bar, "field '_spaceUsedBar'");
        target._spaceUsedBar =
                (SpaceUsedBarView) finder.castView(view, R.id.space_used_bar, "field '_spaceUsedBar'");
        view = finder.findRequiredView(source, R.id.playback_color, "field '_playbackColor'");
        target._playbackColor = (TextView) finder.castView(view, R.id.playback_color, "field '_playbackColor'");
        view = finder.findRequiredView(source, R.id.gb_free, "field '_gbFreeView'");
        target._gbFreeView = (TextView) finder.castView(view, R.id.gb_free, "field '_gbFreeView'");
        view = finder.findRequiredView(source, R.id.gb_used, "field '_gbUsedView'");
        target._gbUsedView = (TextView) finder.castView(view, R.id.gb_used, "field '_gbUsedView'");
        view = finder.findRequiredView(source, R.id.space_used_message, "field '_outMessage'");
        target._outMessage =
                (TextView) finder.castView(view, R.id.space_used_message, "field '_outMessage'");
        view =
                finder.findRequiredView(source, R.id.out_of_space_learn_more, "field '_learnMoreLink'");
        // _learnMoreLink and _deviceSettings are declared as plain View, so the found view is
        // stored with no cast.
        target._learnMoreLink = view;
        view = finder.findRequiredView(source, R.id.device_settings, "field '_deviceSettings'");
        target._deviceSettings = view;
        view = finder.findRequiredView(source, R.id.device_settings_status, "field '_deviceSettingsStatus'");
        target._deviceSettingsStatus = (TextView) finder.castView(view, R.id.device_settings_status, "field '_deviceSettingsStatus'");
        view = finder.findRequiredView(source, R.id.device_settings_loading, "field '_deviceSettingsLoading'");
        target._deviceSettingsLoading = (ProgressBar) finder.castView(view, R.id.device_settings_loading, "field '_deviceSettingsLoading'");
        view = finder.findRequiredView(source, R.id.device_settings_offline, "field '_deviceSettingsOffline'");
        target._deviceSettingsOffline = (ProgressBar) finder.castView(view, R.id.device_settings_offline, "field '_deviceSettingsOffline'");
        // The incoming and outgoing bandwidth rows each bind a checkbox row, a SeekBar and a value
        // label. SettingsActivity hands each of these triples to one Slider.
        view = finder.findRequiredView(source, R.id.setting_limit_incoming, "field '_limitIncoming'");
        target._limitIncoming = (RightCheckboxLayout) finder.castView(view, R.id.setting_limit_incoming, "field '_limitIncoming'");
        view = finder.findRequiredView(source, R.id.setting_limit_incoming_value, "field '_limitIncomingValue'");
        target._limitIncomingValue = (SeekBar) finder.castView(view, R.id.setting_limit_incoming_value, "field '_limitIncomingValue'");
        view = finder.findRequiredView(source, R.id.setting_limit_incoming_value_display, "field '_limitIncomingDisplay'");
        target._limitIncomingDisplay = (TextView) finder.castView(view, R.id.setting_limit_incoming_value_display, "field '_limitIncomingDisplay'");
        view = finder.findRequiredView(source, R.id.setting_limit_outgoing, "field '_limitOutgoing'");
        target._limitOutgoing = (RightCheckboxLayout) finder.castView(view, R.id.setting_limit_outgoing, "field '_limitOutgoing'");
        view = finder.findRequiredView(source, R.id.setting_limit_outgoing_value, "field '_limitOutgoingValue'");
        target._limitOutgoingValue = (SeekBar) finder.castView(view, R.id.setting_limit_outgoing_value, "field '_limitOutgoingValue'");
        view = finder.findRequiredView(source, R.id.setting_limit_outgoing_value_display, "field '_limitOutgoingDisplay'");
        target._limitOutgoingDisplay = (TextView) finder.castView(view, R.id.setting_limit_outgoing_value_display, "field '_limitOutgoingDisplay'");
        // These two labels exist only for the outgoing row; the activity passes them to the
        // outgoing Slider and null to the incoming one.
        view = finder.findRequiredView(source, R.id.device_settings_gb_upload_time, "field '_deviceGbUploadTime'");
        target._deviceGbUploadTime = (TextView) finder.castView(view, R.id.device_settings_gb_upload_time, "field '_deviceGbUploadTime'");
        view = finder.findRequiredView(source, R.id.device_settings_max_per_month, "field '_deviceMaxPerMonth'");
        target._deviceMaxPerMonth = (TextView) finder.castView(view, R.id.device_settings_max_per_month, "field '_deviceMaxPerMonth'");
        // _enterDevSettings is both stored and given a click listener, so its description names
        // the field and the method together.
        view = finder.findRequiredView(source, R.id.enter_dev_settings, "field '_enterDevSettings' and method 'onEnterDevSettings'");
        target._enterDevSettings = view;
        // DebouncingOnClickListener ignores a click that lands right after the previous one, so a
        // fast double tap calls onEnterDevSettings once rather than opening two screens.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0) {
                        target.onEnterDevSettings();
                    }
                });
        // The remaining three views only get click handlers. No field keeps them, so reset has
        // nothing to clear for them.
        view = finder.findRequiredView(source, R.id.logout_button, "method 'onLogOut'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0) {
                        target.onLogOut();
                    }
                });
        // Clicking the device name row opens the rename dialog; the new name is shown in
        // _androidNameValue, bound above.
        view = finder.findRequiredView(source, R.id.setting_device_name, "method 'onOpenDeviceNameDialog'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0) {
                        target.onOpenDeviceNameDialog();
                    }
                });
        // about_section feeds the click counter that makes enter_dev_settings visible.
        view = finder.findRequiredView(source, R.id.about_section, "method 'devSettingsOnAboutClick'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0) {
                        target.devSettingsOnAboutClick();
                    }
                });
    }

    /**
     * Nulls every one of the 29 fields that inject assigned, in the same order, so the activity
     * stops referring to the views. The click listeners set in inject stay attached to their
     * views.
     */
    @Override public void reset(T target) {
        target._androidNameValue = null;
        target._autoUploadCheckbox = null;
        target._useCellDataCheckbox = null;
        target._notifyOnUploadCheckbox = null;
        target._limitCameraUploads = null;
        target._versionLine1 = null;
        target._versionLine2 = null;
        target._userDisplayNameView = null;
        target._emailView = null;
        target._spaceUsedView = null;
        target._spaceUsedBar = null;
        target._playbackColor = null;
        target._gbFreeView = null;
        target._gbUsedView = null;
        target._outMessage = null;
        target._learnMoreLink = null;
        target._deviceSettings = null;
        target._deviceSettingsStatus = null;
        target._deviceSettingsLoading = null;
        target._deviceSettingsOffline = null;
        target._limitIncoming = null;
        target._limitIncomingValue = null;
        target._limitIncomingDisplay = null;
        target._limitOutgoing = null;
        target._limitOutgoingValue = null;
        target._limitOutgoingDisplay = null;
        target._deviceGbUploadTime = null;
        target._deviceMaxPerMonth = null;
        target._enterDevSettings = null;
    }
}
