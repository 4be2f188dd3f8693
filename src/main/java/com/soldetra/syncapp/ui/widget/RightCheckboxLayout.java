/*
 * A row holding a label and a checkbox, inflated from a layout and bound by injection. XML
 * attributes supply the label text and the enabled state. Disabling the row hides the checkbox and
 * greys the label. Taps on the label toggle the checkbox only while the row is enabled.
 */
package com.soldetra.syncapp.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.soldetra.syncapp.R;

public class RightCheckboxLayout extends LinearLayout {
    // region Fields and Constructor
    @InjectView(R.id.checkbox)
    CheckBox _checkBox;
    @InjectView(R.id.label)
    TextView _label;

    private LayoutInflater _inflater;

    public RightCheckboxLayout(Context context) {
        super(context);
        // With no attributes, setEnabled is not called during init, so the checkbox visibility and
        // label color stay as the layout inflates them.
        init(null);
    }

    public RightCheckboxLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RightCheckboxLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public RightCheckboxLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        _inflater = LayoutInflater.from(getContext());
        // The views are attached to this layout, so the row's children come from right_checkbox,
        // and the injection that follows can find them.
        _inflater.inflate(R.layout.right_checkbox, this, true);
        ButterKnife.inject(this);
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RightCheckboxLayout, 0, 0);
            try {
                // Index 0 is the label text; an unset attribute gives null, which shows as empty
                // text.
                _label.setText(ta.getString(0));
                // Index 1 is the enabled flag, true when unset; this call runs after injection
                // because setEnabled uses both bound views.
                setEnabled(ta.getBoolean(1, true));
            } finally {
                ta.recycle();
            }
        }
    }

    // endregion

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            _checkBox.setVisibility(VISIBLE);
            _label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else {
            // GONE rather than INVISIBLE, so a disabled row keeps no space for the checkbox.
            _checkBox.setVisibility(GONE);
            _label.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_text_grey));
        }
    }

    // region Event Handlers
    @OnClick(R.id.label)
    public void onClick() {
        // While enabled, tapping the label goes through the checkbox's performClick, so the
        // checkbox toggles and its own listeners fire.
        if (isEnabled()) _checkBox.performClick();
    }
    // endregion

    public CheckBox getCheckbox() {
        // Returns the bound checkbox so callers can read its checked state or attach listeners.
        return _checkBox;
    }
}
