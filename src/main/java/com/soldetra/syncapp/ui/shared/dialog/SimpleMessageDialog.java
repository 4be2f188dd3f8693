/*
 * Dialog showing a title and an optional message in the dialog_simple_message layout, built on
 * SimpleDialogBase. Its Builder starts from a title string and creates the fragment with the
 * collected arguments. The base onCreateDialog then calls buildDialog, which reads the message
 * arguments and inflates the view that the base uses for the title and buttons.
 */
package com.soldetra.syncapp.ui.shared.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.soldetra.syncapp.R;

public class SimpleMessageDialog extends SimpleDialogBase {
    private static final String ARG_MESSAGE_ID = "ARG_MESSAGE_ID";
    private static final String ARG_MESSAGE_TEXT = "ARG_MESSAGE_TEXT";

    @StringRes private int messageResId;
    @Nullable private String messageText;

    public static Builder builder(@NonNull String title) {
        return new Builder(title);
    }

    @Override
    protected @NonNull View buildDialog(Context context, AlertDialog.Builder builder, Bundle args) {
        // An absent message id reads as 0 and absent text reads as an empty string, which
        // setMessage treats as no message.
        messageResId = args.getInt(ARG_MESSAGE_ID, 0);
        messageText = getArgString(args, ARG_MESSAGE_TEXT, "");

        // The layout is inflated from the context handed over by the base, which is wrapped in the
        // dialog theme when a theme id was given.
        View view = getContentView(LayoutInflater.from(context));
        builder.setView(view);
        return view;
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "SimpleMessageDialog");
    }

    @SuppressLint("InflateParams")
    private View getContentView(LayoutInflater inflater) {
        // No parent is passed because the AlertDialog supplies the container through setView.
        View view = inflater.inflate(R.layout.dialog_simple_message, null);
        TextView messageView = (TextView) view.findViewById(R.id.message_text_view);
        setMessage(messageView, messageText, messageResId);
        return view;
    }

    /**
     * The view is only made visible when there is content; otherwise its visibility stays as the
     * layout sets it. A non-zero resource id takes priority over the text.
     */
    private void setMessage(TextView messageView, @Nullable String message, @StringRes int messageId) {
        if (messageId != 0) {
            messageView.setText(messageId);
            messageView.setVisibility(View.VISIBLE);
        } else if (message != null && message.trim().length() > 0) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    public static class Builder extends SimpleDialogBase.BuilderBase {

        public Builder(@NonNull String title) {
            super(title);
        }

        /**
         * The arguments are handed to the fragment here, so they are kept when the fragment is
         * re-created and are read again in onCreateDialog.
         */
        public SimpleMessageDialog build() {
            SimpleMessageDialog dialog = new SimpleMessageDialog();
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
    }
}
