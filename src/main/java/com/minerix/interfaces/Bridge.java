/*
 * Declares what screens ask of their host: fragment switching with optional back-stack clearing
 * and animation, a progress indicator, login state, drawer refresh, GET and POST requests that
 * report through success or failure callbacks, and file download.
 */
package com.minerix.interfaces;

import android.support.v4.app.FragmentManager;

import com.minerix.beans.User;
import com.minerix.common.BaseFragment;

import org.json.JSONObject;

public interface Bridge {
	void switchTo(BaseFragment f, boolean cleanBackStack);

	void switchTo(BaseFragment f, boolean cleanBackStack, boolean animated);

	void cleanBackStack();

	void showProgress();

	void hideProgress();

	void setLoggedIn(User data);

	FragmentManager getMainSupportFragmentManager();

	void updateDrawer();

	void doPostRequest(Class cl, String url, JSONObject payload, OnSuccessListener successCallback, OnFailureListener errorCallback);

	void doGetRequest(Class cl, String url, JSONObject payload, OnSuccessListener successCallback, OnFailureListener errorCallback);

	void downloadFile(final String url, final String filePath);
}
