/*
 * Measures a RelativeLayout with its width spec used as both the width and height spec, so the
 * height follows the width's mode and size; subclasses can override either getter to supply other
 * specs.
 */
package com.soldetra.syncapp.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that constrains its own size so horizontal fills vertical.
 * The resulting view's height will be the measured width specification.
 */
public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(@NonNull Context context) {
        super(context);
    }

    public SquareRelativeLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a width spec of EXACTLY 300 px gives a height spec of EXACTLY 300 px. The
        // incoming height spec is ignored by the default getters.
        int width = getWidthMeasureSpec(widthMeasureSpec, heightMeasureSpec);
        int height = getHeightMeasureSpec(widthMeasureSpec, heightMeasureSpec);

        super.onMeasure(width, height);
    }

    protected int getWidthMeasureSpec(int widthMeasureSpec, int heightMeasureSpec) {
        return widthMeasureSpec;
    }

    protected int getHeightMeasureSpec(int widthMeasureSpec, int heightMeasureSpec) {
        // Returning the width spec here is what makes the height equal the width.
        return widthMeasureSpec;
    }
}
