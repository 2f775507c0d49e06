/*
 * Shows one image file full screen, taken from the "image_path" extra. A path containing ".gif" is
 * decoded on a background thread into a Movie for the GifView; any other path is decoded into a
 * Bitmap sampled to the screen size for the plain ImageView. A progress bar stays visible from the
 * start of the decode until its result is shown.
 */
package com.briterex.main.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.briterex.main.R;
import com.briterex.main.helpers.HelperImage;
import com.briterex.main.views.GifView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ActivityImageViewFullScreen extends AppCompatActivity {

    private ProgressBar pbLoadFullImage;
    /**
     * Screen size in pixels, set in onCreate before the task starts and used as the target size of
     * the bitmap decode.
     */
    private int screenWidth = 0,screenHeight = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view_full_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView view = (ImageView) findViewById(R.id.ivFullScreen);
        GifView gifView = (GifView) findViewById(R.id.gifViewFullScreen);
        pbLoadFullImage = (ProgressBar) findViewById(R.id.pbLoadFullImage);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        String imagePath = getIntent().getStringExtra("image_path");
        // contains, not endsWith, so ".gif" anywhere in the path picks the GIF route.
        if(imagePath.contains(".gif")){
            new BitmapWorkerTask(gifView).execute(imagePath);
        }else{
            new BitmapWorkerTask(view).execute(imagePath);
        }

     }

    /**
     * The result type is Object because the decode yields either a Movie or a Bitmap.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Object> {
        private String imagePath = null;
        private ImageView imageView = null;
        private boolean isGif = false;
        public BitmapWorkerTask(ImageView view) {
            imageView = view;
            // The view type chosen in onCreate decides the decode path, so the task needs no
            // separate flag from its caller.
            if(imageView instanceof GifView){
                isGif = true;
            }else{
                isGif = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoadFullImage.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(String... parameter) {
            imagePath = parameter[0];

            if (isGif) {
                InputStream  stream = null;
                try {
                    // Buffers 16 KB and marks it, so Movie.decodeStream can reset within the first
                    // 16 KB. If the file is missing, stream stays null and that null is passed to
                    // the decoder.
                    stream = new BufferedInputStream(new FileInputStream(new File(imagePath)), 16 * 1024);
                    stream.mark(16 * 1024);
                } catch (FileNotFoundException e) {
                    Log.e("ActivityImageViewFullScreen", e.toString());
                }
                Movie movie = Movie.decodeStream(stream);
                try {
                    if (stream != null) stream.close();
                } catch (IOException e) {
                    Log.e("ActivityImageViewFullScreen", e.toString());
                }
                return movie;
            }
            // Decodes a bitmap sampled down toward the screen width and height.
            return HelperImage.decodeSampledBitmapFromResource(imagePath, screenWidth, screenHeight);
        }

        @Override
        protected void onPostExecute(Object imageMap) {
            pbLoadFullImage.setVisibility(View.GONE);
            // Chooses by result type: a Movie goes to the GifView, and anything else, including
            // null, is set as the bitmap.
            if(imageMap instanceof Movie){
                ((GifView)imageView).setDecodedMovie((Movie) imageMap, "activity_full_screen");
            }else{
                imageView.setImageBitmap((Bitmap)imageMap);
            }

        }
    }
}
