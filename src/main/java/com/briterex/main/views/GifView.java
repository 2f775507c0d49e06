package com.briterex.main.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that plays a decoded GIF Movie. Without a movie it is a plain ImageView, so a
 * placeholder bitmap can be shown while the GIF is decoded.
 *
 * The second argument of setDecodedMovie names the screen showing the GIF: "adapter" (a chat
 * bubble) fills the view and crops the GIF like the bubble's photos; "multi_choice",
 * "multi_choice_large" and "activity_full_screen" show the whole GIF centred in the view.
 */
public class GifView extends ImageView {

    private static final String CALLER_ADAPTER = "adapter";

    private Movie movie = null;
    private String caller = null;
    private long movieStart = 0;

    public GifView(Context context) {
        super(context);
        init();
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Movie.draw needs a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Starts playing movie from its first frame; null stops playing and drops the previous
     * movie, leaving the view to its image drawable.
     */
    public void setDecodedMovie(Movie movie, String caller) {
        this.movie = movie;
        this.caller = caller;
        this.movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Wraps to the GIF's own size where the layout leaves the size open.
        int width = movie.width() + getPaddingLeft() + getPaddingRight();
        int height = movie.height() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }

        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        // A single-frame GIF reports no duration.
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int viewWidth = getWidth() - left - getPaddingRight();
        int viewHeight = getHeight() - top - getPaddingBottom();
        float scaleX = (float) viewWidth / movie.width();
        float scaleY = (float) viewHeight / movie.height();
        float scale = CALLER_ADAPTER.equals(caller) ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);

        canvas.save();
        canvas.clipRect(left, top, left + viewWidth, top + viewHeight);
        canvas.translate(left + (viewWidth - movie.width() * scale) / 2f, top + (viewHeight - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();

        if (duration > 0 && isShown()) {
            invalidate();
        }
    }
}
