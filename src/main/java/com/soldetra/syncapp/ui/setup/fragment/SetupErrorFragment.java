/*
 * Shows the setup error screen for one HelpInfo passed in through the arguments. Once the views
 * are bound, a WIFI_OFF cause gets a fixed no-Wi-Fi message and a button to the Wi-Fi settings.
 * Any other cause shows the general error text, an optional labelled short description and a more
 * info button that opens SetupErrorLogDialog with the full help text. Retry hands control back to
 * Setup.retrySetup. The fragment is registered on the application bus only between resume and
 * pause.
 */
package com.soldetra.syncapp.ui.setup.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.ui.setup.Setup;
import com.soldetra.syncapp.ui.setup.SetupActivity;
import com.soldetra.syncapp.ui.setup.SetupErrorLogDialog;
import com.soldetra.syncapp.util.Strings;

public class SetupErrorFragment extends Fragment {

    @NonNull
    public static SetupErrorFragment newInstance(@NonNull SetupActivity.HelpInfo helpInfo) {
        final Bundle arguments = new Bundle();
        arguments.putParcelable("help_info", helpInfo);
        final SetupErrorFragment fragment = new SetupErrorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @InjectView(R.id.setup_error_retry_button) Button _retryButton;
    @InjectView(R.id.setup_error_wifi_settings) Button _wifiButton;
    @InjectView(R.id.setup_error_message) TextView _setupErrorMessage;
    @InjectView(R.id.short_description_text) TextView _shortDescriptionTextView;
    @InjectView(R.id.setup_error_more_info_button) Button _moreInfoButton;
    private SetupActivity.HelpInfo _helpInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // HelpInfo is parcelable, so it is kept in the arguments and read back here, which
        // survives the fragment being re-created.
        _helpInfo = getArguments().getParcelable("help_info");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_error, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ButterKnife.inject(this, view);

        // The cause code must be non-null, since equals is called on it.
        if(_helpInfo.getErrorCause().equals("WIFI_OFF")) {
            showWifiOffError();
        } else {
            showStandardError();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here keeps the registration paired with the unregister call in onPause.
        SyncApplication.bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SyncApplication.bus.unregister(this);
    }

    private void showStandardError() {
        _setupErrorMessage.setText(_helpInfo.getGeneralErrorString(getResources()));

        final String shortDescription = _helpInfo.getShortDescription(getResources());
        if (!Strings.isNullOrEmpty(shortDescription)) {
            // Example: a short description "Timeout" becomes the label string, a space, then
            // "Timeout". A null or empty description hides the view with GONE so it takes up no
            // space.
            final String descriptionString = getString(R.string.error_description_label) + " " + shortDescription;
            _shortDescriptionTextView.setText(descriptionString);
            _shortDescriptionTextView.setVisibility(View.VISIBLE);
        } else {
            _shortDescriptionTextView.setVisibility(View.GONE);
        }

        _moreInfoButton.setEnabled(true);
        _moreInfoButton.setVisibility(View.VISIBLE);
        // The standard path has no Wi-Fi action, so its button is hidden.
        _wifiButton.setVisibility(View.GONE);
    }

    private void showWifiOffError() {
        _setupErrorMessage.setText(R.string.setup_error_text_no_wifi);
        _shortDescriptionTextView.setVisibility(View.GONE);

        _wifiButton.setEnabled(true);
        _wifiButton.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.setup_error_retry_button)
    public void onRetrySetup() {
        Setup.retrySetup();
    }

    @OnClick(R.id.setup_error_wifi_settings)
    public void onWifiSettingsButtonClicked() {
        SyncApplication.showWifiSettings(getActivity());
    }

    @OnClick(R.id.setup_error_more_info_button)
    public void onMoreInfoClicked() {
        // getFullInfo builds the dialog body, and the dialog later sends the same text with the
        // support email.
        SetupErrorLogDialog dialog = SetupErrorLogDialog.newInstance(_helpInfo.getFullInfo(getActivity()));
        dialog.show(getFragmentManager(), "error_info");
    }
}
