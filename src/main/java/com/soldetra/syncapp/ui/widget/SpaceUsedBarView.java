/*
 * A horizontal bar that draws up to three touching line segments (space used, DVR used, empty)
 * whose coordinates come from a SpaceUsedModel. setSpaceUsed updates the model and requests a
 * redraw. onSizeChanged gives the model the usable width and sets the clip rectangle. onDraw asks
 * the model for line coordinates at half the usable height and draws them inside the clip.
 */
package com.soldetra.syncapp.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.util.Log;

public class SpaceUsedBarView extends View {

  public static final String TAG = Log.getLogTag(SpaceUsedBarView.class);

  private Paint _spaceUsedPaint;
  private Paint _dvrUsedPaint;
  private Paint _emptySpanPaint;

  private Rect _contentRect = new Rect();
  private int _usableWidth;
  private int _usableHeight;
  private SpaceUsedModel _viewModel = new SpaceUsedModel();
  private SpaceUsedModel.Ranges _ranges;
  /**
   * Field initializers run before the constructor body, so the metrics are ready when the bar
   * height is computed.
   */
  private DisplayMetrics _displayMetrics = getResources().getDisplayMetrics();

  public SpaceUsedBarView(Context context) {
    this(context, null);
  }

  public SpaceUsedBarView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);

    // A 6 dp line thickness converted to pixels, for example 12 px at density 2.0. It is used as
    // the stroke width of every paint.
    float barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, this._displayMetrics);
    initPaints(barHeight);

    // Makes sure onDraw is invoked for this view.
    setWillNotDraw(false);

    if (isInEditMode()) {
      // Sample values so the layout editor shows all three segments: 30% used, 40% DVR, 30% empty.
      setSpaceUsed(0.3d, 0.4d);
    }
  }

  public SpaceUsedBarView(Context context, @Nullable AttributeSet attrs, int defStyle) {
    this(context, attrs);
  }

  public void setSpaceUsed(@Nullable Double space, @Nullable Double dvr) {
    // A null space hides the view but keeps its layout slot. A null dvr is passed to the model,
    // which then draws no DVR segment.
    if (space == null) {
      //hide this view
      setVisibility(INVISIBLE);
    } else {
      setVisibility(VISIBLE);
      _viewModel.setSpaceUsed(space, dvr);
      // postInvalidate, unlike invalidate, may be called from a non-UI thread.
      postInvalidate();
    }
  }

  private void initPaints(float barHeight) {
    _spaceUsedPaint = new Paint();
    // ORing in 0xFF000000 forces full opacity whatever alpha the color resource carries.
    _spaceUsedPaint.setColor(0xFF000000 | ContextCompat.getColor(getContext(), R.color.space_used_bar_sm));
    _spaceUsedPaint.setStrokeWidth(barHeight);

    _dvrUsedPaint = new Paint();
    _dvrUsedPaint.setColor(0xFF000000 | ContextCompat.getColor(getContext(), R.color.space_used_bar_dvr));
    _dvrUsedPaint.setStrokeWidth(barHeight);

    _emptySpanPaint = new Paint();
    _emptySpanPaint.setColor(0xFF000000 | ContextCompat.getColor(getContext(), R.color.space_used_bar_grey));
    _emptySpanPaint.setStrokeWidth(barHeight);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Clip to the padded content area before drawing the lines
    int clipRestoreCount = canvas.save();
    canvas.clipRect(_contentRect);
    // Integer division before widening, so a usable height of 21 gives 10.0.
    float y = _usableHeight / 2;
    // The model throws IllegalStateException if setSpaceUsed has never been called, so drawing
    // needs a non-null space first. Edit mode supplies one in the constructor.
    _ranges = _viewModel.loadDrawingBuffer(y);
    drawRecordingRangesUnclipped(canvas);
    canvas.restoreToCount(clipRestoreCount);
  }

  private void drawRecordingRangesUnclipped(Canvas canvas) {
    // Four floats are one line (x0, y0, x1, y1). The space-used buffer always holds exactly one
    // line.
    canvas.drawLines(_ranges.spaceUsedBuffer, 0, 4, _spaceUsedPaint);

    // The DVR and empty buffers are zero-length when the model has no such range, so those
    // segments are skipped.
    if (_ranges.dvrUsedBuffer != null && _ranges.dvrUsedBuffer.length > 0) {
      canvas.drawLines(_ranges.dvrUsedBuffer, 0, 4, _dvrUsedPaint);
    }

    if (_ranges.emptyBuffer != null && _ranges.emptyBuffer.length > 0) {
      canvas.drawLines(_ranges.emptyBuffer, 0, 4, _emptySpanPaint);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    int xpad = (getPaddingLeft() + getPaddingRight());
    int ypad = (getPaddingTop() + getPaddingBottom());
    this._usableWidth = w - xpad;
    this._usableHeight = h - ypad;

    // The model scales its 0 to 1 fractions by this padded width.
    _viewModel.setScreenInfo(_usableWidth);

    // include the padding so the rect is in the view's absolute frame of reference
    _contentRect.set(getPaddingLeft(), getPaddingTop(), (getWidth() - getPaddingRight()), (getHeight() - getPaddingBottom()));
  }
}
