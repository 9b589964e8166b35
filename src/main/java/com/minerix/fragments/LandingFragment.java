/*
 * Landing screen with three ways in: email and password login, a switch to registration, or
 * Facebook login. Login builds a JSON body from the two text fields and posts it through the
 * bridge to the "auth" endpoint. On success it builds a User from the typed email and the names in
 * the response, marks it logged in and moves to the place selector. On failure it shows a toast
 * chosen by the server's error code. The progress indicator is shown before the post and hidden in
 * each callback.
 */
package com.minerix.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minerix.R;
import com.minerix.beans.User;
import com.minerix.common.BaseFragment;
import com.minerix.interfaces.OnFailureListener;
import com.minerix.interfaces.OnSuccessListener;
import com.minerix.services.AuthResponse;
import com.minerix.services.BaseResponse;
import com.minerix.utils.Constants;
import com.minerix.utils.Utils;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class LandingFragment extends BaseFragment
{
	public static final String TAG = LandingFragment.class.getSimpleName();

	public static LandingFragment newInstance(Object... args)
	{
		return new LandingFragment();
	}

	private TextView mTitle;
	private ImageView mLogo;
	private View mLoginButton;
	private View mCreateButton;
	private View mFacebookButton;
	private EditText mLoginUsername;
	private EditText mLoginPassword;
	private SharedPreferences mPreferences;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mContentView = inflater.inflate(R.layout.landing_fragment, container, false);
		// This is the same "MineRix" preferences file that the other screens read the saved
		// language from; this class loads it but never reads it.
		mPreferences = getActivity().getSharedPreferences("MineRix", Context.MODE_PRIVATE);
		mLogo = (ImageView) mContentView.findViewById(R.id.logo);
		mTitle = (TextView) mContentView.findViewById(R.id.title);
		mLoginButton = mContentView.findViewById(R.id.login_button);
		mCreateButton = mContentView.findViewById(R.id.create_button);
		mFacebookButton = mContentView.findViewById(R.id.fb_button);
		mLoginUsername = (EditText) mContentView.findViewById(R.id.landing_email);
		mLoginPassword = (EditText) mContentView.findViewById(R.id.landing_pwd);

		mLoginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				login();
			}
		});
		mCreateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				register();
			}
		});

		mFacebookButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This starts the Facebook SDK login flow with these read permissions. The
				// fragment registers no result callback of its own.
				Collection<String> permissions = Arrays.asList("user_photos", "email", "user_birthday", "user_friends");
				LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissions);
			}
		});
		return mContentView;
	}

	private void login()
	{
		mBridge.showProgress();
		JSONObject params = new JSONObject();

		// A JSONException is only printed, so the request is still sent with whatever fields were
		// put before the failure.
		try
		{
			// The email is lowercased and trimmed so that differences in case or stray spaces in
			// the field do not change the login.
			params.put("email", mLoginUsername.getText().toString().toLowerCase().trim());
			// Only the Utils.getMd5 digest of the trimmed password is sent, never the typed text.
			params.put("password", Utils.getMd5(mLoginPassword.getText().toString().trim()));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		mBridge.doPostRequest(AuthResponse.class, Constants.HOST + "auth", params, new OnSuccessListener()
		{
			@Override
			public void onSuccess(BaseResponse response)
			{
				AuthResponse authResponse = (AuthResponse) response;
				User user = new User();
				// The email is read again from the field when the response arrives, not taken from
				// the response, and gets the same lowercase and trim as in the request.
				user.email = mLoginUsername.getText().toString().toLowerCase().trim();
				user.first_name = authResponse.fname;
				user.last_name = authResponse.lname;
				mBridge.setLoggedIn(user);
				// The progress indicator is hidden only after the session is set and the screen
				// has switched.
				mBridge.switchTo(PlaceSelectorFragment.newInstance(), true);
				mBridge.hideProgress();
			}
		}, new OnFailureListener()
		{
			@Override
			public void onFailure(BaseResponse errorResponse)
			{
				mBridge.hideProgress();

				// A null error response hides the progress but shows nothing. Code 101 shows the
				// missing-email message, 106 shows the missing-user message, and any other code
				// shows the generic connection error.
				if (errorResponse != null)
				{
					switch (errorResponse.code)
					{
						case 101:
							Toast.makeText(getActivity(), R.string.missing_email_error, Toast.LENGTH_SHORT).show();
							break;
						case 106:
							Toast.makeText(getActivity(), R.string.missing_user_error, Toast.LENGTH_SHORT).show();
							break;
						default:
							Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
							break;
					}
				}
			}
		});
	}

	private void register()
	{
		// This passes false as the switch flag, where a successful login passes true.
		mBridge.switchTo(RegisterFragment.newInstance(), false);
	}

	@Override
	public String getFragmentTag()
	{
		return TAG;
	}
}
