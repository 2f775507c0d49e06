/*
 * The activity decodes the picture through HelperImage, bounded by the screen's width and height,
 * and hands that bitmap to CropView. CropView fits it into its own bounds and keeps the frame in
 * view coordinates. On Save, getCropRect maps the frame back to pixels of that decoded bitmap, so
 * the saved file has the decoded size, not necessarily the size of the original file. imageRect
 * and the frame are empty until onSizeChanged runs, so layout must come before drawing, touching
 * or saving.
 */
package com.briterex.main.helpers.imagecropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.briterex.main.R;
import com.briterex.main.helpers.HelperImage;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crop screen. Shows the picture named by the extra "image-path" with a crop frame whose sides keep
 * the ratio aspectX : aspectY (extras "aspectX", "aspectY"; any ratio when one is missing). The
 * frame is moved by dragging it and resized by dragging its lower right corner. Save writes the
 * framed part over the same file as JPEG, scaled to aspectX x aspectY pixels when the extra
 * "scale" is true, and returns RESULT_OK with that path as "image-path". Cancel returns
 * RESULT_CANCELED.
 */
public class CropImage extends Activity {

    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";

    private static final String TAG = "CropImage";

    private String imagePath;
    private boolean scale;
    private int aspectX;
    private int aspectY;
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imagePath = extras.getString(IMAGE_PATH);
            scale = extras.getBoolean(SCALE, false);
            // Zero, the value when the extra is missing, turns off the fixed ratio in CropView and
            // also turns off scaling in saveCrop.
            aspectX = extras.getInt(ASPECT_X, 0);
            aspectY = extras.getInt(ASPECT_Y, 0);
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        bitmap = imagePath == null ? null
                : HelperImage.decodeSampledBitmapFromResource(imagePath, metrics.widthPixels, metrics.heightPixels);
        // A missing extras bundle leaves imagePath null, so it also ends here and the activity
        // returns RESULT_CANCELED without showing the view.
        if (bitmap == null) {
            Toast.makeText(this, "Couldn't open the picture", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        cropView = new CropView(this, bitmap, aspectX, aspectY);
        ((FrameLayout) findViewById(R.id.flCropArea)).addView(cropView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.btnCropDiscard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.btnCropSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });
    }

    private void saveCrop() {
        Rect area = cropView.getCropRect();
        // getCropRect always returns at least one pixel in each direction, which keeps
        // createBitmap from getting a zero width or height.
        Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
        // The aspect values double as the output size. For example, aspectX 300 and aspectY 200
        // with scale true give a 300 x 200 JPEG whatever the frame's pixel size.
        if (scale && aspectX > 0 && aspectY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, aspectX, aspectY, true);
        }
        try {
            // This overwrites the source file at imagePath, so the caller gets the cropped picture
            // back under the path it sent.
            FileOutputStream out = new FileOutputStream(imagePath);
            // The inner try closes the stream even when compress throws. The outer catch then
            // handles a failure to open, write or close the file.
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            Toast.makeText(this, "Couldn't save the picture", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        result.putExtra(IMAGE_PATH, imagePath);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The picture fitted into the view, with the crop frame over it.
     */
    static class CropView extends View {

        /**
         * Chosen on ACTION_DOWN and kept for the rest of the gesture, so a drag that starts on the
         * corner keeps resizing even if the finger crosses the frame.
         */
        private static final int NONE = 0, MOVE = 1, RESIZE = 2;

        private final Bitmap bitmap;
        private final int aspectX;
        private final int aspectY;
        private final float density;
        /**
         * The rectangle in view coordinates where the bitmap is drawn, fitted by one uniform
         * factor and centred. Every frame limit is measured against it.
         */
        private final RectF imageRect = new RectF();
        /**
         * The crop frame in view coordinates. It is kept inside imageRect by the move and resize
         * code.
         */
        private final RectF crop = new RectF();
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint shadePaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int mode = NONE;
        /**
         * The previous touch point, so each ACTION_MOVE shifts the frame by the step since the
         * last event.
         */
        private float lastX, lastY;

        CropView(Context context, Bitmap bitmap, int aspectX, int aspectY) {
            super(context);
            this.bitmap = bitmap;
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            density = context.getResources().getDisplayMetrics().density;
            shadePaint.setColor(0x99000000);
            framePaint.setColor(0xFFFFFFFF);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(2 * density);
            handlePaint.setColor(0xFFFF570A);
        }

        private boolean keepsAspect() {
            return aspectX > 0 && aspectY > 0;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // One factor for both sides keeps the picture's proportions. For example, a 1080 x
            // 1920 view and a 1000 x 500 bitmap give fit = min(1.08, 3.84) = 1.08. The image is
            // then 1080 x 540, and imageRect is (0, 690, 1080, 1230).
            float fit = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float imageW = bitmap.getWidth() * fit;
            float imageH = bitmap.getHeight() * fit;
            imageRect.set((w - imageW) / 2, (h - imageH) / 2, (w + imageW) / 2, (h + imageH) / 2);

            float cropW = imageW * 0.8f;
            float cropH = imageH * 0.8f;
            // In the example above with ratio 1:1, cropW 864 gives cropH 864. That is above 432,
            // so the frame shrinks to 432 x 432 and still fits inside 80% of both sides.
            if (keepsAspect()) {
                cropH = cropW * aspectY / aspectX;
                if (cropH > imageH * 0.8f) {
                    cropH = imageH * 0.8f;
                    cropW = cropH * aspectX / aspectY;
                }
            }
            crop.set(imageRect.centerX() - cropW / 2, imageRect.centerY() - cropH / 2,
                    imageRect.centerX() + cropW / 2, imageRect.centerY() + cropH / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
            // Four non-overlapping bands darken the picture outside the frame. The top and bottom
            // bands span the full width, and the side strips span only the frame's height.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, crop.top, shadePaint);
            canvas.drawRect(imageRect.left, crop.bottom, imageRect.right, imageRect.bottom, shadePaint);
            canvas.drawRect(imageRect.left, crop.top, crop.left, crop.bottom, shadePaint);
            canvas.drawRect(crop.right, crop.top, imageRect.right, crop.bottom, shadePaint);
            canvas.drawRect(crop, framePaint);
            canvas.drawCircle(crop.right, crop.bottom, 8 * density, handlePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float reach = 24 * density;
                    // The corner is tested before the frame's interior, so a touch near the corner
                    // resizes rather than moves. The reach is a 48 dp square centred on the drawn
                    // handle.
                    if (Math.abs(x - crop.right) <= reach && Math.abs(y - crop.bottom) <= reach) {
                        mode = RESIZE;
                    } else if (crop.contains(x, y)) {
                        mode = MOVE;
                    } else {
                        mode = NONE;
                    }
                    lastX = x;
                    lastY = y;
                    // Returning false for a touch outside the frame means the view gets no further
                    // events of that gesture.
                    return mode != NONE;
                case MotionEvent.ACTION_MOVE:
                    if (mode == MOVE) {
                        // The step is clamped between the room left on each side. For example,
                        // with crop.left 10 px from imageRect.left, a drag of -30 moves only -10,
                        // so the frame stops at the picture's edge.
                        float dx = Math.max(imageRect.left - crop.left, Math.min(x - lastX, imageRect.right - crop.right));
                        float dy = Math.max(imageRect.top - crop.top, Math.min(y - lastY, imageRect.bottom - crop.bottom));
                        crop.offset(dx, dy);
                    } else if (mode == RESIZE) {
                        resizeTo(x, y);
                    }
                    lastX = x;
                    lastY = y;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mode = NONE;
                    return true;
            }
            return super.onTouchEvent(event);
        }

        /**
         * Moves the lower right corner towards (x, y), keeping the ratio, a least size of 48 dp
         * and the frame inside the picture.
         */
        private void resizeTo(float x, float y) {
            float minSide = 48 * density;
            float maxW = imageRect.right - crop.left;
            float maxH = imageRect.bottom - crop.top;
            float w = Math.min(Math.max(x - crop.left, minSide), maxW);
            float h;
            if (keepsAspect()) {
                // With a ratio, the width is also capped so the derived height cannot pass the
                // picture's bottom. For example, ratio 4:3 and maxH 300 cap w at 400, giving h
                // 300. Near the right or bottom edge the maxW or maxH cap can make a side smaller
                // than minSide.
                w = Math.min(w, maxH * aspectX / aspectY);
                h = w * aspectY / aspectX;
            } else {
                h = Math.min(Math.max(y - crop.top, minSide), maxH);
            }
            crop.right = crop.left + w;
            crop.bottom = crop.top + h;
        }

        /**
         * The framed part in pixels of the bitmap.
         */
        Rect getCropRect() {
            // A single factor serves both axes because imageRect was scaled uniformly. In the
            // onSizeChanged example, 1000 / 1080 is about 0.926 bitmap pixels per view pixel.
            float toBitmap = bitmap.getWidth() / imageRect.width();
            int left = Math.max(0, Math.round((crop.left - imageRect.left) * toBitmap));
            int top = Math.max(0, Math.round((crop.top - imageRect.top) * toBitmap));
            int right = Math.min(bitmap.getWidth(), Math.round((crop.right - imageRect.left) * toBitmap));
            int bottom = Math.min(bitmap.getHeight(), Math.round((crop.bottom - imageRect.top) * toBitmap));
            // Rounding and clamping can make right equal left. The +1 floor keeps the rectangle at
            // least one pixel wide and high.
            return new Rect(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
        }
    }
}
