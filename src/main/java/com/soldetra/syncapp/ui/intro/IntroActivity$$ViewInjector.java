/*
 * Connects the intro screen's two buttons to IntroActivity. inject finds each required view in the
 * source and attaches a debouncing click listener that calls the matching target method. reset has
 * nothing to clear, because no view references are stored on the target.
 */
package com.soldetra.syncapp.ui.intro;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

public class IntroActivity$$ViewInjector<T extends com.soldetra.syncapp.ui.intro.IntroActivity>
        implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws with this description if the id is missing, so the layout must
        // be inflated, with both buttons, before injection runs.
        view = finder.findRequiredView(source, R.id.welcome_get_started_button, "method 'onGetStartedButtonClicked'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.onGetStartedButtonClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.welcome_learn_more_button, "method 'onLearnMoreButtonClicked'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.onLearnMoreButtonClicked();
                    }
                });
    }

    @Override public void reset(T target) {
    }
}
