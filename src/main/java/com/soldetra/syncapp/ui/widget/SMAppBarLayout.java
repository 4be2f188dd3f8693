/*
 * An AppBarLayout subclass that keeps its own list of weak references to offset listeners, next to
 * the superclass registration, so that its behavior can notify them when it moves the bar itself.
 * SMAppBarBehavior passes nested scrolling, flings and touch handling to the superclass only while
 * its enabled flag is set. setEnabled first collapses or expands the bar, then stores the flag.
 * collapse and expand set the behavior's top/bottom offset, either animated or at once, and then
 * call dispatchOffsetUpdates, which reads the layout's mListeners. SMScrollingViewBehavior places
 * the scrolling child below the app bar's visible part plus an adjustable top space.
 */
package com.soldetra.syncapp.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CoordinatorLayout applies SMAppBarBehavior to this view when its layout params name no other
 * behavior.
 */
@CoordinatorLayout.DefaultBehavior(SMAppBarLayout.SMAppBarBehavior.class)
public class SMAppBarLayout extends AppBarLayout {

  /**
   * Weak references, so a registration here does not keep a listener alive. The list is read only
   * by SMAppBarBehavior.dispatchOffsetUpdates.
   */
  private List<WeakReference<OnOffsetChangedListener>> mListeners;

  public SMAppBarLayout(Context context) {
    super(context);
    mListeners = new ArrayList<WeakReference<OnOffsetChangedListener>>();
  }

  public SMAppBarLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    mListeners = new ArrayList<WeakReference<OnOffsetChangedListener>>();
  }

  @Override
  public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
    // The superclass registration happens even for a duplicate; only the local list skips it.
    super.addOnOffsetChangedListener(listener);
    int z = mListeners.size();
    // Duplicates are found by identity, so the same listener added twice is stored once.
    for (int i = 0; i < z; i++) {
      WeakReference<OnOffsetChangedListener> ref = mListeners.get(i);
      if (ref != null && ref.get() == listener) {
        return;
      }
    }
    mListeners.add(new WeakReference<OnOffsetChangedListener>(listener));
  }

  @Override
  public void removeOnOffsetChangedListener(OnOffsetChangedListener listener) {
    super.removeOnOffsetChangedListener(listener);
    // Besides removing the given listener, this pass drops entries whose referent has already been
    // collected.
    Iterator<WeakReference<OnOffsetChangedListener>> i = mListeners.iterator();
    while (i.hasNext()) {
      WeakReference<OnOffsetChangedListener> ref = i.next();
      AppBarLayout.OnOffsetChangedListener item = ref.get();
      if (item == listener || item == null) {
        i.remove();
      }
    }
  }

  public static class SMAppBarBehavior extends AppBarLayout.Behavior {
    /**
     * Starts true, so the bar scrolls normally until setEnabled(false, ...) is called.
     */
    private boolean _enabled = true;

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
      // While disabled, consumed is left untouched, so the scrolling child keeps the whole scroll
      // distance and the bar stays where it is.
      if (_enabled) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
      }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
      if (_enabled) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
      }
    }

    public void setEnabled(boolean enabled, final CoordinatorLayout coordinatorLayout, final AppBarLayout appBarLayout, boolean animated) {
      if (!enabled) {
        // The bar is moved before the flag is stored; collapse and expand do not read the flag.
        collapse(coordinatorLayout, appBarLayout, animated);
      } else {
        expand(coordinatorLayout, appBarLayout, animated);
      }
      this._enabled = enabled;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
      // Returning false declines the touch, so a disabled bar cannot be dragged.
      return _enabled ? super.onTouchEvent(parent, child, ev) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
      return _enabled ? super.onInterceptTouchEvent(parent, child, ev) : false;
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
      return _enabled ? super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed) : false;
    }

    public boolean isEnabled() {
      return _enabled;
    }

    public void collapse(final CoordinatorLayout coordinatorLayout, final AppBarLayout appBarLayout, boolean animated) {
      if (animated) {
        // Animates from the current offset to the fully collapsed one over 250 ms. For example,
        // with offset 0 and a total scroll range of 200, the offset runs 0 to -200, and listeners
        // are notified on every frame.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(getTopAndBottomOffset(), -appBarLayout.getTotalScrollRange()).setDuration(250);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            SMAppBarBehavior.this.setTopAndBottomOffset((Integer) animation.getAnimatedValue());
            SMAppBarBehavior.this.dispatchOffsetUpdates(appBarLayout);
          }
        });
        valueAnimator.start();
      } else {
        SMAppBarBehavior.this.setTopAndBottomOffset(-appBarLayout.getTotalScrollRange());
        SMAppBarBehavior.this.dispatchOffsetUpdates(appBarLayout);
      }
    }

    public void expand(final CoordinatorLayout coordinatorLayout, final AppBarLayout appBarLayout, boolean animated) {
      if (animated) {
        // Animates back to offset 0, which is fully expanded.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(getTopAndBottomOffset(), 0).setDuration(250);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          SMAppBarBehavior.this.setTopAndBottomOffset((Integer)animation.getAnimatedValue());
          SMAppBarBehavior.this.dispatchOffsetUpdates(appBarLayout);
        }
      });
      valueAnimator.start();
      } else {
        SMAppBarBehavior.this.setTopAndBottomOffset(0);
        SMAppBarBehavior.this.dispatchOffsetUpdates(appBarLayout);
      }
    }

    private void dispatchOffsetUpdates(AppBarLayout layout) {
      // Precondition: the layout must be an SMAppBarLayout, or this cast throws
      // ClassCastException.
      final SMAppBarLayout myLayout = (SMAppBarLayout) layout;
      final List<WeakReference<OnOffsetChangedListener>> listeners = myLayout.mListeners;
      final int z = listeners.size();
      for (int i = 0; i < z; i++) {
        final WeakReference<AppBarLayout.OnOffsetChangedListener> ref = listeners.get(i);
        final AppBarLayout.OnOffsetChangedListener listener;
        if(ref != null) {
          listener = ref.get();
        } else {
          listener = null;
        }
        if (listener != null) {
          // Each live listener receives the offset that was just set by collapse or expand.
          listener.onOffsetChanged(layout, getTopAndBottomOffset());
        }
      }
    }
  }

  public static class SMScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {
    private int _topSpace = 0;

    public SMScrollingViewBehavior(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
      boolean value =  super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
      return value;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
      final CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) dependency.getLayoutParams()).getBehavior();
      if (behavior instanceof AppBarLayout.Behavior) {
        int appBarOffset = ((AppBarLayout.Behavior) behavior).getTopAndBottomOffset();
        int appBarHeight = dependency.getHeight();
        int childHeight = parent.getHeight() - child.getHeight();
        // The child sits at the bar's height plus its (non-positive) offset plus the extra top
        // space. For example, height 168, offset -100 and top space 16 give 84.
        setTopAndBottomOffset(dependency.getHeight() + appBarOffset + _topSpace);
      }
      return false;
    }

    /**
     * Recomputes the position at once, so the caller must pass the current parent, child and app
     * bar dependency.
     */
    public void setTopSpace(int topSpace, CoordinatorLayout parent, View child, View dependency) {
      _topSpace = topSpace;
      onDependentViewChanged(parent, child, dependency);
    }
  }
}
