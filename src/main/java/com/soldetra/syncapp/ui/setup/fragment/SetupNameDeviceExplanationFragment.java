package com.soldetra.syncapp.ui.setup.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.ui.setup.Setup;

/**
 * First step of the initial configuration: explains why this phone gets a name before the name
 * form is shown.
 */
public class SetupNameDeviceExplanationFragment extends Fragment {

    @NonNull
    public static SetupNameDeviceExplanationFragment newInstance() {
        return new SetupNameDeviceExplanationFragment();
    }

    @Override @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_name_device_explanation, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ButterKnife.inject(this, view);
    }

    /**
     * Triggered directly by the next button in fragment_name_device_explanation.xml
     */
    @SuppressWarnings("UnusedDeclaration")
    @OnClick(R.id.setup_name_device_explanation_next_button)
    public void onNextButtonClicked() {
        Setup.deviceNameExplanationFinished();
    }
}
