/*
 * Setup step that lets the user name the device. The view is inflated and injected, and the input
 * is prefilled from settings or a default, then focused with the keyboard shown shortly after. The
 * button stays enabled only while the input is non-empty. Clicking it stores the name in settings,
 * passes it to Setup and hides the keyboard. ButterKnife.inject in onViewCreated must run before
 * any use of the two view fields.
 */
package com.soldetra.syncapp.ui.setup.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.setup.Setup;
import com.soldetra.syncapp.util.Strings;

public class SetupNameDeviceFragment extends Fragment {

    @InjectView(R.id.provisioning_device_name_input)
    EditText _deviceNameInput;
    @InjectView(R.id.provisioning_device_set_name_button)
    Button _nameDeviceButton;

    @NonNull
    public static SetupNameDeviceFragment newInstance() {
        return new SetupNameDeviceFragment();
    }

    @Override @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_name_device, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ButterKnife.inject(this, view);

        // delay setting focus on name input and displaying keyboard
        _deviceNameInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = getActivity();
                if (context != null) {
                    _deviceNameInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(_deviceNameInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 100);

        // select all text on focus
        _deviceNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This acts only on gaining focus, so the preset name comes up fully selected and
                // typing replaces it.
                if (hasFocus) selectAll();
            }
        });

        // set preset device name into input
        String androidDeviceName = Settings.get().getAndroidDeviceName();
        // A null or empty stored name falls back to DEFAULT_DEVICE_NAME; for example "" yields the
        // default, while "Tablet" is kept.
        String deviceName = Strings.isNullOrEmpty(androidDeviceName) ? Settings.DEFAULT_DEVICE_NAME : androidDeviceName;
        _deviceNameInput.setText(deviceName);


        // Each text change maps to length > 0: clearing the field to "" disables the button, and
        // typing "a" enables it again.
        RxTextView.afterTextChangeEvents(_deviceNameInput)
            .map(afterTextChange -> afterTextChange.editable().toString().length() > 0)
            .subscribe(isValid -> _nameDeviceButton.setEnabled(isValid));
    }

    /**
     * Triggered directly by click on name device button in fragment_name_device.xml
     */
    @SuppressWarnings("UnusedDeclaration")
    @OnClick(R.id.provisioning_device_set_name_button)
    public void onNameDeviceButtonClicked() {
        // The name is written to settings before Setup.deviceNamingFinished receives the same
        // text.
        Settings.get().setAndroidDeviceName(_deviceNameInput.getText().toString());
        Setup.deviceNamingFinished(_deviceNameInput.getText().toString());
        // The button's window token closes the keyboard opened in onViewCreated.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_nameDeviceButton.getWindowToken(), 0);
    }

    /**
     * Select the content of provisioning_device_name_input
     */
    private void selectAll() {
        // This selects from the start to the end of the text; for "Tablet" that is 0 to 6.
        _deviceNameInput.setSelection(0,  _deviceNameInput.length());
    }
}
