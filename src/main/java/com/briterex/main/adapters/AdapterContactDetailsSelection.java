/*
 * Lists one contact's details for viewing and, when showCheckBox is set, for picking which ones to
 * return. Each item is a string. A header item contains a backtick and splits into "name~photo"
 * before it and a "~"-separated record after it; a detail item is "kind~value~type~typeId".
 * getView draws a header as photo plus name, and a detail as icon, value and type label. It
 * records chosen entries in returnArrayList, which getCheckedItems hands back. Phone details start
 * checked until the user touches any checkbox, and tapping a detail row opens a dialer, mail, map
 * or browser intent for it.
 */
package com.briterex.main.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briterex.main.R;

import java.util.ArrayList;

public class AdapterContactDetailsSelection extends ArrayAdapter<String> {

    /**
     * The context must be an Activity, because getView casts it to one to get a layout inflater.
     */
    private Context context;
    /**
     * Holds the chosen entries in "~"-joined form. The contains checks during binding keep a
     * rebound row from adding the same entry twice.
     */
    private ArrayList<String> returnArrayList = new ArrayList<>();
    /**
     * Fixed for the adapter's life; it only decides whether checkboxes are shown when a row view
     * is first inflated.
     */
    private boolean showCheckBox = false;
    /**
     * Becomes true on the first checkbox tap and stays true. After that, phone rows are no longer
     * checked or added automatically when bound.
     */
    private boolean manualChecked = false;

    RoundedBitmapDrawable roundedAviator = null;

    public AdapterContactDetailsSelection(Context context, int resource, ArrayList<String> data, boolean showCheckBox) {
        super(context, resource, data);
        this.context = context;
        this.showCheckBox = showCheckBox;
        // One checked flag per item, sized from the list at construction and indexed by position.
        this.cbCheck = new boolean[data.size()];
    }

    private static class ViewHolder {
        RelativeLayout rlContactImageName;
        ImageView ivContactImage;
        TextView tvContactName;
        RelativeLayout rlContactDetails;
        ImageView ivDetail;
        TextView tvContactDetails;
        TextView tvDetailType;
        CheckBox cbSelection;
    }

    /**
     * Read when a detail row binds, so a recycled view shows the state of its new position rather
     * than its old one.
     */
    private boolean[] cbCheck;

    @Override
    @SuppressLint("NewApi")
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The default avatar is decoded again for each newly inflated view and stored in the
            // shared field that header rows read.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.adapter_contact_details, parent, false);
            Resources res = context.getResources();
            Bitmap src = BitmapFactory.decodeResource(res, R.drawable.ic_action_person);
            roundedAviator = RoundedBitmapDrawableFactory.create(res, src);
            roundedAviator.setCornerRadius(Math.max(src.getWidth(), src.getHeight()) / 2.0f);
            holder = new ViewHolder();
            holder.rlContactImageName = (RelativeLayout) convertView.findViewById(R.id.rlContactImageName);
            holder.ivContactImage = (ImageView) convertView.findViewById(R.id.ivContactImage);
            holder.tvContactName = (TextView) convertView.findViewById(R.id.tvContactName);
            holder.rlContactDetails = (RelativeLayout) convertView.findViewById(R.id.rlContactDetails);
            holder.ivDetail = (ImageView) convertView.findViewById(R.id.ivDetail);
            holder.tvContactDetails = (TextView) convertView.findViewById(R.id.tvContactDetails);
            holder.tvDetailType = (TextView) convertView.findViewById(R.id.tvDetailType);
            holder.cbSelection = (CheckBox) convertView.findViewById(R.id.cbSelection);

            if (showCheckBox) {
                holder.cbSelection.setVisibility(View.VISIBLE);
            } else {
                holder.cbSelection.setVisibility(View.GONE);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final String data = getItem(position);
        String detailType = null;
        final String kind, value, type, typeId;
        // A backtick marks the header item; everything else is parsed as a four-part detail.
        if (data.contains("`")) {
            holder.rlContactDetails.setVisibility(View.GONE);
            holder.rlContactImageName.setVisibility(View.VISIBLE);
            String[] split = data.split("`");
            // The -1 limit keeps trailing empty fields, so nameInfo[1] exists even when the photo
            // part after "~" is empty.
            String[] nameInfo = split[0].split("~", -1);
            String[] contactInfo = split[1].split("~");
            // The photo counts as absent when it is empty or the literal text "null".
            if (nameInfo[1].equals("null") || nameInfo[1].isEmpty()) {
                holder.ivContactImage.setImageDrawable(roundedAviator);
            } else {
                byte[] decodedString = Base64.decode(nameInfo[1], Base64.DEFAULT);
                Bitmap bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(null, bm);
                roundedBitmap.setCornerRadius(Math.max(bm.getWidth(), bm.getHeight()) / 0.8f);
                holder.ivContactImage.setImageDrawable(roundedBitmap);
            }
            holder.tvContactName.setText(contactInfo[2]);
            // For the header "N~P`a~b~c", the entry added is "b~c~N~P". It is added only once,
            // however often the row is bound.
            if (!returnArrayList.contains(contactInfo[1] + "~" + contactInfo[2] + "~" + nameInfo[0] + "~" + nameInfo[1])) {
                returnArrayList.add(contactInfo[1] + "~" + contactInfo[2] + "~" + nameInfo[0] + "~" + nameInfo[1]);
            }
            // Header rows are not tappable. Clearing the listener drops one left by a detail row
            // that used this view before.
            convertView.setOnClickListener(null);
        } else {
            String[] split = data.split("~");
            kind = split[0];
            value = split[1];
            type = split[2];
            typeId = split[3];
            Drawable drawable = null;
            if (kind.equals("Phone")) {
                // Phone, Email and Address type ids are parsed as integers and turned into labels
                // by ContactsContract, so a non-numeric id throws NumberFormatException here.
                detailType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), Integer.parseInt(typeId), "");
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_action_call);
                // Until any checkbox is tapped, each phone detail is marked checked and added to
                // the result as it is bound, so phone numbers are chosen by default.
                if (!manualChecked) {
                    cbCheck[position] = true;
                    if (!returnArrayList.contains(kind + "~" + value + "~" + type + "~" + typeId)) {
                        returnArrayList.add(kind + "~" + value + "~" + type + "~" + typeId);
                    }
                }
            } else if (kind.equals("Email")) {
                detailType = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), Integer.parseInt(typeId), "");
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_action_email);
            } else if (kind.equals("Address")) {
                detailType = (String) ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(), Integer.parseInt(typeId), "");
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_action_place);
            } else if (kind.equals("Organization")) {
                // Organization rows get no icon, so the null drawable set below clears ivDetail.
                detailType = "Organization";
            } else if (kind.equals("Website")) {
                // Website type ids "0" to "7" map to fixed labels. Any other id leaves detailType
                // null, and the label shows empty.
                switch (typeId) {
                    case "0":
                        detailType = "Custom";
                        break;
                    case "1":
                        detailType = "Homepage";
                        break;
                    case "2":
                        detailType = "Blog";
                        break;
                    case "3":
                        detailType = "Profile";
                        break;
                    case "4":
                        detailType = "Home";
                        break;
                    case "5":
                        detailType = "Work";
                        break;
                    case "6":
                        detailType = "FTP";
                        break;
                    case "7":
                        detailType = "Other";
                        break;
                }
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_action_web_site);
            } else if (kind.equals("Event")) {
                // Event type ids "0" to "3" map to labels the same way; unknown ids show no label.
                switch (typeId) {
                    case "0":
                        detailType = "Custom";
                        break;
                    case "1":
                        detailType = "Anniversary";
                        break;
                    case "2":
                        detailType = "Other";
                        break;
                    case "3":
                        detailType = "Birthday";
                        break;
                }
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_action_event);
            }

            holder.rlContactDetails.setVisibility(View.VISIBLE);
            holder.rlContactImageName.setVisibility(View.GONE);
            holder.ivDetail.setImageDrawable(drawable);
            holder.tvContactDetails.setText(value);
            holder.tvDetailType.setText(detailType);
            // Restores this position's flag, since the checkbox view may have been checked for
            // another item.
            holder.cbSelection.setChecked(cbCheck[position]);
            // A tap flips the flag for this position. It then adds the rebuilt entry, or removes
            // the item string itself; for an item of exactly four fields, those two strings are
            // equal.
            holder.cbSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    manualChecked = true;
                    if (cb.isChecked()) {
                        cbCheck[position] = true;
                        returnArrayList.add(kind + "~" + value + "~" + type + "~" + typeId);
                    } else {
                        cbCheck[position] = false;
                        returnArrayList.remove(getItem(position));
                    }
                }
            });

            // A row tap, separate from the checkbox, opens an app for the detail. Organization and
            // Event rows produce no intent and do nothing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent contactIntent = null;
                    if (kind.equals("Phone")) {
                        contactIntent = new Intent(Intent.ACTION_DIAL);
                        contactIntent.setData(Uri.parse("tel:" + value));
                    } else if (kind.equals("Email")) {
                        contactIntent = new Intent(Intent.ACTION_SENDTO);
                        contactIntent.setData(Uri.parse("mailto:" + value));
                    } else if (kind.equals("Address")) {
                        contactIntent = new Intent(Intent.ACTION_VIEW);
                        // The value is appended unchanged to a maps search URL and opened with
                        // ACTION_VIEW.
                        contactIntent.setData(Uri.parse("http://maps.google.com/maps?q=" + value));
                    } else if (kind.equals("Website")) {
                        String site = value;
                        if (!site.startsWith("http://") && !site.startsWith("https://")) {
                            site = "http://" + value;
                        }
                        contactIntent = new Intent(Intent.ACTION_VIEW);
                        contactIntent.setData(Uri.parse(site));
                    } else if (kind.equals("Event")) {
                        //Events have no action
                    }
                    if (contactIntent != null) {
                        try {
                            context.startActivity(contactIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "No application found to open this !!!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Returns the live list, not a copy, so later checkbox taps keep changing what the caller
     * holds.
     */
    public ArrayList<String> getCheckedItems() {
        return returnArrayList;
    }
}
