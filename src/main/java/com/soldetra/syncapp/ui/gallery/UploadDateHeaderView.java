/*
 * A layout whose height spec can be pinned to a fixed pixel value and otherwise comes from the
 * inherited height spec.
 */
package com.soldetra.syncapp.ui.gallery;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.soldetra.syncapp.ui.widget.SquareRelativeLayout;

public class UploadDateHeaderView extends SquareRelativeLayout {

    /**
     * Only a positive value counts as an override, so -1 and zero both fall back to the inherited
     * spec.
     */
    private int _overrideHeight = -1;

    public UploadDateHeaderView(@NonNull Context context) {
        super(context);
    }

    public UploadDateHeaderView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UploadDateHeaderView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getHeightMeasureSpec(int widthMeasureSpec, int heightMeasureSpec) {
        // An override of 200 gives an EXACTLY spec of 200 px, whatever width or height spec came
        // in.
        if(_overrideHeight > 0) {
            return MeasureSpec.makeMeasureSpec(_overrideHeight, MeasureSpec.EXACTLY);
        }
        return super.getHeightMeasureSpec(widthMeasureSpec, heightMeasureSpec);
    }

    public void overrideViewHeight(int heightOverride) {
        _overrideHeight = heightOverride;
        invalidate();
    }

    public void clearHeightOverride() {
        _overrideHeight = -1;
        invalidate();
    }
}
