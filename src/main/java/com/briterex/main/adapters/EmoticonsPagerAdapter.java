/*
 * Serves the six emoticon tabs of a ViewPager. Page 0 shows the recently used emoticons stored in
 * shared preferences. Pages 1 to 5 show fixed, consecutive slices of the full name list passed in.
 * Each page inflates its own grid with a new EmoticonsGridAdapter, and all pages share the one
 * click listener. Because getItemPosition returns POSITION_NONE, every page is rebuilt when the
 * data set changes, so the recent page reloads its stored set.
 */
package com.briterex.main.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.briterex.main.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Of the 6 types of emoticons. each pager will be
 * linked to each type and will have a view&adapter
 * of it's own.
 */
public class EmoticonsPagerAdapter extends PagerAdapter {
    private List<String> emoticons = null;
    /**
     * This must match the number of position branches in instantiateItem, 0 through 5.
     */
    private static final int NO_OF_TABS = 6;
    private FragmentActivity mActivity = null;
    EmoticonsGridAdapter.KeyClickListener mListener = null;

    public EmoticonsPagerAdapter(FragmentActivity activity, List<String> ic, EmoticonsGridAdapter.KeyClickListener listener) {
        emoticons = ic;
        mActivity = activity;
        mListener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = mActivity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.emoticons_grid, null);
        GridView grid = (GridView) layout.findViewById(R.id.emoticons_grid);

        int startIndex, endIndex;

        // Names come from the string set "set_emos". A set keeps no order, so the grid shows them
        // in the set's iteration order. If nothing is stored, the grid gets no adapter and the
        // page stays empty.
        if (position == 0) {
            // recently used emoticons are stored in shared preferences as a set
            SharedPreferences emosSP = mActivity.getSharedPreferences("sp_emoticons", Context.MODE_PRIVATE);
            Set<String> recentEmosSet = emosSP.getStringSet("set_emos", null);
            ArrayList<String> recentEmos;
            if (recentEmosSet != null) {
                recentEmos = new ArrayList<>(recentEmosSet);
                EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(mActivity.getApplicationContext(), recentEmos, position, mListener);
                grid.setAdapter(adapter);
            }
        } else if (position == 1) {
            // Slices use an exclusive end: page 1 takes indexes 0–205 (206 names), page 2 206–341,
            // page 3 342–638, page 4 639–989 and page 5 990–1210. The list therefore needs at
            // least 1211 names, or get throws IndexOutOfBoundsException.
            startIndex = 0;
            endIndex = 206;
            List<String> Recent = new ArrayList<>();

            for (int i = startIndex; i < endIndex; i++) {
                Recent.add(emoticons.get(i));
            }
            EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(mActivity.getApplicationContext(), Recent, position, mListener);
            grid.setAdapter(adapter);
        } else if (position == 2) {
            startIndex = 206;
            endIndex = 342;
            List<String> People = new ArrayList<>();
            for (int i = startIndex; i < endIndex; i++) {
                People.add(emoticons.get(i));
            }
            EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(mActivity.getApplicationContext(), People, position, mListener);
            grid.setAdapter(adapter);
        } else if (position == 3) {
            startIndex = 342;
            endIndex = 639;

            List<String> Nature = new ArrayList<>();
            for (int i = startIndex; i < endIndex; i++) {
                Nature.add(emoticons.get(i));
            }
            EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(mActivity.getApplicationContext(), Nature, position, mListener);
            grid.setAdapter(adapter);
        } else if (position == 4) {
            startIndex = 639;
            endIndex = 990;
            List<String> Places = new ArrayList<>();
            for (int i = startIndex; i < endIndex; i++) {
                Places.add(emoticons.get(i));
            }
            EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(mActivity.getApplicationContext(), Places, position, mListener);
            grid.setAdapter(adapter);
        } else if (position == 5) {
            startIndex = 990;
            endIndex = 1211;
            List<String> Objects = new ArrayList<>();
            for (int i = startIndex; i < endIndex; i++)
                Objects.add(emoticons.get(i));
            EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(mActivity.getApplicationContext(), Objects, position, mListener);
            grid.setAdapter(adapter);
        }
        // The inflated page is both added to the pager and returned as its key. isViewFromObject
        // matches it by identity, and destroyItem removes that same view.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return NO_OF_TABS;
    }

    @Override
    public int getItemPosition(Object object) {
        // This makes the pager discard and recreate pages whenever notifyDataSetChanged is called.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
