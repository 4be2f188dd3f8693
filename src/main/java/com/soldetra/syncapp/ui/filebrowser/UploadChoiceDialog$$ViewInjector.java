/*
 * Binds the dialog's views once its layout is inflated: finds the list by id and stores it in the
 * dialog, then wires the cancel button to the dialog's cancel handler.
 */
package com.soldetra.syncapp.ui.filebrowser;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;

public class UploadChoiceDialog$$ViewInjector<T extends UploadChoiceDialog>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.list, "field 'list'");
        target.list = finder.castView(view, R.id.list, "field 'list'");
        view = finder.findRequiredView(source, R.id.dialog_cancel,
                "method 'onCancelButtonClicked'");
        // The debouncing listener suppresses rapid repeat clicks, so a double tap on cancel calls
        // the handler once.
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(android.view.View view) {
                target.onCancelButtonClicked();
            }
        });
    }

    @Override
    public void reset(T target) {
        // Only the list reference is cleared; the cancel button keeps its listener.
        target.list = null;
    }
}
