/*
 * Holds the month and year labels of a gallery section header and adjusts them when the adapter
 * binds it: it sets their text sizes in pixels and switches the header between a fixed height and
 * its normal height. Views are bound by the injector in the constructor.
 */
package com.soldetra.syncapp.ui.gallery;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.devbrackets.android.recyclerext.adapter.viewholder.ClickableViewHolder;
import com.soldetra.syncapp.R;

public class GalleryHeaderViewHolder extends ClickableViewHolder {

    @InjectView(R.id.month_name) TextView monthTextView;
    @InjectView(R.id.year) TextView yearTextView;
    @InjectView(R.id.root) UploadDateHeaderView root;

    public static GalleryHeaderViewHolder newInstance(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                         .inflate(R.layout.gallery_header, parent, false);
        return new GalleryHeaderViewHolder(v);
    }

    public GalleryHeaderViewHolder(View itemView) {
        super(itemView);
        ButterKnife.inject(this, itemView);
    }

    public void setFontSizes(int monthFontSize, int yearFontSize) {
        // Sizes are raw pixels, so the user's font scale setting does not change them.
        monthTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, monthFontSize);
        yearTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, yearFontSize);
    }

    public void setDisplayAsSquare(boolean displayAsSquare) {
        // With true the root takes the photos_date_bar dimension as its height; with false the
        // override is removed. Layout is requested because a recycled header may change height.
        if (displayAsSquare) {
            root.overrideViewHeight(
                    root.getContext().getResources().getDimensionPixelSize(R.dimen.photos_date_bar));
        }
        else {
            root.clearHeightOverride();
        }
        itemView.requestLayout();
    }
}
