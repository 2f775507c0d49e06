/*
 * Gives a TextView one lazily loaded Roboto Light typeface in each constructor. The static
 * getRobotoLight cache is also used by TypefacedEditText, so both kinds of view share one Typeface
 * object.
 */
package com.briterex.main.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's Roboto Light font (assets/Roboto-Light.ttf).
 */
public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context) {
        super(context);
        setTypeface(getRobotoLight(context));
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getRobotoLight(context));
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(getRobotoLight(context));
    }

    /**
     * Null until the first typefaced view is built, then kept for the life of the process.
     */
    private static Typeface robotoLight = null;

    /**
     * Loaded once and shared by every typefaced view.
     */
    static synchronized Typeface getRobotoLight(Context context) {
        // The method is synchronized, so two threads building views at once can't both read the
        // font file. Only the first caller's context is used to read it.
        if (robotoLight == null) {
            robotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        }
        return robotoLight;
    }
}
