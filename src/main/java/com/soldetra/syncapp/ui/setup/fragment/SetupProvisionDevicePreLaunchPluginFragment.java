/*
 * Shows the pre-launch plugin step of provisioning setup. newInstance packs the customer flag into
 * the arguments bundle, onCreate reads it back, and onViewCreated binds the views and shows the
 * secondary button only when the flag is set. The next button reports to Setup that the plugin
 * step is finished, and the secondary button aborts pre-launch.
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

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.ui.setup.Setup;

public class SetupProvisionDevicePreLaunchPluginFragment extends Fragment {
    // UI References
    @InjectView(R.id.provisioning_pre_launch_secondary_button)
    Button _secondaryButton;

    private boolean _isBranetraCustomer;

    @NonNull
    public static SetupProvisionDevicePreLaunchPluginFragment newInstance(boolean isBranetraCustomer) {
        Bundle args = new Bundle();
        args.putBoolean("is_branetra_customer", isBranetraCustomer);

        SetupProvisionDevicePreLaunchPluginFragment pluginFragment = new SetupProvisionDevicePreLaunchPluginFragment();
        pluginFragment.setArguments(args);
        return pluginFragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read from the arguments rather than kept from the factory call, so it
        // survives recreation from the restored bundle; false applies only if the key is absent.
        _isBranetraCustomer = getArguments().getBoolean("is_branetra_customer", false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_provisioning_pre_launch_plugin, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Must run before the visibility check, because _secondaryButton stays null until
        // injection assigns it.
        ButterKnife.inject(this, view);

        if (!_isBranetraCustomer)
            _secondaryButton.setVisibility(View.GONE);
        else
            _secondaryButton.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.provisioning_pre_launch_next_button)
    public void onNextButtonClicked() {
        Setup.provisioningPreLaunchPluginFinished();
    }

    @OnClick(R.id.provisioning_pre_launch_secondary_button)
    public void onSecondaryButtonClicked() {
        Setup.abortProvisioningPreLaunch();
    }
}
