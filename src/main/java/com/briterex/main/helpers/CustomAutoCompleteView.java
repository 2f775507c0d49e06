package com.briterex.main.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * This auto complete textview allow us to filter the result with
 * all the items on the adapter. Check the method <code>performFiltering</code>
 *
 */
public class CustomAutoCompleteView extends AutoCompleteTextView {

    public CustomAutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteView(Context context) {
        super(context);
    }


    @Override
    protected void replaceText(CharSequence text) {
        super.replaceText(text);
    }

    /**
     * Filters with an empty text, so the list always shows all the items.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering("", keyCode);
    }

}
