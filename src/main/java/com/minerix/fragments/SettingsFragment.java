/*
 * Settings screen for the user's first name, last name, age and app language. On creation it marks
 * the flag of the saved language and posts a "getextras" request to fill the three text fields,
 * sending the email and password held by SessionDataManager. Save posts the edited fields with
 * action "extras" to the same endpoint. Without waiting for the reply, it then switches the app
 * locale, stores the language in the "MineRix" preferences that other screens read, and asks the
 * bridge to refresh the drawer. Until Save, the flags' selected state is the only record of the
 * choice.
 */
package com.minerix.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.minerix.R;
import com.minerix.common.BaseFragment;
import com.minerix.interfaces.OnFailureListener;
import com.minerix.interfaces.OnSuccessListener;
import com.minerix.services.BaseResponse;
import com.minerix.services.ExtrasResponse;
import com.minerix.utils.Constants;
import com.minerix.utils.SessionDataManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment
{
	public static final String TAG = SettingsFragment.class.getSimpleName();

	public static SettingsFragment newInstance(Object... args)
	{
		return new SettingsFragment();
	}

	private ImageView mFlagItalian;
	private ImageView mFlagEnglish;
	private Button mSaveButton;
	private EditText mFirstName;
	private EditText mLastName;
	private EditText mAge;
	private SharedPreferences mPreferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mContentView = inflater.inflate(R.layout.settings_fragment, container, false);
		mPreferences = getActivity().getSharedPreferences("MineRix", Context.MODE_PRIVATE);

		mFirstName = (EditText) mContentView.findViewById(R.id.edit_first_name);
		mLastName = (EditText) mContentView.findViewById(R.id.edit_last_name);
		mAge = (EditText) mContentView.findViewById(R.id.edit_age);

		// locale
		mFlagItalian = (ImageView) mContentView.findViewById(R.id.flag_italy);
		mFlagEnglish = (ImageView) mContentView.findViewById(R.id.flag_english);

		// Tapping a flag selects it, deselects the other and swaps both images to match; nothing
		// is stored until Save.
		mFlagItalian.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFlagItalian.setSelected(true);
				mFlagEnglish.setSelected(false);
				mFlagEnglish.setImageResource(R.drawable.lang_eng);
				mFlagItalian.setImageResource(R.drawable.lang_ita_selected);
			}
		});
		mFlagEnglish.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFlagEnglish.setSelected(true);
				mFlagItalian.setSelected(false);
				mFlagItalian.setImageResource(R.drawable.lang_ita);
				mFlagEnglish.setImageResource(R.drawable.lang_eng_selected);
			}
		});

		// This call must come after both flag views are found, because it sets their selected
		// state and images.
		retrieveSettings();
		mSaveButton = (Button) mContentView.findViewById(R.id.save_button);
		mSaveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				JSONObject params = new JSONObject();
				try
				{
					// The credentials come from the session, not the form. The action value is
					// what separates this save from the read in retrieveSettings, which posts to
					// the same URL.
					params.put("email", SessionDataManager.getInstance().getEmail());
					params.put("password", SessionDataManager.getInstance().getPassword());
					params.put("fname", mFirstName.getText().toString());
					params.put("lname", mLastName.getText().toString());
					params.put("age", mAge.getText().toString());
					params.put("action", "extras");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				// The post and the locale update below run in the same click, so the locale
				// changes even if the save fails.
				mBridge.showProgress();
				mBridge.doPostRequest(BaseResponse.class, Constants.HOST + "settings", params, new OnSuccessListener()
				{
					@Override
					public void onSuccess(BaseResponse response)
					{
						mBridge.hideProgress();
					}
				}, new OnFailureListener()
				{
					@Override
					public void onFailure(BaseResponse errorResponse)
					{
						mBridge.hideProgress();
					}
				});

				// update locale
				String language = "en";
				String locale = "en";
				if (mFlagItalian.isSelected())
				{
					language = "it";
					locale = "it";
				}

				// This sets both the default Locale and the activity resources' configuration, so
				// later resource lookups use the new language.
				Locale loca = new Locale(locale);
				Locale.setDefault(loca);
				Configuration config = new Configuration();
				config.locale = loca;
				getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());

				// save preferences
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString("language", language);
				// commit writes synchronously, so the new language is stored before updateDrawer
				// runs.
				editor.commit();

				mBridge.updateDrawer();
				Log.v(TAG, "Settings user:" + SessionDataManager.getInstance().getEmail());
			}
		});
		return mContentView;
	}

	private void retrieveSettings()
	{
		mBridge.showProgress();

		// locale
		String language = mPreferences.getString("language", "en");
		// Any saved value other than "en", for example "it", marks the Italian flag.
		if (language.equals("en"))
		{
			mFlagEnglish.setSelected(true);
			mFlagItalian.setSelected(false);
			mFlagItalian.setImageResource(R.drawable.lang_ita);
			mFlagEnglish.setImageResource(R.drawable.lang_eng_selected);
		}
		else
		{
			mFlagItalian.setSelected(true);
			mFlagEnglish.setSelected(false);
			mFlagEnglish.setImageResource(R.drawable.lang_eng);
			mFlagItalian.setImageResource(R.drawable.lang_ita_selected);
		}

		JSONObject params = new JSONObject();

		try
		{
			params.put("email", SessionDataManager.getInstance().getEmail());
			params.put("password", SessionDataManager.getInstance().getPassword());
			params.put("action", "getextras");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// This uses the same "settings" URL as Save but with action "getextras", and parses the
		// reply as ExtrasResponse.
		mBridge.doPostRequest(ExtrasResponse.class, Constants.HOST + "settings", params, new OnSuccessListener()
		{
			@Override
			public void onSuccess(BaseResponse response)
			{
				ExtrasResponse extrasResponse = (ExtrasResponse) response;
				mFirstName.setText(extrasResponse.fname);
				mLastName.setText(extrasResponse.lname);
				mAge.setText(extrasResponse.age);
				// Progress is hidden only after the fields are filled; on failure the fields stay
				// as they were inflated.
				mBridge.hideProgress();
			}
		}, new OnFailureListener()
		{
			@Override
			public void onFailure(BaseResponse errorResponse)
			{
				mBridge.hideProgress();
			}
		});
	}

	@Override
	public String getFragmentTag()
	{
		return TAG;
	}
}
