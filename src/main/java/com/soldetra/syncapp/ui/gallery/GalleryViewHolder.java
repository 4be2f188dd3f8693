/*
 * Renders one gallery grid cell: a thumbnail loaded with Glide over a randomly chosen grey
 * placeholder, plus video, not-uploaded and selection markers. Selection state lives in the
 * checkbox's selected flag and is drawn only while the cell is in selection mode, so
 * setInSelectionMode has to be called before setSelected. Toggling reports to a
 * SelectionChangedListener and the fullscreen button to a FullscreenClickListener, both set by the
 * adapter.
 */
package com.soldetra.syncapp.ui.gallery;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.devbrackets.android.recyclerext.adapter.viewholder.ClickableViewHolder;
import com.soldetra.syncapp.R;

import java.util.Random;

public class GalleryViewHolder extends ClickableViewHolder {

    @InjectView(R.id.image) ImageView imageview;
    @InjectView(R.id.selected_checkbox) CheckBox checkbox;
    @InjectView(R.id.checkmark) View checkmark;
    @InjectView(R.id.is_video) View isVideoView;
    @InjectView(R.id.open_fullscreen) View openFullscreen;
    @InjectView(R.id.not_uploaded) View notUploadedImageView;
    @InjectView(R.id.local_file_marker) View localFileMarker;
    @InjectView(R.id.just_uploaded_marker) View justUploadedMarker;

    /**
     * Shared by all cells: the shades array is loaded once by the first holder built and reused
     * for every placeholder.
     */
    @NonNull private static Random _random = new Random();
    private static TypedArray _greySquareShades;

    private boolean inSelectionMode = false;

    @Nullable private SelectionChangedListener _selectionChangedListener;
    @Nullable private FullscreenClickListener _fullscreenClickListener;

    public static GalleryViewHolder newInstance(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                         .inflate(R.layout.uploads_grid_item, parent, false);
        return new GalleryViewHolder(v);
    }

    public GalleryViewHolder(View itemView) {
        super(itemView);
        ButterKnife.inject(this, itemView);
        if (_greySquareShades == null) {
            _greySquareShades = itemView.getResources()
                    .obtainTypedArray(R.array.photo_view_blank_shades);
        }
    }

    public void setFullscreenClickListener(@Nullable FullscreenClickListener fullscreenClickListener) {
        _fullscreenClickListener = fullscreenClickListener;
        // The listener is read from the field at click time, so a null listener leaves the button
        // inert instead of failing.
        openFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_fullscreenClickListener != null) {
                    _fullscreenClickListener.onFullscreenClick(GalleryViewHolder.this);
                }
            }
        });
    }

    public void setSelectionChangedListener(@Nullable SelectionChangedListener selectionChangedListener) {
        _selectionChangedListener = selectionChangedListener;
    }

    /**
     * The placeholder shows while the image loads; the priority lets local thumbnails go ahead of
     * remote ones.
     */
    public void loadImage(Uri remoteCacheId, Priority priority) {
        Glide.with(itemView.getContext())
                .load(remoteCacheId)
                .priority(priority)
                .placeholder(getColorDrawable())
                .into(imageview);
    }

    public void setDisplayAsVideo(boolean video) {
        isVideoView.setVisibility(video ? View.VISIBLE : View.GONE);
    }

    public void setInSelectionMode(boolean inSelectMode) {
        inSelectionMode = inSelectMode;
        // The fullscreen button is shown only in selection mode, where a plain tap selects instead
        // of opening the item.
        openFullscreen.setVisibility(inSelectionMode ? View.VISIBLE : View.GONE);
    }

    public void toggleSelection() {
        // The current state is read from the checkbox; outside selection mode setSelected keeps it
        // unselected, and the listener hears only about changes made in selection mode.
        boolean isNextSelected = !checkbox.isSelected();
        setSelected(isNextSelected);
        if (inSelectionMode && _selectionChangedListener != null) {
            _selectionChangedListener.onSelectionChanged(isNextSelected, this);
        }
    }

    public void setSelected(boolean selected) {
        // A cell looks selected only in selection mode: dimmed to 30 percent opacity with the
        // checkmark shown. Otherwise it is fully opaque with no checkmark, whatever the argument.
        boolean hasSelection = selected && inSelectionMode;
        itemView.setAlpha(hasSelection ? 0.3f : 1);
        checkmark.setVisibility(hasSelection ? View.VISIBLE : View.GONE);
        checkbox.setSelected(hasSelection);
    }

    public void setUploaded(boolean uploaded) {
        notUploadedImageView.setVisibility(uploaded ? View.GONE : View.VISIBLE);
    }

    @Nullable
    private Drawable getColorDrawable() {
        // nextInt can be negative, so the remainder can be too; abs maps it into 0 to length minus
        // 1. With 3 shades, -7 % 3 is -1, giving index 1.
        return _greySquareShades.getDrawable(Math.abs(_random.nextInt() % _greySquareShades.length()));
    }

    interface SelectionChangedListener {
        /**
         * Receives the new selected state after a toggle made in selection mode.
         */
        void onSelectionChanged(boolean selected, GalleryViewHolder viewHolder);
    }

    interface FullscreenClickListener {
        void onFullscreenClick(GalleryViewHolder viewHolder);
    }
}
