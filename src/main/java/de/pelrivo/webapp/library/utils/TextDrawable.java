/*
 * A Drawable that draws a fixed text in white at 15sp, centred on its bounds. The intrinsic size
 * is measured once in the constructor from the same paint, so layouts can size the drawable to the
 * text. Alpha and colour filter go to the paint. Opacity is translucent because only the glyphs
 * are painted.
 */
package de.pelrivo.webapp.library.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class TextDrawable extends Drawable {

    public Paint paint;
    public int intrinsicWidth;
    public int intrinsicHeight;
    public CharSequence text;

    public TextDrawable(Resources res, CharSequence text) {

        this.text = text;

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(Color.WHITE);
        this.paint.setTextAlign(Paint.Align.CENTER);
        float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                res.getDisplayMetrics());
        this.paint.setTextSize(fontSize);

        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 41.6 becomes
        // 42. Changing text later does not update this size.
        this.intrinsicWidth = (int) (this.paint.measureText(this.text, 0, this.text.length()) + 0.5);
        // With a null argument, getFontMetricsInt returns the recommended line spacing in pixels,
        // used as the height.
        this.intrinsicHeight = this.paint.getFontMetricsInt(null);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // drawText's y is the baseline. The text is centred horizontally by Align.CENTER, but its
        // baseline sits on the vertical centre, so the glyphs appear above the middle.
        canvas.drawText(this.text, 0, this.text.length(), bounds.centerX(), bounds.centerY(), this.paint);
    }

    @Override public int getIntrinsicHeight() {
        return this.intrinsicHeight;
    }

    @Override public int getIntrinsicWidth() {
        return this.intrinsicWidth;
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter filter) {
        this.paint.setColorFilter(filter);
    }
}
