/*
 * EMVideoView drives these controls by calling showLoading, finishLoading and updatePlaying, and a
 * tap on it calls show. Each show or hideDelayed first removes the pending hide runnable, so only
 * the latest delay counts.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the ExoMedia 2 library, which is not served: only the members this app calls.
 * The controls over an EMVideoView: title, sub title and description, a loading wheel, and the
 * previous, play/pause and next buttons. Play/pause drives the video view; while the video plays
 * the controls hide a moment after they are shown.
 */
public class VideoControls extends LinearLayout {
  private static final long HIDE_DELAY = 2000;
  private final EMVideoView videoView;
  private final TextView title;
  private final TextView subTitle;
  private final TextView description;
  private final ProgressBar loadingWheel;
  private final ImageButton previousButton;
  private final ImageButton playPauseButton;
  private final ImageButton nextButton;
  private final Runnable hide = () -> setVisibility(GONE);

  public VideoControls(Context context, EMVideoView videoView) {
    super(context);
    this.videoView = videoView;
    setOrientation(VERTICAL);
    setBackgroundColor(0x88000000);
    title = addText();
    subTitle = addText();
    description = addText();
    loadingWheel = new ProgressBar(context);
    loadingWheel.setVisibility(GONE);
    addView(loadingWheel);
    LinearLayout buttons = new LinearLayout(context);
    buttons.setGravity(Gravity.CENTER);
    previousButton = addButton(buttons, android.R.drawable.ic_media_previous);
    playPauseButton = addButton(buttons, android.R.drawable.ic_media_play);
    nextButton = addButton(buttons, android.R.drawable.ic_media_next);
    addView(buttons);
    playPauseButton.setOnClickListener(v -> {
      if (videoView.isPlaying()) {
        videoView.pause();
      } else {
        videoView.start();
      }
      show();
    });
  }

  private TextView addText() {
    TextView text = new TextView(getContext());
    text.setTextColor(0xffffffff);
    addView(text);
    return text;
  }

  private ImageButton addButton(LinearLayout row, int icon) {
    ImageButton button = new ImageButton(getContext());
    button.setImageResource(icon);
    row.addView(button);
    return button;
  }

  public void setTitle(CharSequence text) {
    title.setText(text);
  }

  public void setSubTitle(CharSequence text) {
    subTitle.setText(text);
  }

  public void setDescription(CharSequence text) {
    description.setText(text);
  }

  public void setPreviousButtonEnabled(boolean enabled) {
    previousButton.setEnabled(enabled);
  }

  public void setNextButtonEnabled(boolean enabled) {
    nextButton.setEnabled(enabled);
  }

  /** Shows the loading wheel in place of the play/pause button. */
  public void showLoading() {
    loadingWheel.setVisibility(VISIBLE);
    playPauseButton.setVisibility(GONE);
    show();
  }

  public void finishLoading() {
    loadingWheel.setVisibility(GONE);
    playPauseButton.setVisibility(VISIBLE);
  }

  public void updatePlaying(boolean playing) {
    playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    if (playing && getVisibility() == VISIBLE) {
      hideDelayed(HIDE_DELAY);
    }
  }

  public void show() {
    removeCallbacks(hide);
    setVisibility(VISIBLE);
    if (videoView.isPlaying()) {
      hideDelayed(HIDE_DELAY);
    }
  }

  public void hideDelayed(long delay) {
    removeCallbacks(hide);
    postDelayed(hide, delay);
  }
}
