/*
 * A panel showing upload progress. It inflates its own layout, binds its views with ButterKnife,
 * and shows preview bitmaps alternately in two image views inside a ViewFlipper that fades between
 * them. An offline flag switches the panel to offline text and a different background. While the
 * flag is set, setImage ignores bitmaps and setFilesRemaining clears the subtitle. onViewWillHide
 * and onViewWillShow fade an image screen out or in.
 */
package com.soldetra.syncapp.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.soldetra.syncapp.R;

public class SMUploadProgressView extends RelativeLayout {
    @InjectView(R.id.upload_progress_total_remaining)
    TextView _remainingUploadsTextView;
    @InjectView(R.id.upload_progress_subtitle)
    TextView _subtitleTextView;

    @InjectView(R.id.preview_one)
    ImageView _previewImageOne;
    @InjectView(R.id.preview_two)
    ImageView _previewImageTwo;
    @InjectView(R.id.preview_flipper)
    ViewFlipper _previewFlipper;
    @InjectView(R.id.image_screen)
    View _imageScreen;

    /**
     * -1 until the first image arrives; after that it is 0 or 1, naming the image view that holds
     * the latest bitmap.
     */
    private int currentPreview = -1;
    private boolean _isOffline;

    public SMUploadProgressView(Context context) {
        this(context, null);
    }

    public SMUploadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must complete before any setter is called, because the bound fields stay null until
        // injection.
        init();
    }

    public SMUploadProgressView(Context context, AttributeSet attrs, int defStyle) {
        // The defStyle argument is not used.
        this(context, attrs);
    }

    private void init() {
        // Inflating with this as the parent attaches the layout and returns this view itself,
        // which then serves as the injection source.
        View contentView = inflate(getContext(), R.layout.view_monkey_upload_progress, this);
        ButterKnife.inject(this, contentView);

        _previewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        _previewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
    }

    public void setImage(Bitmap image) {
        if (!_isOffline) {
            // Trace: the first image goes into view one with no flip. The second goes into view
            // two followed by showNext, and the third into view one followed by showPrevious,
            // alternating from then on. Each new bitmap is loaded into the hidden child before the
            // flip, so the fade reveals it.
            if (currentPreview == -1) {
                _previewImageOne.setImageBitmap(image);
                currentPreview = 0;
            } else if (currentPreview == 0) {
                _previewImageTwo.setImageBitmap(image);
                _previewFlipper.showNext();
                currentPreview = 1;
            } else {
                _previewImageOne.setImageBitmap(image);
                _previewFlipper.showPrevious();
                currentPreview = 0;
            }
        }
    }

    public void setFilesRemaining(int filesRemaining) {
        if(!_isOffline) {
            _remainingUploadsTextView.setText(String.valueOf(filesRemaining));
            _subtitleTextView.setText(getResources().getString(R.string.upload_view_items_left));
        }
        else{
            // While offline, the count view keeps the offline title and only the subtitle is
            // cleared.
            _subtitleTextView.setText(null);
        }
    }

    public void setShowOfflineInfo(boolean showOfflineInfo){

        // Stored first, so that later setImage and setFilesRemaining calls see the new mode.
        _isOffline = showOfflineInfo;

        if(showOfflineInfo){
            _previewFlipper.setVisibility(INVISIBLE);
            _remainingUploadsTextView.setText(getResources().getString(R.string.offline_title));
            _subtitleTextView.setText(getResources().getString(R.string.offline_info));
            setBackgroundColor(getResources().getColor(R.color.offline_progress_bar_background));
        } else{
            _previewFlipper.setVisibility(VISIBLE);
            // Going back online blanks both texts until the next setFilesRemaining call.
            _remainingUploadsTextView.setText(null);
            _subtitleTextView.setText(null);
            setBackgroundColor(getResources().getColor(R.color.actionbar_background));
        }
    }

    public void onViewWillHide(){
        // Releases both bitmaps. currentPreview is left as it is, so the next image continues the
        // alternation.
        _previewImageOne.setImageBitmap(null);
        _previewImageTwo.setImageBitmap(null);
        _imageScreen.animate().alpha(0);
    }

    public void onViewWillShow(){
        _imageScreen.animate().alpha(1);
    }
}
