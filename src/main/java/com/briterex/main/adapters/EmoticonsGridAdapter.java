/*
 * Backs one grid page of emoticons. Each item is a drawable resource name that is looked up by
 * name to get its image. Tapping an image hands that name to KeyClickListener. getView reuses
 * recycled cells through a ViewHolder tag.
 */
package com.briterex.main.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.briterex.main.R;

import java.util.List;

/**
 * Adapter for the emoticons in the emoticons type.
 */
public class EmoticonsGridAdapter extends BaseAdapter {
    /**
     * Drawable resource names, in the order the grid shows them.
     */
    private List<String> emoticonsNames = null;
    private int pageNumber = -1;
    private Context mContext = null;
    /**
     * Holds the last resolved resource id, so the NotFoundException handler can log it.
     */
    private int pathId = 0;

    KeyClickListener mListener = null;

    public interface KeyClickListener {
        /**
         * Receives the emoticon's drawable name, not its position.
         */
        void keyClickedIndex(String index);
    }

    public EmoticonsGridAdapter(Context context, List<String> ic, int page, KeyClickListener listener) {
        mContext = context;
        emoticonsNames = ic;
        pageNumber = page;
        mListener = listener;
    }

    private static class ViewHolder {
        ImageView imageView;
    }

    @Override
    public int getCount() {
        return emoticonsNames.size();
    }

    @Override
    public String getItem(int position) {
        return emoticonsNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.emoticons_item, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final String indexItem = emoticonsNames.get(position);
        try {
            // getIdentifier returns 0 when no drawable has that name. ContextCompat.getDrawable
            // then throws NotFoundException, which is caught and logged with the id. In that case
            // the cell keeps whatever image and listener it already had.
            pathId = mContext.getResources().getIdentifier(indexItem, "drawable", mContext.getPackageName());
            Drawable drawable = ContextCompat.getDrawable(mContext, pathId);
            holder.imageView.setImageDrawable(drawable);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.keyClickedIndex(indexItem);
                }
            });

        } catch (Resources.NotFoundException nf) {
            Log.e("EmoticonGrid", String.valueOf(pathId));
        } catch (NullPointerException ne) {

        }
        return convertView;
    }

}
