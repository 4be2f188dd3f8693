/*
 * Binds the eight views of a gallery grid cell by id into its view holder: the image and selection
 * checkbox are cast to their widget types, while the markers and fullscreen button are kept as
 * plain views. Each lookup fails if its view is missing from the layout, and reset clears every
 * reference.
 */
package com.soldetra.syncapp.ui.gallery;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;

public class GalleryViewHolder$$ViewInjector<T extends GalleryViewHolder>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The image view receives Glide thumbnails; the checkbox's selected flag holds the
        // selection state that toggleSelection reads.
        view = finder.findRequiredView(source, R.id.image, "field 'imageview'");
        target.imageview = finder.castView(view, R.id.image, "field 'imageview'");
        view = finder.findRequiredView(source, R.id.selected_checkbox, "field 'checkbox'");
        target.checkbox = finder.castView(view, R.id.selected_checkbox, "field 'checkbox'");
        view = finder.findRequiredView(source, R.id.checkmark, "field 'checkmark'");
        target.checkmark = view;
        view = finder.findRequiredView(source, R.id.is_video, "field 'isVideoView'");
        target.isVideoView = view;
        view = finder.findRequiredView(source, R.id.open_fullscreen, "field 'openFullscreen'");
        target.openFullscreen = view;
        view = finder.findRequiredView(source, R.id.not_uploaded, "field 'notUploadedImageView'");
        target.notUploadedImageView = view;
        // The two markers below are shown or hidden by the adapter for local and just-uploaded
        // files.
        view = finder.findRequiredView(source, R.id.local_file_marker, "field 'localFileMarker'");
        target.localFileMarker = view;
        view = finder.findRequiredView(source, R.id.just_uploaded_marker, "field 'justUploadedMarker'");
        target.justUploadedMarker = view;
    }

    @Override
    public void reset(T target) {
        target.imageview = null;
        target.checkbox = null;
        target.checkmark = null;
        target.isVideoView = null;
        target.openFullscreen = null;
        target.notUploadedImageView = null;
        target.localFileMarker = null;
        target.justUploadedMarker = null;
    }
}
