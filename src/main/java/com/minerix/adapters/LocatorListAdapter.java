/*
 * Renders LocatorListItemBean entries as list rows and reuses row views through a ViewHolder
 * stored in each view's tag. Each row shows the title, an info button that opens a CustomDialog
 * with the item's title and info, and an icon chosen by whether the item's marker is listening.
 * The dialog is shown on the Bridge's fragment manager, so setBridge must be called before an info
 * button is tapped.
 */
package com.minerix.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minerix.R;
import com.minerix.beans.LocatorListItemBean;
import com.minerix.customviews.CustomDialog;
import com.minerix.interfaces.Bridge;

import java.util.List;

public class LocatorListAdapter extends ArrayAdapter<LocatorListItemBean> {

	public static final String TAG = LocatorListAdapter.class.getSimpleName();

	private Bridge mBridge;

	private static class ViewHolder {
		private TextView titleView;
		private ImageView iconView;
		private TextView durationView;
		private ImageView infoView;
	}

	public LocatorListAdapter(Context context, int resource,
			List<LocatorListItemBean> objects) {
		super(context, resource, objects);
	}

	public void setBridge(Bridge bridge) {
		this.mBridge = bridge;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LocatorListItemBean item = getItem(position);
		
		// A new row is inflated and its child views are looked up once; a recycled row skips this
		// and takes the holder from its tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.locator_list_item, parent, false);
			ViewHolder newHolder = new ViewHolder();
			newHolder.titleView = (TextView) convertView.findViewById(R.id.title);
			newHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			newHolder.infoView = (ImageView) convertView.findViewById(R.id.info);			
			convertView.setTag(newHolder);
		}

		final ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.titleView.setText(item.getTitle());
		// Visibility is set in both branches because a recycled row may still carry the state of
		// the item it showed before.
		if (item.getInfo() == null) {
			holder.infoView.setVisibility(View.GONE);
		} else {
			holder.infoView.setVisibility(View.VISIBLE);
			holder.infoView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.v(TAG, "Show info dialog");
					CustomDialog.newInstance(item.getTitle(), item.getInfo(), null).show(mBridge.getMainSupportFragmentManager(), null);
				}
			});
		}

		// A listening marker shows the listening icon; otherwise the row shows a right arrow.
		if (!getItem(position).getMarker().isListening()) {
			holder.iconView.setImageResource(R.drawable.arrow_right);
		} else {
			holder.iconView.setImageResource(R.drawable.listening);
		}

		return convertView;
	}
}
