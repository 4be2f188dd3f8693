/*
 * Turns a used-space fraction and an optional DVR fraction into up to three consecutive segments
 * on a 0 to 1 scale, then into pixel line coordinates for Canvas.drawLines. setSpaceUsed builds
 * the ranges and sizes their buffers, setScreenInfo supplies the pixel width, and
 * loadDrawingBuffer fills the buffers at a given y.
 */
package com.soldetra.syncapp.ui.widget;

import android.support.annotation.Nullable;

public class SpaceUsedModel {

  /**
   * Each buffer has length 4 when its range exists and 0 otherwise; the space buffer always has
   * length 4.
   */
  static class Ranges {
    public float[] spaceUsedBuffer;
    public float[] dvrUsedBuffer;
    public float[] emptyBuffer;

    private Range spaceRange;
    private Range dvrRange;
    private Range emptyRange;
  }

  private static class Range {
    private final float start;
    private final float end;

    private Range(float start, float end) {
      this.start = start;
      this.end = end;
    }
  }

  private int _physicalScreenWidthPixels;

  private Ranges _ranges;

  public SpaceUsedModel() {
  }

  public void setSpaceUsed(double spaceUsedD, @Nullable Double dvrUsedD) {
    float spaceUsed = (float) spaceUsedD;
    Ranges ranges = new Ranges();
    // Space is capped at 1 so its segment never passes the right edge.
    ranges.spaceRange = new Range(0, Math.min(spaceUsed, 1));
    // Example: space 0.3 with dvr 0.4 gives space 0 to 0.3, DVR 0.3 to 0.7 and empty 0.7 to 1.
    // Space 0.8 with dvr 0.5 gives DVR 0.8 to 1 and no empty range. Space of 1 or more gives
    // neither.
    if (dvrUsedD != null && spaceUsed < 1f) {
      float dvrUsed = (float) dvrUsedD.doubleValue();
      ranges.dvrRange = new Range(Math.min(spaceUsed, 1f), Math.min(spaceUsed + dvrUsed, 1f));
      if (spaceUsed + dvrUsed < 1f) {
        // empty
        ranges.emptyRange = new Range(spaceUsed + dvrUsed, 1f);
      }
    } else if (spaceUsed < 1f) {
      // empty
      ranges.emptyRange = new Range(spaceUsed, 1f);
    }
    ranges.spaceUsedBuffer = new float[4];
    ranges.dvrUsedBuffer = new float[ranges.dvrRange != null ? 4 : 0];
    ranges.emptyBuffer = new float[ranges.emptyRange == null ? 0 : 4];
    _ranges = ranges;
  }

  public void setScreenInfo(int screenWidthPixels) {
    // Zero is accepted; only a negative width throws.
    if (screenWidthPixels >= 0) {
      _physicalScreenWidthPixels = screenWidthPixels;
    } else {
      throw new IllegalStateException("screen width must be > 0");
    }
  }

  // for the drawLines method, each pair act as pairs of ending points,
  // so 4 number is one line.
  public Ranges loadDrawingBuffer(float yPos) {
    if (_ranges != null) {
      fillbuffer(_ranges.spaceUsedBuffer, 0, yPos, _ranges.spaceRange);
      if (_ranges.dvrRange != null) {
        fillbuffer(_ranges.dvrUsedBuffer, 0, yPos, _ranges.dvrRange);
      }
      if (_ranges.emptyRange != null) {
        fillbuffer(_ranges.emptyBuffer, 0, yPos, _ranges.emptyRange);
      }
      return _ranges;
    } else {
      // setSpaceUsed was never called
      throw new IllegalStateException("attempting to get line buffers on an invalid window");
    }
  }

  private void fillbuffer(float[] buffer, int offset, float yPos, Range range) {
    // Example: width 400, range 0.3 to 0.7 and y 10 fill [120, 10, 280, 10]. Every caller passes
    // offset 0, so only the first line slot is written.
    buffer[(offset * 4)] = screenspace(range.start);
    buffer[offset * 4 + 1] = yPos;
    buffer[offset * 4 + 2] = screenspace(range.end);
    buffer[offset * 4 + 3] = yPos;
  }

  // convert 0-1 float coordinates to screen pixels
  private float screenspace(float start) {
    // Linear scaling with no clamping, so fractions below 0 map to negative x.
    return _physicalScreenWidthPixels * start;
  }
}
