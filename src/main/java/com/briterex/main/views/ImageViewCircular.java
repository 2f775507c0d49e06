package com.briterex.main.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image as a circle: the largest circle that fits the view, filled
 * with the image scaled to cover it and centred.
 */
public class ImageViewCircular extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();

    // The shader is rebuilt when the image (the bitmap of a BitmapDrawable, which ImageView
    // reuses for setImageBitmap, or else the drawable) or the view size changes.
    private Object shaderSource = null;
    private int shaderWidth = 0, shaderHeight = 0;

    public ImageViewCircular(Context context) {
        super(context);
    }

    public ImageViewCircular(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewCircular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }

        Object source = drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null
                ? ((BitmapDrawable) drawable).getBitmap() : drawable;
        if (source != shaderSource || width != shaderWidth || height != shaderHeight) {
            buildShader(source, width, height);
        }

        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        canvas.drawCircle(cx, cy, Math.min(width, height) / 2f, paint);
    }

    private void buildShader(Object source, int width, int height) {
        Bitmap bitmap;
        if (source instanceof Bitmap) {
            bitmap = (Bitmap) source;
        } else {
            // Any other drawable is rendered at the view's size first.
            Drawable drawable = (Drawable) source;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }

        // Centre-crop the bitmap onto the circle's square.
        float diameter = Math.min(width, height);
        float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f,
                getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);

        shaderSource = source;
        shaderWidth = width;
        shaderHeight = height;
    }
}
