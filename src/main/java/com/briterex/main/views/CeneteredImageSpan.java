package com.briterex.main.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Image span drawn vertically centred on the text of its line instead of sitting on the
 * baseline. The caller sets the drawable's bounds (the emoticons use text size + 7 px).
 */
public class CeneteredImageSpan extends ImageSpan {

    public CeneteredImageSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect rect = getDrawable().getBounds();

        if (fm != null) {
            // Grow the line only as far as the image sticks out above or below the text.
            Paint.FontMetricsInt paintFm = paint.getFontMetricsInt();
            int centerY = (paintFm.ascent + paintFm.descent) / 2;
            int half = rect.height() / 2;

            fm.ascent = Math.min(paintFm.ascent, centerY - half);
            fm.descent = Math.max(paintFm.descent, centerY + rect.height() - half);
            fm.top = Math.min(paintFm.top, fm.ascent);
            fm.bottom = Math.max(paintFm.bottom, fm.descent);
        }

        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();

        // y is the baseline; the middle of the text lies at y + (ascent + descent) / 2.
        int transY = y + (fm.ascent + fm.descent) / 2 - drawable.getBounds().height() / 2;

        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
