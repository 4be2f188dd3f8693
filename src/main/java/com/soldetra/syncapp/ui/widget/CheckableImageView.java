/*
 * Keeps a checked flag and feeds it into the view's drawable state: setChecked and toggle change
 * the flag and ask the view to rebuild that state, and onCreateDrawableState adds state_checked
 * while the flag is set.
 */
package com.soldetra.syncapp.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An ImageView that can be checked; while checked its drawable shows the state_checked state.
 */
public class CheckableImageView extends ImageView implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean _checked;

    public CheckableImageView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is asked for so the merge below has room for the checked state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (_checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value again skips the state rebuild.
        if (_checked != checked) {
            _checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return _checked;
    }

    @Override
    public void toggle() {
        setChecked(!_checked);
    }
}
