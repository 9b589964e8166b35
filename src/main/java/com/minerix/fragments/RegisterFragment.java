/*
 * Registration screen that collects email, password, first and last name and birth date, then
 * posts them with the saved language to the "register" endpoint. On success it builds the
 * logged-in User from the form and moves to the place selector; on failure it only hides the
 * progress indicator. The birth date field is filled by the nested DatePickerFragment, whose
 * listener is set before the dialog is shown and writes the chosen date back as day/month/year
 * text.
 */
package com.minerix.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.minerix.R;
import com.minerix.beans.User;
import com.minerix.common.BaseFragment;
import com.minerix.interfaces.OnFailureListener;
import com.minerix.interfaces.OnSuccessListener;
import com.minerix.services.BaseResponse;
import com.minerix.utils.Constants;
import com.minerix.utils.Utils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends BaseFragment
{
	public static final String TAG = RegisterFragment.class.getSimpleName();

	public static RegisterFragment newInstance(Object... args)
	{
		return new RegisterFragment();
	}

	private EditText mRegisterEmail;
	private EditText mRegisterPwd;
	private EditText mRegisterBirth;
	private Button mCreateButton;
	private ImageView mDatePickerButton;
	private EditText mRegisterName;
	private EditText mRegisterSurname;
	private SharedPreferences mPreferences;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mContentView = inflater.inflate(R.layout.register_fragment, container, false);
		mPreferences = getActivity().getSharedPreferences("MineRix", Context.MODE_PRIVATE);
		mCreateButton = (Button) mContentView.findViewById(R.id.create_button);
		mDatePickerButton = (ImageView) mContentView.findViewById(R.id.register_date_picker);
		mRegisterEmail = (EditText) mContentView.findViewById(R.id.register_email);
		mRegisterPwd = (EditText) mContentView.findViewById(R.id.register_pwd);
		mRegisterName = (EditText) mContentView.findViewById(R.id.register_name);
		mRegisterSurname = (EditText) mContentView.findViewById(R.id.register_surname);
		mRegisterBirth = (EditText) mContentView.findViewById(R.id.register_birth);

		mCreateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				register();
			}
		});

		mDatePickerButton.setOnClickListener(new View.OnClickListener()
		{
			// Besides this button, birth-date text can only come from typing in the field itself.
			@Override
			public void onClick(View v)
			{
				showDatePickerDialog();
			}
		});

		return mContentView;
	}

	private void register()
	{
		// Progress is shown before the body is built and is hidden in both request callbacks.
		mBridge.showProgress();
		JSONObject params = new JSONObject();

		try
		{
			params.put("email", mRegisterEmail.getText().toString().toLowerCase().trim());
			// Names are lowercased and trimmed here, and the same change is made when building the
			// local User, so the sent and stored copies match.
			params.put("fname", mRegisterName.getText().toString().toLowerCase().trim());
			params.put("lname", mRegisterSurname.getText().toString().toLowerCase().trim());
			// Only the Utils.getMd5 digest of the raw field text is sent. Unlike the login screen,
			// the text is not trimmed first.
			params.put("password", Utils.getMd5(mRegisterPwd.getText().toString()));
			// The date of birth is sent as the field text unchanged. When set by the picker it is
			// day/month/year with no zero padding.
			params.put("dob", mRegisterBirth.getText().toString());
			// This is the language saved by the settings screen, or "en" if none has been saved.
			params.put("lang", mPreferences.getString("language", "en"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// The response is parsed only as BaseResponse and none of its fields are read on success;
		// the User comes entirely from the form.
		mBridge.doPostRequest(BaseResponse.class, Constants.HOST + "register", params, new OnSuccessListener()
		{
			@Override
			public void onSuccess(BaseResponse response)
			{
				mBridge.hideProgress();
				User user = new User();
				user.email = mRegisterEmail.getText().toString().toLowerCase().trim();
				user.first_name = mRegisterName.getText().toString().toLowerCase().trim();
				user.last_name = mRegisterSurname.getText().toString().toLowerCase().trim();
				mBridge.setLoggedIn(user);
				mBridge.switchTo(PlaceSelectorFragment.newInstance(), true);
			}
		}, new OnFailureListener()
		{
			@Override
			public void onFailure(BaseResponse response)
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

	public void showDatePickerDialog()
	{
		DatePickerFragment newFragment = new DatePickerFragment();
		newFragment.setListener(new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				// The picker's months are zero-based, hence the + 1. For example, 5 March 2001
				// arrives as monthOfYear 2 and is written as "5/3/2001".
				mRegisterBirth.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
			}
		});
		newFragment.show(mBridge.getMainSupportFragmentManager(), "datePicker");
	}

	/**
	 * This DialogFragment wraps a DatePickerDialog. Its listener is held only in an instance field
	 * and is passed to the dialog when the dialog is created, so setListener must be called before
	 * show.
	 */
	public static class DatePickerFragment extends DialogFragment
	{
		private DatePickerDialog.OnDateSetListener mListener;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, the same as the month DatePickerDialog expects, so it
			// is passed through unchanged.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), mListener, year, month, day);
		}

		public void setListener(DatePickerDialog.OnDateSetListener listener)
		{
			mListener = listener;
		}
	}
}
