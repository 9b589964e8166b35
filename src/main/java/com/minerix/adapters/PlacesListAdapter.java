/*
 * Feeds a RecyclerView with PlaceListItem rows. getItemCount reports the list size,
 * onCreateViewHolder inflates place_list_item and keeps its three views in a PlaceViewHolder, and
 * onBindViewHolder copies the item at a position into those views. A tap on a bound row goes to
 * whatever listener is set when the tap happens.
 */
package com.minerix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minerix.R;
import com.minerix.beans.PlaceListItem;
import com.minerix.interfaces.OnPlaceSelectedListener;

import java.util.ArrayList;

/**
 * Binds PlaceListItem entries to place_list_item rows. Tapping a row passes its item to the
 * listener.
 */
public class PlacesListAdapter extends RecyclerView.Adapter<PlacesListAdapter.PlaceViewHolder> {

	/**
	 * Stored as the caller's reference. It is public, so other code can read or replace it, and
	 * getItemCount always follows whatever list it points to.
	 */
	public ArrayList<PlaceListItem> mItems;
	private Context mContext;
	private OnPlaceSelectedListener mListener;

	public PlacesListAdapter(Context context, ArrayList<PlaceListItem> items) {
		mContext = context;
		mItems = items;
	}

	public void setPlaceSelectedListener(OnPlaceSelectedListener listener) {
		mListener = listener;
	}

	public static class PlaceViewHolder extends RecyclerView.ViewHolder {

		TextView city;
		TextView description;
		ImageView image;

		public PlaceViewHolder(View itemView) {
			super(itemView);
			city = (TextView) itemView.findViewById(R.id.place_city);
			description = (TextView) itemView.findViewById(R.id.place_description);
			image = (ImageView) itemView.findViewById(R.id.place_image);
		}
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	@Override
	public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself; parent still
		// supplies the layout params.
		View v = LayoutInflater.from(mContext).inflate(R.layout.place_list_item, parent, false);
		return new PlaceViewHolder(v);
	}

	@Override
	public void onBindViewHolder(PlaceViewHolder holder, int position) {
		final PlaceListItem item = mItems.get(position);
		holder.city.setText(item.getCity());
		holder.description.setText(item.getDescription());
		// A null bitmap clears the image, so a recycled row keeps no old picture.
		holder.image.setImageBitmap(item.getImage());
		// Each bind installs a new listener that captures this position's item, replacing the one
		// left from the row's earlier use.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time, so taps before setPlaceSelectedListener is called do
				// nothing.
				if (mListener != null) {
					mListener.onPlaceSelected(item);
				}
			}
		});
	}
}
