/*
 * Shows each ProfileSubMenu of the given list as one RecyclerView row, with its title in a light
 * font. Each row is inflated once with the screen's click listener attached, then rebound to other
 * positions as the list scrolls, so the tag set at bind time is what ties a click to its item.
 */
package com.briterex.main.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.helpers.ProfileSubMenu;

import java.util.List;

/**
 * Rows of the sub-menu in MyProfile (e.g. "My Groups"). A tap on a row goes to the listener
 * given by the screen; the row's view carries its ProfileSubMenu as tag.
 */
public class AdapterProfileSubMenu extends RecyclerView.Adapter<AdapterProfileSubMenu.ViewHolder> {

    private LayoutInflater inflater = null;
    private List<ProfileSubMenu> data;
    private View.OnClickListener onClickListener;
    private Typeface tfRobotoLight = null;

    public AdapterProfileSubMenu(Context context, List<ProfileSubMenu> data, View.OnClickListener onClickListener) {
        this.data = data;
        this.onClickListener = onClickListener;
        inflater = LayoutInflater.from(context);
        // Loaded once here so that binding a row never reads the font asset again.
        tfRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_profile_sub_menu, parent, false);
        // Attached at creation because the holder is reused for other positions; the tag, not the
        // listener, tells which item was tapped.
        view.setOnClickListener(onClickListener);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProfileSubMenu subMenu = data.get(position);
        holder.tvTitle.setText(subMenu.getTitle());
        holder.tvTitle.setTypeface(tfRobotoLight);
        // Replaced on every bind, so a recycled row reports the item it now shows.
        holder.itemView.setTag(subMenu);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvSubMenuTitle);
        }
    }
}
