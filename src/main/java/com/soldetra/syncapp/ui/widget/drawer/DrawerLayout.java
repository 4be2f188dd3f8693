package com.soldetra.syncapp.ui.widget.drawer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;

import java.lang.reflect.Field;

/**
 * The support DrawerLayout with its left edge ViewDragHelper handed to subclasses as mLeftDragger,
 * so they can tune the drag edge.
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout implements DrawerLayoutImpl {
    protected final ViewDragHelper mLeftDragger;

    public DrawerLayout(@NonNull Context context) {
        this(context, null);
    }

    public DrawerLayout(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            // The support class keeps its dragger private; it is read once after construction.
            Field leftDragger = android.support.v4.widget.DrawerLayout.class.getDeclaredField("mLeftDragger");
            leftDragger.setAccessible(true);
            mLeftDragger = (ViewDragHelper) leftDragger.get(this);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
