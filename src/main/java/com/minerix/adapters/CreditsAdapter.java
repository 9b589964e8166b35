/*
 * Shows a list of CreditListItem entries in a RecyclerView, with one card per item showing the
 * full name and the role. onCreateViewHolder inflates the credits_list_item layout, each holder
 * looks up its child views once, and onBindViewHolder fills them from the list by position.
 * Tapping an item's link view opens its link with an ACTION_VIEW intent started through the
 * Bridge, so setBridge must be called with an Activity before such a tap.
 */
package com.minerix.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minerix.R;
import com.minerix.beans.CreditListItem;
import com.minerix.interfaces.Bridge;

import java.util.ArrayList;

public class CreditsAdapter extends  RecyclerView.Adapter<CreditsAdapter.CreditViewHolder>{

    /**
     * The caller's list, stored as given; getItemCount and each bind read it directly.
     */
    private ArrayList<CreditListItem> mItems;
    /**
     * Set through setBridge; the click handler casts it to Activity to start the viewer intent.
     */
    private Bridge mBridge;
    private Context mContext;


    public CreditsAdapter(Context context, ArrayList<CreditListItem> items) {
        mContext = context;
        mItems  = items;
    }

    public void setBridge(Bridge bridge) {
        this.mBridge = bridge;
    }

    public static class CreditViewHolder extends RecyclerView.ViewHolder{

        CardView cv;
        TextView name;
        View link;
        TextView role;

        public CreditViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.cv);
            name= (TextView)itemView.findViewById(R.id.name);
            link= itemView.findViewById(R.id.link);
            role = (TextView)itemView.findViewById(R.id.role);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
	public CreditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.credits_list_item, parent, false);
		
		return new CreditViewHolder(v);
	}

    @Override
    public void onBindViewHolder(CreditViewHolder holder, final int position) {

        // Name and surname are joined with one space, so a name "A" and a surname "B" show as "A
        // B".
        holder.name.setText(mItems.get(position).getName() + " " +mItems.get(position).getSurname());
        holder.role.setText(mItems.get(position).getRole());
        holder.link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null or empty link makes the tap do nothing; only a non-empty link is
					// parsed into a URI and handed to the system viewer.
					if (mItems.get(position).getLink() != null && !mItems.get(position).getLink().equals("")){
						final Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(mItems.get(position).getLink()));
						((Activity)mBridge).startActivity(i);
					}
				}
        });

    }


	@Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

}
