/*
 * Response carrying a list of stories, each with an id and city.
 */
package com.minerix.services;

import java.io.Serializable;
import java.util.ArrayList;

public class StoriesResponse extends BaseResponse {

	public ArrayList<Story> stories;

	/**
	 * Serializable so the whole response, list included, can be Java-serialized.
	 */
	public static class Story implements Serializable {
		public int story_id;
		public String story_city;

	}

}
