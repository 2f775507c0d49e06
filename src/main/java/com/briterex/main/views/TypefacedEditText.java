/*
 * Gives an EditText the shared Roboto Light typeface in each of its constructors, after the
 * superclass has applied its XML attributes, so a typeface set in XML is replaced. The Typeface
 * object comes from the cache in TypefacedTextView.
 */
package com.briterex.main.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in the app's Roboto Light font (assets/Roboto-Light.ttf).
 */
public class TypefacedEditText extends EditText {

    public TypefacedEditText(Context context) {
        super(context);
        setTypeface(TypefacedTextView.getRobotoLight(context));
    }

    public TypefacedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypefacedTextView.getRobotoLight(context));
    }

    public TypefacedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(TypefacedTextView.getRobotoLight(context));
    }
}
