/*
 * Paints a text onto a canvas with one shared Paint. Every setter changes the text or the Paint
 * and then calls invalidateSelf so the host view redraws. The intrinsic width and height are
 * measured from the current text and font on each call. A host that sizes itself from them must
 * query them again after a change.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Draws one line of text, centred on its bounds, with a settable size (sp), colour and typeface.
 */
public class TextDrawableAdvanced extends Drawable {

    public final Context context;
    /**
     * Used by draw and by both size measurements, so a change to size or typeface affects all
     * three.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public CharSequence text = "";

    public TextDrawableAdvanced(Context context) {
        this.context = context;
        // CENTER makes the x passed to drawText the text's horizontal middle, which is why draw
        // passes bounds.centerX().
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(CharSequence text) {
        // Null becomes empty so draw and the width measurement can call length() without a check.
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    public void setTextSize(int sp) {
        // sp is scaled by density and the user's font scale; at density 2 and font scale 1, 14 sp
        // becomes 28 px.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
            context.getResources().getDisplayMetrics()));
        invalidateSelf();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs vertically. With ascent -20, descent 6 and centerY 50, the baseline is 50 -
        // (-14/2) = 57.
        float baseline = bounds.centerY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, 0, text.length(), bounds.centerX(), baseline, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Adding 0.5 before truncating rounds to the nearest pixel: a width of 41.6 gives 42.
        return (int) (paint.measureText(text, 0, text.length()) + 0.5);
    }

    @Override
    public int getIntrinsicHeight() {
        // With a null argument, this returns the font's recommended line spacing in whole pixels.
        return paint.getFontMetricsInt(null);
    }

    @Override
    public void setAlpha(int alpha) {
        // Sets only the Paint's alpha; a later setTextColor replaces it with the new colour's own
        // alpha.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Everything around the glyphs is left transparent, so the result is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
