/*
 * Draws a filled rectangle shape with a text label at its top-left corner, optionally outlined by
 * a border one shade darker than the fill. The static builder() returns a Builder seen as
 * IShapeBuilder. beginConfig() switches it to IConfigBuilder for text color, font and size, and
 * endConfig() switches it back. buildRect() then hands the Builder to the private constructor,
 * which copies its settings, prepares the text and border paints and measures the text once.
 * draw() reuses that measurement for the baseline, and the intrinsic size is the measured text
 * plus a density-scaled padding.
 */
package com.soldetra.syncapp.ui.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.soldetra.syncapp.SyncApplication;

public class TextDrawable extends ShapeDrawable {

    /**
     * Padding in dp that is added to the right of and below the measured text for the intrinsic
     * size; the constructor converts it to pixels once, e.g. 5dp at density 2.0 becomes 10px.
     */
    private int paddingBottomDp = 5;
    private int paddingRightDp  = 5;
    // pixels
    private int paddingBottom;
    private int paddingRight;

    private final String text;
    private int    color;
    private final int fontSize;
    /**
     * Text bounds measured once at construction; draw() uses the height as the baseline y, so the
     * glyphs sit just inside the top edge.
     */
    private int	_textStringHeight;
    private int	_textStringWidth;
    /**
     * Current text color including alpha; setAlpha rebuilds it from the stored RGB, so repeated
     * calls replace the alpha rather than compound it.
     */
    private int    _textColor;
    private final Paint      borderPaint;
    private final int        borderThickness;
    private final int        width;
    private final int        height;
    private final float      radius;
    private final RectShape  shape;
    private final Paint textPaint;

    private TextDrawable(Builder builder) {
        super(builder.shape);

        // Display metrics come from the application context, so the padding scales with device
        // density, not with the canvas.
        DisplayMetrics dm = SyncApplication.getContext().getResources().getDisplayMetrics();
        this.paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.paddingBottomDp, dm);
        this.paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.paddingRightDp, dm);

        // shape properties
        shape = builder.shape;
        height = builder.height;
        width = builder.width;
        radius = builder.radius;

        // text and color
        text = builder.toUpperCase ? builder.text.toUpperCase() : builder.text;
        color = builder.color;

        // text paint settings
        _textColor = builder.textColor;
        fontSize = builder.fontSize;
        textPaint = new Paint();
        textPaint.setColor(builder.textColor);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(builder.isBold);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(builder.font);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setStrokeWidth(builder.borderThickness);
        textPaint.setTextSize(fontSize);
        Rect textStringBounds = new Rect();
        // Null text is measured as an empty string, giving zero-sized bounds, so the intrinsic
        // size reduces to the padding alone.
        String textStringToMeasure = text == null ? "" : text;
        textPaint.getTextBounds(textStringToMeasure, 0, textStringToMeasure.length(), textStringBounds);
        _textStringHeight = textStringBounds.height();
        _textStringWidth = textStringBounds.width();

        // border paint settings
        borderThickness = builder.borderThickness;
        borderPaint = new Paint();
        borderPaint.setColor(getDarkerShade(color));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderThickness);

        // drawable paint color
        Paint paint = getPaint();
        // The inherited ShapeDrawable paint fills the shape itself, so it takes the background
        // color while textPaint draws the label.
        paint.setColor(color);
    }


    /**
     * Scales each RGB channel by 0.9 and truncates, e.g. a channel of 128 becomes 115; Color.rgb
     * makes the result fully opaque whatever the input alpha.
     */
    private int getDarkerShade(int color) {
        return Color.rgb((int) (Color.red(color) * 0.9f), (int) (Color.green(color) * 0.9f), (int) (Color.blue(color) * 0.9f));
    }

    @Override
    public void draw(Canvas canvas) {
        // The superclass paints the filled shape first, so the border and text land on top of it.
        super.draw(canvas);
        Rect r = getBounds();

        // draw border
        if (borderThickness > 0) {
            drawBorder(canvas);
        }

        // A null text is drawn as empty, matching how it is measured.
        String drawnText = text == null ? "" : text;
        float textWidth = textPaint.measureText(drawnText, 0, drawnText.length());
        // Saving and translating puts the text relative to the drawable's bounds; restoreToCount
        // removes the translation before other drawing on the same canvas.
        int count = canvas.save();
        canvas.translate(r.left, r.top);

        int fontSize;

        if (this.fontSize < 0) {
            fontSize = Math.min(width, height) / 2;
        } else {
            fontSize = this.fontSize;
        }

        // draw text
        canvas.drawText(drawnText, 0, _textStringHeight, textPaint);

        canvas.restoreToCount(count);
    }

    private void drawBorder(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        // Insetting by half the stroke width keeps the centered stroke inside the bounds:
        // thickness 4 insets by 2, so the stroke covers the outer 4px. Odd thicknesses lose the
        // half pixel to integer division.
        rect.inset(borderThickness / 2, borderThickness / 2);

        // The border follows the shape class; a RoundRectShape uses the stored radius on both
        // axes, and any other shape gets a plain rectangle.
        if (shape instanceof OvalShape) {
            canvas.drawOval(rect, borderPaint);
        } else if (shape instanceof RoundRectShape) {
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        } else {
            canvas.drawRect(rect, borderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the text paint takes the new alpha; the fill and border keep theirs. Alpha 128
        // applied to white text gives 0x80FFFFFF.
        int r = Color.red(_textColor);
        int g = Color.green(_textColor);
        int b = Color.blue(_textColor);

        int newColor = Color.argb(alpha, r, g, b);
        _textColor = newColor;

        textPaint.setColor(_textColor);

        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Like setAlpha, the filter affects only the label.
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Measured text width plus right padding, independent of the width and height copied from
        // the builder.
        return _textStringWidth + paddingRight;
    }

    @Override
    public int getIntrinsicHeight() {
        return _textStringHeight + paddingBottom;
    }

    /**
     * Start of the fluent chain, e.g.
     * builder().beginConfig().textColor(c).fontSize(px).endConfig().buildRect(text, fill).
     */
    public static IShapeBuilder builder() {
        return new Builder();
    }

    public interface IConfigBuilder {
        public IConfigBuilder textColor(int color);

        public IConfigBuilder useFont(Typeface font);

        public IConfigBuilder fontSize(int sizeInPx);

        public IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        public IConfigBuilder beginConfig();

        public TextDrawable buildRect(String text, int color);
    }

    public interface IBuilder {
    }

    /**
     * A single instance implements every step interface, so each step returns this and the
     * interfaces only limit which calls come next. Defaults are white text on gray, no border,
     * sans-serif-light, and -1 for font size, width and height.
     */
    public static class Builder implements IConfigBuilder, IShapeBuilder, IBuilder {

        // shape properties
        public  float     radius;
        public  int       textColor   = Color.WHITE;
        private String    text        = "";
        private int       color       = Color.GRAY;
        private int       borderThickness  = 0;
        private int       width       = -1;
        private int       height      = -1;
        private RectShape shape       = new RectShape();
        private Typeface  font        = Typeface.create("sans-serif-light", Typeface.NORMAL);
        private int       fontSize    = -1;
        private boolean   isBold      = false;
        private boolean   toUpperCase = false;

        private Builder() {
        }

        @Override
        public IConfigBuilder textColor(int color) {
            this.textColor = color;
            return this;
        }

        @Override
        public IConfigBuilder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        @Override
        public IConfigBuilder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        public IBuilder rect() {
            this.shape = new RectShape();
            return this;
        }

        @Override
        public TextDrawable buildRect(String text, int color) {
            // The shape is reset to a plain RectShape before building, replacing any earlier shape
            // on this Builder.
            rect();
            return build(text, color);
        }

        public TextDrawable build(String text, int color) {
            this.color = color;
            // Text and color are stored on the Builder, so reusing it overwrites them; the
            // constructor copies every value it needs.
            this.text = text;
            return new TextDrawable(this);
        }

    }

}
