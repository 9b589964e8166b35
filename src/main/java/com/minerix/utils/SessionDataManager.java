/*
 * Keeps one shared in-memory session: login flag, email, password, current user, the stories
 * response and a list of story details. Callers reach it through the lazily created instance and
 * read or replace each field with plain getters and setters.
 */
package com.minerix.utils;

import com.minerix.beans.User;
import com.minerix.services.StoriesResponse;
import com.minerix.services.StoryDetailsResponse;

import java.util.ArrayList;

public class SessionDataManager {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static SessionDataManager _instance;
	private String mEmail = null;
	private String mPassword = null;
	/**
	 * Starts false and changes only through setIsLogged; setting the user or email does not touch
	 * it.
	 */
	private boolean mIsLogged = false;
	private User mCurrentUser = null;
	private StoriesResponse mStoriesResponse = null;
	/**
	 * Starts empty rather than null, so callers can add entries without checking.
	 */
	private ArrayList<StoryDetailsResponse> mStoryDetailsResponses = new ArrayList<StoryDetailsResponse>();

	/**
	 * Synchronized, so two threads calling it at once still get the same instance; the setters are
	 * not synchronized.
	 */
	public static synchronized SessionDataManager getInstance() {
		_instance = _instance == null ? new SessionDataManager() : _instance;
		return _instance;
	}

	public boolean isLogged() {
		return mIsLogged;
	}

	public void setIsLogged(boolean isLogged) {
		mIsLogged = isLogged;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public User getCurrentUser() {
		return mCurrentUser;
	}

	public void setCurrentUser(User currentUser) {
		mCurrentUser = currentUser;
	}

	public StoriesResponse getStoriesResponse() {
		return mStoriesResponse;
	}

	public void setStoriesResponse(StoriesResponse storiesResponse) {
		mStoriesResponse = storiesResponse;
	}

	/**
	 * Returns the live list, so adding or removing entries changes what every caller sees.
	 */
	public ArrayList<StoryDetailsResponse> getStoryDetailsResponses() {
		return mStoryDetailsResponses;
	}

}
