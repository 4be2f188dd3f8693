/*
 * Binds a gallery header's month label, year label and root view by id into its view holder,
 * failing if any of them is missing, and clears all three references on reset.
 */
package com.soldetra.syncapp.ui.gallery;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;

public class GalleryHeaderViewHolder$$ViewInjector<T extends GalleryHeaderViewHolder>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.month_name, "field 'monthTextView'");
        target.monthTextView = finder.castView(view, R.id.month_name, "field 'monthTextView'");
        view = finder.findRequiredView(source, R.id.year, "field 'yearTextView'");
        target.yearTextView = finder.castView(view, R.id.year, "field 'yearTextView'");
        view = finder.findRequiredView(source, R.id.root, "field 'root'");
        target.root = finder.castView(view, R.id.root, "field 'root'");
    }

    @Override
    public void reset(T target) {
        // Reset drops the references so the holder no longer points at its views.
        target.monthTextView = null;
        target.yearTextView = null;
        target.root = null;
    }
}
