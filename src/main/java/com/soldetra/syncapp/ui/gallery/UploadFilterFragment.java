/*
 * Shows a bottom-anchored dialog where the user picks which cameras and which media types, photos
 * or videos, the gallery shows, then hands the result to GalleryFragment. The starting
 * CameraDirectoryListingFilterConfig travels in the arguments bundle, is read in onCreate, and
 * seeds the adapter and toggles in onViewCreated after injection. The inner adapter owns the set
 * of selected cameras. Both its row clicks and the toggle listener refresh the title from the
 * current selection. applyFilter builds a new config from the adapter and toggles, passes it on
 * and dismisses.
 */
package com.soldetra.syncapp.ui.gallery;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.data.CameraDirectoryListingResponse.CameraDirectoryListingFilterConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UploadFilterFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener {

    @InjectView(R.id.set_filter_button)ImageButton _setFilterButton;
    @InjectView(R.id.camera_picker) RecyclerView _recyclerView;
    @InjectView(R.id.upload_filter_title) TextView _titleTextView;
    @InjectView(R.id.select_photos_button)ToggleButton _selectPhotosButton;
    @InjectView(R.id.select_videos_button) ToggleButton _selectVideosButton;

    /**
     * Built in onViewCreated, and getFilterTitle and applyFilter read it, so neither may run
     * before the view exists.
     */
    private CameraListAdapter _cameraListAdapter;

    /**
     * Starting filter; its full camera list is reused unchanged when applyFilter builds the new
     * config.
     */
    private CameraDirectoryListingFilterConfig _config;

    /**
     * The config is stored under "cameras", the key onCreate reads back; arguments are restored
     * when the fragment is re-created, unlike constructor parameters.
     */
    public static UploadFilterFragment newInstance(CameraDirectoryListingFilterConfig config) {
        Bundle args = new Bundle();
        args.putParcelable("cameras", config);
        UploadFilterFragment uploadFilterFragment = new UploadFilterFragment();
        uploadFilterFragment.setArguments(args);
        return uploadFilterFragment;
    }

    public UploadFilterFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect if called before the dialog is created, which is why it sits
        // in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.MaterialDialogSheet);
        _config = getArguments().getParcelable("cameras");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Anchors the window to the bottom at full width and 400 dp tall, so on a screen of
        // density 2.0 that is 800 px.
        getDialog().getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = dpToPx(400);
        getDialog().getWindow().setAttributes(p);

        return inflater.inflate(R.layout.fragment_uploads_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Must run before any injected field is touched below.
        ButterKnife.inject(this, view);

        _cameraListAdapter = new CameraListAdapter(_config.getCameras(), _config.getEnabledCameras());
        _recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        _recyclerView.setAdapter(_cameraListAdapter);

        // Initial states are set before the listeners are attached, so these calls don't reach
        // onCheckedChanged.
        _selectPhotosButton.setChecked(_config.showImages());
        _selectVideosButton.setChecked(_config.showVideos());

        _selectPhotosButton.setOnCheckedChangeListener(this);
        _selectVideosButton.setOnCheckedChangeListener(this);

        updateTitle();
    }

    @OnClick(R.id.set_filter_button)
    public void applyFilter() {
        // An empty list stands for all cameras, as in getFilterTitle and the adapter's first row.
        List<String> cameras = _cameraListAdapter.getEnabledCameras();
        boolean showingPhotos = _selectPhotosButton.isChecked();
        boolean showingVideos = _selectVideosButton.isChecked();
        // Keeps the original full camera list, with the new enabled subset, then the video flag
        // before the photo flag.
        CameraDirectoryListingFilterConfig config = new CameraDirectoryListingFilterConfig(_config.getCameras(), cameras, showingVideos,
                showingPhotos);
        GalleryFragment.applyFilter(config);
        dismiss();
    }

    /**
     * Scales by screen density and truncates, so 400 dp at density 1.5 gives 600 px.
     */
    private int dpToPx(final float valueInDp) {
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps at least one media type on: with photos on and videos off, unchecking photos
        // re-checks videos. That setChecked call re-enters this listener with isChecked true,
        // which only updates the title.
        if (!isChecked) {
            if (buttonView == _selectPhotosButton) {
                if (!_selectVideosButton.isChecked()) {
                    _selectVideosButton.setChecked(true);
                }
            } else if (buttonView == _selectVideosButton) {
                if (!_selectPhotosButton.isChecked()) {
                    _selectPhotosButton.setChecked(true);
                }
            }
        }
        updateTitle();
    }

    private void updateTitle() {
        _titleTextView.setText(getFilterTitle());
    }

    private String getFilterTitle() {
        // With no camera selected the title starts with the all-cameras string and a space, then
        // the media part, for example photos & videos.
        boolean showingAll = _cameraListAdapter.getEnabledCameras().size() == 0;
        boolean showingVideo = _selectVideosButton.isChecked();
        boolean showingPhotos = _selectPhotosButton.isChecked();

        String titleDescription = "";
        if (showingAll) {
            titleDescription += getString(R.string.all_cameras) + " ";
        }
        if (showingVideo && showingPhotos) {

            titleDescription += getString(R.string.upload_filter_photos) + " & " + getString(R.string.upload_filter_videos);
        } else if (showingPhotos) {
            titleDescription += (getString(R.string.upload_filter_photos));

        } else if (showingVideo) {
            titleDescription += (getString(R.string.upload_filter_videos));
        }
        // The description fills the single argument of the viewing format string.
        return String.format(getString(R.string.upload_filter_title_text_viewing), titleDescription);
    }

    /**
     * Row 0 is a synthetic all-cameras entry and row n shows camera n-1. The selection is a set,
     * so duplicate names collapse.
     */
    class CameraListAdapter extends RecyclerView.Adapter<UploadFilterFragment.ViewHolder> {

        private List<String> _cameras;
        private Set<String> _enabledCamers;
        private int _disabledColor;
        private int _enabledColor;
        private Typeface _listTypeface;

        /**
         * Either list may be null: a null selection leaves the set empty, meaning all cameras.
         * getResources is the enclosing fragment's, so the adapter must be built while that
         * fragment is attached.
         */
        public CameraListAdapter(@Nullable List<String> cameras, @Nullable List<String> selectedCameras) {
            _enabledCamers = new HashSet<>();
            _cameras = cameras;
            if (selectedCameras != null) {
                for (String enabled : selectedCameras) {
                    _enabledCamers.add(enabled);
                }
            }
            _disabledColor = getResources().getColor(R.color.upload_filter_disabled);
            _enabledColor = getResources().getColor(R.color.white);
            // Loaded once here and shared by every row holder.
            _listTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/IntCircularPTT-Book.ttf");
        }

        @Override
        public UploadFilterFragment.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upload_filter_camera_item, parent, false);
            return new UploadFilterFragment.ViewHolder(view, _listTypeface);
        }

        @Override
        public void onBindViewHolder(UploadFilterFragment.ViewHolder holder, final int position) {
            final String camera;
            // Row 0 is highlighted only while the set is empty, that is, while all cameras are
            // shown.
            if (position == 0) {
                camera = getResources().getString(R.string.all_cameras);
                if (_enabledCamers.size() == 0) {
                    holder.cameraNameTextView.setTextColor(_enabledColor);
                } else {
                    holder.cameraNameTextView.setTextColor(_disabledColor);
                }
            } else {
                camera = _cameras.get(position - 1);
                holder.cameraNameTextView.setTextColor(_enabledCamers.contains(camera) ? _enabledColor : _disabledColor);
            }

            holder.cameraNameTextView.setText(camera);
            holder.currentPosition = position;

            final String boundCamera = camera;

            // Each bind attaches a fresh listener that captures this position and camera, so a
            // recycled holder acts on the row it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping row 0 clears the selection, and other rows toggle membership. For
                    // example, with {A} selected, tapping A empties the set, which again means all
                    // cameras.
                    if (position == 0) {
                        _enabledCamers.clear();
                    } else {
                        if (_enabledCamers.contains(boundCamera)) {
                            _enabledCamers.remove(boundCamera);
                        } else {
                            _enabledCamers.add(boundCamera);
                        }
                    }
                    // Rebinds every row because one tap can change row 0's color as well as the
                    // tapped row. The title depends on the set, so it is refreshed too.
                    notifyDataSetChanged();
                    updateTitle();
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra slot for the all-cameras row, which is the only row when the list is null.
            if (_cameras == null) {
                return 1;
            }

            return _cameras.size() + 1;
        }

        public List<String> getEnabledCameras() {
            // Returns a copy in HashSet order, not camera-list order, so changes to the result
            // don't touch the selection.
            return new ArrayList<>(_enabledCamers);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.camera_item_label)TextView cameraNameTextView;

        int currentPosition;

        /**
         * The typeface is applied once when the holder is created, not on each bind.
         */
        public ViewHolder(View itemView, Typeface typeface) {
            super(itemView);
            ButterKnife.inject(this, itemView);
            cameraNameTextView.setTypeface(typeface);
        }
    }
}
