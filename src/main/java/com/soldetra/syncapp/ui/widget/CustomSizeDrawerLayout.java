/*
 * A drawer layout whose left-edge swipe area can be resized at runtime and whose drawer can be
 * locked. setDimensions converts a dp size to pixels and writes it into the left dragger's edge
 * size by reflection. The locked flag is shared by the touch and open overrides, and while it is
 * set they refuse touches and open requests.
 */
package com.soldetra.syncapp.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.soldetra.syncapp.ui.widget.drawer.DrawerLayout;
import com.soldetra.syncapp.util.Log;

import java.lang.reflect.Field;

public class CustomSizeDrawerLayout extends DrawerLayout{
    private static final String TAG = Log.getLogTag(CustomSizeDrawerLayout.class);
    /**
     * Last size passed to setDimensions, in pixels; it stays 0 until that method runs.
     */
    protected int edgeSizePixels;
    private boolean locked = false;

    public CustomSizeDrawerLayout(@NonNull Context context) {
        super(context);
    }

    public CustomSizeDrawerLayout(@NonNull Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public CustomSizeDrawerLayout(@NonNull Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    public void setDimensions(int edgeSizeDP) {
        Resources resources = getContext().getResources();
        // The cast truncates toward zero: 20dp at density 2.75 gives 55px, and 15dp at density 1.5
        // gives 22 (22.5 cut down).
        edgeSizePixels = (int) (edgeSizeDP * resources.getDisplayMetrics().density);
        // Write the pixel size straight into the dragger's private edge size field
        Class viewDragHelperClass = mLeftDragger.getClass();
        Field edgeSize;
        try {
            edgeSize = viewDragHelperClass.getDeclaredField("mEdgeSize");
        } catch (NoSuchFieldException e) {
            // A missing field or a refused write is rethrown unchecked, so the call fails outright
            // instead of silently keeping the old size.
            throw new RuntimeException(e);
        }
        edgeSize.setAccessible(true);
        try {
            edgeSize.setInt(mLeftDragger, edgeSizePixels);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        Log.v(TAG, "edge size in pixels: " + edgeSizePixels);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
        // Returning false while locked keeps the layout from taking touches away from its
        // children.
        return (locked) ? false : super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return (locked) ? false : super.onTouchEvent(event);
    }

    @Override
    public void openDrawer(@NonNull View drawerView) {
        if (!locked) {
            super.openDrawer(drawerView);
        }
    }
}
