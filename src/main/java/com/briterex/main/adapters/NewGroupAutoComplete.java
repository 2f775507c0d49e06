/*
 * Autocomplete list adapter for group creation that shows contact suggestions from a
 * GrpSearchModel array. Each row shows the contact name, the contact value and a photo. The photo
 * is decoded from base64, or it is the default avatar scaled to 55dp. The context passed in must
 * be the CreateGroup activity.
 */
package com.briterex.main.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.activities.CreateGroup;
import com.briterex.main.helpers.GrpSearchModel;
import com.briterex.main.views.ImageViewCircular;

public class NewGroupAutoComplete extends ArrayAdapter<GrpSearchModel> {

    final String TAG = "AutocompleteCustomArrayAdapter.java";

    Context mContext;
    int layoutResourceId;
    /**
     * getView reads rows straight from this array by position.
     */
    GrpSearchModel data[] = null;
    float displayDensity;

    public NewGroupAutoComplete(Context mContext, int layoutResourceId, GrpSearchModel[] data) {

        super(mContext, layoutResourceId, data);

        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
        // getView casts the context to CreateGroup.
        displayDensity = mContext.getResources().getDisplayMetrics().density;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        try {
            if (row == null) {
                // A recycled row is reused as is; only a null row is inflated.
                LayoutInflater inflater = ((CreateGroup) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }

            GrpSearchModel objectItem = data[position];

            TextView textViewItem = (TextView) row.findViewById(R.id.textViewItem);
            TextView textviewMobileNumber = (TextView) row.findViewById(R.id.contact);
            ImageViewCircular ivUserPhoto = (ImageViewCircular) row.findViewById(R.id.ivUserPhoto);

            textviewMobileNumber.setText(objectItem.contact);
            if (objectItem.bitmap != null) {
                byte[] decodedStr = Base64.decode(objectItem.bitmap, Base64.DEFAULT);
                ivUserPhoto.setImageBitmap(BitmapFactory.decodeByteArray(decodedStr, 0, decodedStr.length));
            } else {
                // dp becomes pixels with rounding. At density 2.0, 55 × 2 + 0.5 = 110.5, which
                // truncates to 110 px. At 1.5 it gives 83 px.
                int width = (int) (55 * displayDensity + 0.5f);
                int height = (int) (55 * displayDensity + 0.5f);
                Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_rs_cont_avatar);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                ivUserPhoto.setImageBitmap(bitmap);
            }
            textViewItem.setText(objectItem.contact_name);
            return row;
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return row;
    }
}
