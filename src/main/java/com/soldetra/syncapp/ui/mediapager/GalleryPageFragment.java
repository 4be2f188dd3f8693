/*
 * Base for pager pages that need a host for clicks and selection state. onAttach takes the host
 * from the parent fragment first, then from the activity, and onDetach drops it. While no host is
 * attached, the helpers fall back to doing nothing, -1 or false. onCreate reads the mode and
 * selection name from the arguments, so every page must be created with an arguments bundle.
 */
package com.soldetra.syncapp.ui.mediapager;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.soldetra.syncapp.data.model.FileObject;
import com.trello.rxlifecycle.components.support.RxFragment;

/**
 * Base class for gallery pages that forwards clicks it doesn't handle to its host
 */
public class GalleryPageFragment extends RxFragment {

    @Nullable
    private GalleryPageHost _galleryPageHost;
    protected String _selectionName;
    protected int _mode;

    protected void onUnhandledClick() {
        if (_galleryPageHost != null) {
            _galleryPageHost.onNonHandledClick();
        }
    }

    protected int getSelectionCheckDrawable() {
        return _galleryPageHost != null ? _galleryPageHost.getSelectionStateDrawableResource() : -1;
    }

    protected boolean getIsSelected( FileObject fileObject ) {
        // With mode 0 the host is never asked, and the page reports itself as unselected.
        return _mode != 0 && _galleryPageHost != null && _galleryPageHost.getIsSelected( fileObject );
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach( activity );

        Fragment parentFragment = getParentFragment();

        // First, try the parent fragment
        if (parentFragment instanceof GalleryPageHost) {
            _galleryPageHost = (GalleryPageHost) parentFragment;

        // Then try the parent activity
        } else if (activity instanceof GalleryPageHost) {

            _galleryPageHost = (GalleryPageHost) activity;

        } else {
            // A page attached with no host in either place fails right away instead of ignoring
            // clicks.
            throw new ClassCastException(activity.toString() + " must implement UnhandledTouchListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        Bundle bundle = getArguments();
        // A missing "mode" key yields 0, which turns off selection in getIsSelected.
        _mode = bundle.getInt("mode");
        _selectionName = bundle.getString("selection");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        _galleryPageHost = null;
    }

    public interface GalleryPageHost {

        void onNonHandledClick( );

        int getSelectionStateDrawableResource();

        boolean getIsSelected( FileObject fileObject );
    }
}
