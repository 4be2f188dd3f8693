/*
 * Base for RxFragment screens with a collapsing app bar, where subclasses supply the root
 * CoordinatorLayout and the AppBarLayout. Helpers switch the progress UI through the app bar's
 * custom behavior, style SmoothProgressBar instances, and draw the toolbar title. Title text and
 * color are kept in fields and rendered together as a TextDrawable set as the toolbar logo, so
 * changing either rebuilds it. updateTitleOnAppBarChanged fades that logo as the app bar
 * collapses, so a title must be set before it is called.
 */
package com.soldetra.syncapp.ui.shared;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import butterknife.InjectView;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.ui.widget.SMAppBarLayout;
import com.soldetra.syncapp.ui.widget.SMUploadProgressView;
import com.soldetra.syncapp.ui.widget.TextDrawable;
import com.soldetra.syncapp.util.Log;
import com.trello.rxlifecycle.components.support.RxFragment;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Provides a base class for fragments including progress bars and toolbar titles
 */
public abstract class SMContentFragment extends RxFragment {
    private static final String TAG = Log.getLogTag(SMContentFragment.class);

    /**
     * Source-retention marker for progress bar style values; it declares none, and
     * setProgressBarStyle takes a plain int.
     */
    @Retention( RetentionPolicy.SOURCE )
    public @interface ProgressBarStyle {
    }

    private String _titleText;
    private int _titleColor;

    @InjectView(R.id.upload_progress_view)
    protected SMUploadProgressView _uploadProgressView;

    //region SMContentFragment Methods

    protected abstract CoordinatorLayout getRootLayout();

    protected abstract AppBarLayout getAppBar();

    @Nullable
    protected SMAppBarLayout.SMAppBarBehavior getAppBarBehavior() {
        CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) getAppBar().getLayoutParams();
        // Returns whatever behavior the layout params hold, null if none; any other behavior type
        // fails the cast with a ClassCastException.
        return (SMAppBarLayout.SMAppBarBehavior) appBarLayoutParams.getBehavior();
    }

    protected void setProgressUiVisible(final boolean visible, final boolean animated) {
        // The behavior change is queued on the app bar's message queue, so the behavior and root
        // layout are looked up when the runnable runs, not now.
        getAppBar().post(new Runnable() {
            @Override
            public void run() {
                SMAppBarLayout.SMAppBarBehavior behavior = getAppBarBehavior();
                if (behavior == null) {
                    Log.e(TAG, "Set progress ui visibility to " + visible + " with null app bar behavior!");
                    return;
                }

                behavior.setEnabled(visible, getRootLayout(), getAppBar(), animated);
            }
        });

        // The upload view is told right away, before the posted behavior change has run.
        if (visible) {
            _uploadProgressView.onViewWillShow();
        } else {
            _uploadProgressView.onViewWillHide();
        }
    }

    protected void setProgressBarStyle(SmoothProgressBar progessBar, int progressBarStyle, boolean indeterminate) {
        progessBar.setSmoothProgressDrawableSectionsCount(2);

        // Converts 250 dp to pixels for the current density, e.g. 500 px at a density of 2.0.
        final int separatorLength = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                250,
                getResources().getDisplayMetrics()
        );
        progessBar.setSmoothProgressDrawableSeparatorLength(separatorLength);
        progessBar.setIndeterminate(indeterminate);

        // Styles 0 and 2 use orange and style 1 the offline color; any other value keeps the
        // current color, though section count, separator and indeterminate are still applied.
        if (progressBarStyle == 0) {
            progessBar.setSmoothProgressDrawableColor(getResources().getColor(R.color.branetra_orange));
            return;
        }

        if (progressBarStyle == 1) {
            progessBar.setSmoothProgressDrawableColor(getResources().getColor(R.color.offline_progress_bar_background));
            return;
        }

        if (progressBarStyle == 2) {
            progessBar.setSmoothProgressDrawableColor(getResources().getColor(R.color.branetra_orange));
        }
    }

    protected void setTitleColor(@ColorInt int color, Toolbar toolbar) {
        _titleColor = color;
        updateTitleTextView(toolbar);
    }

    protected void setTitleText(String text, Toolbar toolbar) {
        _titleText = text;
        updateTitleTextView(toolbar);
    }

    /**
     * Sets the alpha of the docked title drawable
     *
     * @param alpha value between 0 (transparent), and 255 (opaque)
     */
    protected void setTitleAlpha(int alpha, Toolbar toolbar) {
        // Expects a logo to exist, as set by updateTitleTextView; the alpha is changed on that
        // drawable and the drawable is set back on the toolbar.
        Drawable titleDrawable = toolbar.getLogo();
        titleDrawable.setAlpha(alpha);
        toolbar.setLogo(titleDrawable);
    }

    protected void updateTitleTextView(Toolbar toolbar) {
        final DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 18 sp in pixels via scaledDensity, e.g. 36 px at a scaled density of 2.0, so the title
        // follows the user's font scale.
        final int textSize = (int) (18 * dm.scaledDensity);

        // The typeface is loaded from assets again on every title update.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IntCircularPTT-Bold.ttf");

        TextDrawable titleText = TextDrawable.builder()
                .beginConfig().textColor(_titleColor).fontSize(textSize).useFont(typeFace).endConfig()
                .buildRect(_titleText, 0);

        // The title is drawn as a TextDrawable and shown as the toolbar logo.
        toolbar.setLogo(titleText);
    }

    protected void updateTitleOnAppBarChanged(AppBarLayout appBar, Toolbar toolbar, int verticalOffset) {
        int appBarHeight = appBar.getHeight();
        int toolbarHeight = toolbar.getHeight();

        // Alpha is the share of the collapsible distance already scrolled: app bar 300, toolbar
        // 100 and offset -100 give 100 / 200 = 0.5, so alpha is 127. If the app bar is no taller
        // than the toolbar, nothing can collapse and the title stays fully opaque.
        if (appBarHeight > toolbarHeight) {
            double totalOffsetDistance = (double) (appBarHeight - toolbarHeight);
            double verticalOffsetPercent = Math.abs(verticalOffset) / totalOffsetDistance;
            int titleAlpha = (int) (255 * verticalOffsetPercent);
            setTitleAlpha(titleAlpha, toolbar);
        } else {
            setTitleAlpha(255, toolbar);
        }
    }

    //endregion
}
