package com.briterex.main.views;

import android.content.Context;

/**
 * Divider for the profile screen's menu list: its rows hold text only, so the line spans the
 * row with a 16 dp margin on both sides.
 */
public class RecyclerProfileViewDivider extends RecyclerViewDivider {

    public RecyclerProfileViewDivider(Context context) {
        super(context, 16, 16);
    }
}
