/*
 * A frame that inflates a circular indeterminate progress bar and colors it from an XML attribute,
 * falling back to an orange resource color. setVisibility copies the frame's visibility onto the
 * inner bar. When the static flag shouldShowProgressWheel is false, the bar is kept invisible
 * instead.
 */
package com.soldetra.syncapp.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.soldetra.syncapp.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

public class MonkeyProgressWheel extends FrameLayout {
    /**
     * Static, so turning it off hides the bar in every instance at that instance's next
     * setVisibility call.
     */
    public static boolean shouldShowProgressWheel = true;
    @InjectView(R.id.monkey_progress_wheel_progress_bar) CircularProgressBar _progressWheel;

    //region Initialization
    public MonkeyProgressWheel(@NonNull Context context) {
        this(context, null);
    }

    public MonkeyProgressWheel(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray thisAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MonkeyProgressWheel, 0, 0);

        try {
            int orange = context.getResources().getColor(R.color.branetra_orange);
            // Index 0 is the first attribute of the MonkeyProgressWheel styleable; when it is not
            // set, the orange color is used.
            int color = thisAttrs.getColor(0, orange);
            init(color);
        } finally {
            // Recycled in finally, so the array is released even if init throws.
            thisAttrs.recycle();
        }
    }

    public MonkeyProgressWheel(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        this(context);
    }

    private void init(@ColorInt int progressWheelColor) {
        // Six dp in pixels, for example 12 at density 2.
        float progessWheelStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics());
        View v = inflate(getContext(), R.layout.view_monkey_progress_wheel, this);
        // Injection must come before the drawable is set, since it is what fills _progressWheel.
        ButterKnife.inject(this, v);

        CircularProgressDrawable indeterminateDrawable = new CircularProgressDrawable.Builder(getContext())
                .color(progressWheelColor)
                .rotationSpeed(1f)
                .sweepSpeed(1f)
                .strokeWidth(progessWheelStrokeWidth)
                .minSweepAngle(10)
                .maxSweepAngle(300)
                .build();

        _progressWheel.setIndeterminateDrawable(indeterminateDrawable);
    }
    //endregion

    //region Overrides
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The frame takes the requested visibility first; the inner bar follows it only while the
        // flag is true.
        if(shouldShowProgressWheel) _progressWheel.setVisibility(visibility);
        else _progressWheel.setVisibility(View.INVISIBLE);
    }
    //endregion
}
