/*
 * RecyclerView adapter listing the recipients chosen so far for a new group. Each row shows the
 * name, contact and photo, plus a delete button that calls CreateGroup.delete with that row's
 * contact text. The context sits in a static field so the static ViewHolder's click listener can
 * reach it. That means the most recently built adapter's context is the one used, and it must be a
 * CreateGroup.
 */
package com.briterex.main.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.activities.CreateGroup;
import com.briterex.main.helpers.GrpSearchModel;
import com.briterex.main.views.ImageViewCircular;

import java.util.List;

public class NewGroupRecepientsAdapter extends RecyclerView.Adapter {
    public static Context context;
    private List<GrpSearchModel> recipients;
    /**
     * These view types tell real recipients apart from null entries in the list.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    float displayDensity;

    public NewGroupRecepientsAdapter(Context context, List<GrpSearchModel> recipients, RecyclerView recyclerView) {
        this.recipients = recipients;
        NewGroupRecepientsAdapter.context = context;
        // The density is kept to size the fallback avatar at 55dp.
        displayDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries get VIEW_PROG. Only VIEW_ITEM gets a commonViewHolder, and the instanceof
        // check in onBindViewHolder leaves other holders unbound.
        return recipients.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_group_autocomplete_items, parent, false);
            vh = new commonViewHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof commonViewHolder) {
            // Failures while filling the row are printed, not thrown, so one bad record does not
            // stop the list.
            GrpSearchModel recipient = recipients.get(position);
            try {
                ((commonViewHolder) holder).contact.setText(String.valueOf(recipient.contact));
                ((commonViewHolder) holder).name.setText(recipient.contact_name);
                ((commonViewHolder) holder).btnDelete.setVisibility(View.VISIBLE);

                if (recipient.bitmap != null) {
                    byte[] decodedByteArray = Base64.decode(recipient.bitmap, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length);
                    ((commonViewHolder) holder).image.setImageBitmap(decodedByte);
                } else {

                    // At density 2.0, 55 × 2 + 0.5 truncates to 110 px.
                    int width = (int) (55 * displayDensity + 0.5f);
                    int height = (int) (55 * displayDensity + 0.5f);
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rs_cont_avatar);
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    ((commonViewHolder) holder).image.setImageBitmap(bitmap);
                }

                ((commonViewHolder) holder).recipient = recipient;


            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count includes any null entries.
        return recipients.size();
    }

    /**
     * The delete button's listener is set once per holder. It reads the contact text at click
     * time, so a recycled holder deletes whichever recipient it currently shows.
     */
    public static class commonViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView contact;
        public ImageViewCircular image;
        public GrpSearchModel recipient;
        public Button btnDelete;

        public commonViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.textViewItem);
            contact = (TextView) view.findViewById(R.id.contact);
            image = (ImageViewCircular) view.findViewById(R.id.ivUserPhoto);
            btnDelete = (Button) view.findViewById(R.id.delete);
            // The recipient is identified by the displayed contact text, which onBindViewHolder
            // set from String.valueOf(recipient.contact).
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CreateGroup) context).delete(contact.getText().toString());
                }
            });
        }
    }
}
