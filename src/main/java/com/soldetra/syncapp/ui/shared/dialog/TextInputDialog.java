/*
 * Dialog that asks the user for text, built on SimpleDialogBase with the dialog_text_input layout.
 * The Builder requires title, OK and cancel text ids and can add a hint and a starting text.
 * During the base onCreateDialog, buildDialog reads those arguments, inflates the view and keeps
 * its EditText. The override then requests the keyboard and replaces the positive button action,
 * so the typed text goes to OnTextInputAcceptedListener. Pressing Done on the keyboard triggers
 * the same positive action.
 */
package com.soldetra.syncapp.ui.shared.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.soldetra.syncapp.R;

public class TextInputDialog extends SimpleDialogBase {
    private static final String ARG_MESSAGE_ID = "ARG_MESSAGE_ID";
    private static final String ARG_MESSAGE_TEXT = "ARG_MESSAGE_TEXT";
    private static final String ARG_HINT_ID = "ARG_HINT_ID";
    private static final String ARG_HINT_TEXT = "ARG_HINT_TEXT";
    private static final String ARG_INPUT_TEXT = "ARG_INPUT_TEXT";

    @StringRes private int messageResId;
    @Nullable private String messageText;
    @StringRes private int hintResId;
    @Nullable private String hintText;
    @Nullable private String inputText;

    /**
     * Assigned in getContentView during buildDialog, then read later by the positive button
     * handler.
     */
    private EditText inputView;
    @Nullable private OnTextInputAcceptedListener listener;

    public static Builder builder(@StringRes int titleId,
                                  @StringRes int okButtonTextId,
                                  @StringRes int cancelButtonTextId) {
        return new Builder(titleId, okButtonTextId, cancelButtonTextId);
    }

    @Override
    protected @NonNull View buildDialog(Context context, AlertDialog.Builder builder, Bundle args) {
        // Absent ids become 0 and absent strings become empty, so each helper below then leaves
        // its view unchanged.
        messageResId = args.getInt(ARG_MESSAGE_ID);
        hintResId = args.getInt(ARG_HINT_ID);
        hintText = getArgString(args, ARG_HINT_TEXT, "");
        inputText = getArgString(args, ARG_INPUT_TEXT, "");
        messageText = getArgString(args, ARG_MESSAGE_TEXT, "");

        View view = getContentView(LayoutInflater.from(context));
        builder.setView(view);
        return view;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base call runs buildDialog and wires both buttons. It must come first so that
        // positiveButton and inputView are set before they are used here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();

        if (window != null) {
            // Asks for the soft keyboard to be shown when the dialog window takes focus, so the
            // user can type at once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // This replaces the base click handler, so the base positive listener is not called.
        // Instead the accepted listener gets the current text, then the dialog dismisses. Unlike
        // in the base, this handler is attached whenever the button exists, even when no positive
        // text id was given.
        if (positiveButton != null) {
            positiveButton.setOnClickListener(v -> {
                if (listener != null) listener.onTextInputAccepted(inputView.getText().toString());
                dismiss();
            });
        }

        return dialog;
    }

    public void setOnTextInputAcceptedListener(@Nullable OnTextInputAcceptedListener listener) {
        this.listener = listener;
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "TextInputDialog");
    }

    @SuppressLint("InflateParams")
    private View getContentView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_text_input, null);

        TextView messageView = (TextView) view.findViewById(R.id.message_text_view);
        inputView = (EditText) view.findViewById(R.id.input_edit_text);

        // Moves the cursor to the end of any preset text, so with inputText "abc" the selection is
        // set to position 3.
        inputView.setText(inputText);
        inputView.setSelection(inputView.getText().length());
        inputView.setOnEditorActionListener(new EditorActionListener());

        setInputHint(inputView, hintText, hintResId);
        setMessage(messageView, messageText, messageResId);

        return view;
    }

    private void setMessage(TextView messageView, @Nullable String message, @StringRes int messageId) {
        if (messageId != 0) {
            messageView.setText(messageId);
            messageView.setVisibility(View.VISIBLE);
        } else if (message != null && message.trim().length() > 0) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    private void setInputHint(EditText textInput, @Nullable String hint, @StringRes int hintId) {
        if (hintId != 0) {
            textInput.setHint(hintId);
        } else if (hint != null && hint.trim().length() > 0) {
            textInput.setHint(hint);
        }
    }

    public static class Builder extends SimpleDialogBase.BuilderBase {

        /**
         * The OK and cancel ids go through the same setters as the chained calls, so a later
         * positiveButtonText or negativeButtonText call overwrites them.
         */
        public Builder(@StringRes int titleId,
                       @StringRes int okButtonTextId,
                       @StringRes int cancelButtonTextId) {
            super(titleId);

            positiveButtonText(okButtonTextId);
            negativeButtonText(cancelButtonTextId);
        }

        public TextInputDialog build() {
            TextInputDialog dialog = new TextInputDialog();
            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public Builder theme(@StyleRes int themeId) {
            return (Builder) super.theme(themeId);
        }

        @Override
        public Builder positiveButtonText(@StringRes int positiveButtonTextId) {
            return (Builder) super.positiveButtonText(positiveButtonTextId);
        }

        @Override
        public Builder negativeButtonText(@StringRes int negativeButtonTextId) {
            return (Builder) super.negativeButtonText(negativeButtonTextId);
        }

        public Builder inputHint(@StringRes int hintId) {
            args.putInt(ARG_HINT_ID, hintId);
            return this;
        }

        /**
         * A null value is stored as null, which buildDialog turns back into an empty string.
         */
        public Builder inputText(String inputText) {
            args.putString(ARG_INPUT_TEXT, inputText);
            return this;
        }
    }

    public interface OnTextInputAcceptedListener {
        void onTextInputAccepted(String text);
    }

    protected class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done clicks the positive button, so the keyboard and the button share one accept
            // path. Returning false reports the action as not handled, so the default handling
            // still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE && positiveButton != null) {
                positiveButton.callOnClick();
            }

            return false;
        }
    }
}
