package com.briterex.main.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import com.briterex.main.helpers.EmoticonHelper;

/**
 * TextView that shows the emoji of its text as the app's emoticon images, the way the chat
 * input shows them while typing. Messages travel as plain Unicode, so every emoji that has an
 * entry in EmoticonHelper.mapEmoticonsCodes is covered with a CeneteredImageSpan of its
 * drawable. Other spans of the text are kept.
 */
public class EmoticonTextView extends TextView {

    public EmoticonTextView(Context context) {
        super(context);
    }

    public EmoticonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoticonTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Same size as the emoticons in the chat input: text size + 7 px.
        int size = (int) getTextSize() + 7;
        String str = text.toString();
        int i = 0;

        while (i < str.length()) {
            int codePoint = str.codePointAt(i);
            int next = i + Character.charCount(codePoint);
            String name = EmoticonHelper.mapEmoticonsCodes.get(str.substring(i, next));

            if (name != null) {
                Drawable drawable = ContextCompat.getDrawable(getContext(),
                        getResources().getIdentifier(name, "drawable", getContext().getPackageName()));
                drawable.setBounds(0, 0, size, size);
                builder.setSpan(new CeneteredImageSpan(drawable), i, next, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i = next;
        }

        super.setText(builder, type == BufferType.EDITABLE ? type : BufferType.SPANNABLE);
    }
}
