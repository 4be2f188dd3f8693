/*
 * Shows a dialog with no title that holds a block of setup log text and a button that passes that
 * text to the app's problem report. The text comes in through newInstance under "log_body" and is
 * read back in onCreate. It is put into the view in onViewCreated, after the views are bound. The
 * same string becomes the report body when the user taps email support.
 */
package com.soldetra.syncapp.ui.setup;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;

public class SetupErrorLogDialog extends DialogFragment {

    /**
     * The text goes in the arguments Bundle rather than a field, so it survives the system
     * re-creating the fragment.
     */
    static public SetupErrorLogDialog newInstance(String logBody) {
        Bundle args = new Bundle();
        args.putString("log_body", logBody);
        final SetupErrorLogDialog dialog = new SetupErrorLogDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @InjectView(R.id.setup_error_dialog_content) TextView _contentTextView;

    private String _helpEmailText;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature must run before any content is set, so it is applied here to the
            // newly built dialog.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _helpEmailText = getArguments().getString("log_body", null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_setup_error_more_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.inject(this, view);
        // A missing "log_body" leaves _helpEmailText null, and TextView shows null as empty text.
        _contentTextView.setText(_helpEmailText);
    }

    @OnClick(R.id.email_support_button) void onEmailSupportClicked() {
        SyncApplication.reportProblem(getActivity(), "Device Setup", _helpEmailText);
    }

}
