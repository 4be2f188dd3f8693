/*
 * Base for app dialogs that are set up through an arguments Bundle and show a custom view, built
 * by a subclass, inside an AlertDialog. A nested builder writes the title, theme and button text
 * into the Bundle. onCreateDialog reads them back, creates the AlertDialog.Builder and lets the
 * subclass inflate and attach its content view. It then fills the title and wires the positive and
 * negative buttons it finds in that view by id. Button clicks, dismissal and cancellation are
 * passed to optional listener fields, and each wired button click also dismisses the dialog.
 */
package com.soldetra.syncapp.ui.shared.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.soldetra.syncapp.R;

public abstract class SimpleDialogBase extends AppCompatDialogFragment {
    protected static final String ARG_TITLE_ID = "ARG_TITLE_ID";
    protected static final String ARG_TITLE_STRING = "ARG_TITLE_STRING";
    protected static final String ARG_THEME_ID = "ARG_THEME_ID";
    protected static final String ARG_POSITIVE_TEXT_RESOURCE_ID = "ARG_POSITIVE_TEXT_RESOURCE_ID";
    protected static final String ARG_NEGATIVE_TEXT_RESOURCE_ID = "ARG_NEGATIVE_TEXT_RESOURCE_ID";

    protected int titleId;
    protected String title;
    protected int themeId;
    protected int positiveButtonTextResId;
    protected int negativeButtonTextResId;

    @Nullable protected Button positiveButton;
    @Nullable protected Button negativeButton;
    /**
     * Assigned by getBuilder and passed to buildDialog, so it only holds a value once getBuilder
     * has run inside onCreateDialog.
     */
    protected Context themedContext;

    @Nullable protected OnDialogPositiveClickListener positiveListener;
    @Nullable protected OnDialogNegativeClickListener negativeListener;
    @Nullable protected OnDialogDismissListener dismissListener;
    @Nullable protected OnDialogCancelListener cancelListener;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes the arguments were set, as the builders' build methods do. Missing int keys read
        // as 0, which later means no theme, no title resource or no button text.
        Bundle args = getArguments();

        titleId = args.getInt(ARG_TITLE_ID, 0);
        title = getArgString(args, ARG_TITLE_STRING, null);
        themeId = args.getInt(ARG_THEME_ID);
        positiveButtonTextResId = args.getInt(ARG_POSITIVE_TEXT_RESOURCE_ID);
        negativeButtonTextResId = args.getInt(ARG_NEGATIVE_TEXT_RESOURCE_ID);

        // getBuilder must run before buildDialog because it assigns themedContext, which is the
        // context buildDialog receives.
        final AlertDialog.Builder builder = getBuilder(themeId);
        final View contentView = buildDialog(themedContext, builder, args);

        final Dialog dialog = builder.create();

        final Window window = dialog.getWindow();

        // The window title feature is turned off because the title is drawn inside the content
        // view, in title_text_view.
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        setTitle((TextView) contentView.findViewById(R.id.title_text_view), title, titleId);

        positiveButton = (Button) contentView.findViewById(R.id.positive_button);
        negativeButton = (Button) contentView.findViewById(R.id.negative_button);

        // A button is only labelled and wired when the layout has it and a non-zero text id was
        // given; otherwise it keeps what the layout defines. The listener runs before dismiss is
        // called.
        if (positiveButton != null && positiveButtonTextResId != 0) {
            positiveButton.setText(positiveButtonTextResId);
            positiveButton.setOnClickListener(v -> {
                if (positiveListener != null) positiveListener.onDialogPositiveClick();
                dismiss();
            });
        }

        if (negativeButton != null && negativeButtonTextResId != 0) {
            negativeButton.setText(negativeButtonTextResId);
            negativeButton.setOnClickListener(v -> {
                if (negativeListener != null) negativeListener.onDialogNegativeClick();
                dismiss();
            });
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) dismissListener.onDialogDismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) cancelListener.onDialogCancel();
    }

    public void setOnPositiveButtonClickListener(@Nullable OnDialogPositiveClickListener listener) {
        positiveListener = listener;
    }

    /**
     * With a non-zero theme, themedContext wraps the fragment context in that theme. On API 11 and
     * above the theme id goes straight to AlertDialog.Builder, while below that the builder gets
     * the wrapped context. With themeId 0 both paths use the plain fragment context.
     */
    protected AlertDialog.Builder getBuilder(@StyleRes int themeId) {
        themedContext = (themeId != 0)
                ? new ContextThemeWrapper(getContext(), themeId)
                : getContext();

        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                ? (themeId != 0) ? new AlertDialog.Builder(getContext(), themeId) : new AlertDialog.Builder(getContext())
                : new AlertDialog.Builder(themedContext);
    }

    protected abstract @NonNull View buildDialog(Context context, AlertDialog.Builder builder, Bundle args);

    /**
     * A non-zero resource id wins over the string, so with a non-zero titleResId and the title
     * "Sync" the resource text is shown. A null, empty or whitespace-only string leaves the view
     * unchanged.
     */
    protected void setTitle(@Nullable TextView titleTextView, @Nullable String title, @StringRes int titleResId) {
        if (titleTextView != null) {
            if (titleResId != 0) {
                titleTextView.setText(titleResId);
            } else if (title != null && title.trim().length() > 0) {
                titleTextView.setText(title);
            }
        }
    }

    /**
     * Returns defaultValue both when the key is absent and when it was stored as null.
     */
    protected String getArgString(Bundle args, String key, String defaultValue) {
        String retVal = args.getString(key);

        if (retVal == null) {
            retVal = defaultValue;
        }

        return retVal;
    }

    /**
     * Each constructor stores only one form of the title, so onCreateDialog sees either a title id
     * or a title string, and the other falls back to 0 or null.
     */
    public static class BuilderBase {
        protected Bundle args;

        public BuilderBase(@StringRes int titleId) {
            args = new Bundle();
            args.putInt(ARG_TITLE_ID, titleId);
        }

        public BuilderBase(@NonNull String title) {
            args = new Bundle();
            args.putString(ARG_TITLE_STRING, title);
        }

        /**
         * The setters return this for chaining. The subclass builders override them with a
         * narrower return type so that a chained call can still reach their build method.
         */
        public BuilderBase theme(@StyleRes int themeId) {
            args.putInt(ARG_THEME_ID, themeId);
            return this;
        }

        public BuilderBase positiveButtonText(@StringRes int positiveButtonTextId) {
            args.putInt(ARG_POSITIVE_TEXT_RESOURCE_ID, positiveButtonTextId);
            return this;
        }

        public BuilderBase negativeButtonText(@StringRes int negativeButtonTextId) {
            args.putInt(ARG_NEGATIVE_TEXT_RESOURCE_ID, negativeButtonTextId);
            return this;
        }
    }

    public interface OnDialogPositiveClickListener {
        void onDialogPositiveClick();
    }

    public interface OnDialogNegativeClickListener {
        void onDialogNegativeClick();
    }

    public interface OnDialogNeutralClickListener {
    }

    public interface OnDialogDismissListener {
        void onDialogDismiss();
    }

    public interface OnDialogCancelListener {
        void onDialogCancel();
    }
}
