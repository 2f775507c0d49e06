/*
 * Stand-in for RingProgressBar of the HotBitmapGG "RingProgressBar" library
 * (io.netopen.hotbitmapgg.library.view). Why: the library is published only on JitPack, which
 * this workplace does not reach. A plain View that draws its progress (0..100) as an arc on a ring.
 * No custom XML attributes: size and visibility come from the android: attributes of the layout.
 */
package io.netopen.hotbitmapgg.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring-shaped progress indicator. The chat adapter animates it through the "progress" property
 * (ObjectAnimator.ofInt(bar, "progress", from, to)), so setProgress(int)/getProgress() are public.
 */
public class RingProgressBar extends View {

    private static final int MAX = 100;
    /** Light translucent track so the ring shows on photos and on plain bubbles alike. */
    private static final int RING_COLOR = 0x66BDBDBD;
    /** Progress arc: solid blue. */
    private static final int PROGRESS_COLOR = 0xFF1E88E5;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RingProgressBar(Context context) {
        this(context, null);
    }

    public RingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(RING_COLOR);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(PROGRESS_COLOR);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Sets the progress, kept within 0..100, and redraws.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = ringPaint.getStrokeWidth() / 2;
        float left = getPaddingLeft() + half;
        float top = getPaddingTop() + half;
        float right = getWidth() - getPaddingRight() - half;
        float bottom = getHeight() - getPaddingBottom() - half;
        float size = Math.min(right - left, bottom - top);
        if (size <= 0) {
            return;
        }
        float cx = (left + right) / 2;
        float cy = (top + bottom) / 2;
        oval.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        canvas.drawArc(oval, -90, 360f * getProgress() / MAX, false, progressPaint);
    }
}
