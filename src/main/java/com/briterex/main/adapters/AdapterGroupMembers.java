/*
 * Shows group members from a list of GroupMemberList items in a RecyclerView, one row per item
 * with the username and a circular photo. Each row starts with a default avatar, and a posted task
 * then swaps in the member's bitmap. One shared click listener works out the tapped row through
 * the RecyclerView passed in and shows a toast with its position and username.
 */
package com.briterex.main.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briterex.main.R;
import com.briterex.main.helpers.GroupMemberList;

import java.util.List;

public class AdapterGroupMembers extends RecyclerView.Adapter<AdapterGroupMembers.ViewHolder>
{
	private LayoutInflater inflater = null;
	private RecyclerView recyclerView;
    private Context context;
    /**
     * A single listener serves all rows; it finds the row from the view's position, so it needs
     * the recyclerView given to the constructor.
     */
    private final View.OnClickListener mOnClickListener = new MyOnClickListener();
	private Typeface tfRobotoLight = null;	
	private RoundedBitmapDrawable roundedAviator = null;
	private List<GroupMemberList> data;
  public AdapterGroupMembers(Context context, List<GroupMemberList> data, RecyclerView recyclerView){
    this.context=context;
    this.recyclerView=recyclerView;
    this.data=data;
    inflater = LayoutInflater.from(context);

    //Generating RoundedBitmapDrawable for unknown user
    Resources res = context.getResources();
    Bitmap srcAviator = BitmapFactory.decodeResource(res, R.drawable.ic_rs_cont_avatar);
    roundedAviator = RoundedBitmapDrawableFactory.create(res, srcAviator);
    // A radius of half the larger side makes the default icon round.
    roundedAviator.setCornerRadius(Math.max(srcAviator.getWidth(), srcAviator.getHeight()) / 2.0f);
    //Set typeface for TextView
    tfRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
  }
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
  {
    View view = inflater.inflate(R.layout.adapter_group_members, viewGroup, false);
    view.setOnClickListener(mOnClickListener);

    return new ViewHolder(view);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so an item's id changes whenever items before it are added or removed.
    return position;
  }

  @Override
  public int getItemCount() {
    return data.size();
  }
  class ViewHolder extends RecyclerView.ViewHolder{

    ImageView ivUserPhoto;
    TextView tvUserName;
    TextView tvUserStatus;
    TextView tvUserRole;

    public ViewHolder(View itemView) {
      super(itemView);
      ivUserPhoto = (ImageView)itemView.findViewById(R.id.ivUserPhoto);
      tvUserName = (TextView)itemView.findViewById(R.id.tvUserName);
    }
  }

  @Override
  public void onBindViewHolder(final AdapterGroupMembers.ViewHolder holder, int position)
  {
    System.out.println("Position :"+position);
    final GroupMemberList gML = data.get(position);

    //Setting name for contact
    holder.tvUserName.setText(gML.getUsername());
    holder.tvUserName.setTypeface(tfRobotoLight);
    final Bitmap picBitmap = gML.getPic();
    // The default avatar is set first, so a recycled row does not keep the previous member's photo
    // while the posted task waits.
    holder.ivUserPhoto.setImageDrawable(roundedAviator);

    // The Handler uses the calling thread's looper, so the rounding runs after the current bind
    // returns; a null bitmap throws NullPointerException there and the default avatar stays.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        try{
          RoundedBitmapDrawable rbd 	= RoundedBitmapDrawableFactory.create(null, picBitmap);
          rbd.setCornerRadius(Math.max( picBitmap.getWidth(), picBitmap.getHeight() ) / 2.0f);
          holder.ivUserPhoto.setImageDrawable(rbd);
        }catch(NullPointerException e){

        }
      }
    });
  }

  private class MyOnClickListener implements View.OnClickListener{
    @Override
    public void onClick(View v) {
      // The layout position of the tapped view is used directly as the index into data.
      int position= recyclerView.getChildLayoutPosition(v);
      GroupMemberList gML= data.get(position);
      Toast.makeText(context,position+" , "+gML.getUsername(),Toast.LENGTH_LONG).show();
    }
  }

}
