/*
 * Full details of one story: title, length, city, image, description and its checkpoints with
 * their count.
 */
package com.minerix.services;

import android.graphics.Bitmap;

import com.minerix.beans.CheckpointItem;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class StoryDetailsResponse extends BaseResponse {

	public String title;
	public String length;
	public List<CheckpointItem> checkpoint_data;
	public int checkpoint_count;
	public String city;
	public String image;
	public String description;

	/**
	 * Jackson skips this field, so it is never filled from response JSON and must be set in code.
	 */
	@JsonIgnore
	public Bitmap imageBitmap;

}
