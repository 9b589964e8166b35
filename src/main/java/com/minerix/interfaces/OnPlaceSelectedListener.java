/*
 * Callback that receives the place item a user picked.
 */
package com.minerix.interfaces;

import com.minerix.beans.PlaceListItem;

public interface OnPlaceSelectedListener {
	void onPlaceSelected(PlaceListItem placeListItem);
}
