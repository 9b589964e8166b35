package com.minerix.beans;

import android.graphics.Bitmap;

/**
 * One row of the places list: city, description and an image that may be null.
 */
public class PlaceListItem {

	private String city;
	private String description;
	private Bitmap image;

	public PlaceListItem(String city, String description, Bitmap image) {
		this.city = city;
		this.description = description;
		this.image = image;
	}

	public String getCity() {
		return city;
	}

	public String getDescription() {
		return description;
	}

	public Bitmap getImage() {
		return image;
	}
}
