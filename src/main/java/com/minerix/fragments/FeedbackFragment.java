/*
 * Screen that sends the text typed in feedback_message, together with the session email, as a JSON
 * POST to the feedback endpoint. onCreateView inflates the layout into mContentView and wires the
 * send button to send. send shows progress, builds the body and hands it to mBridge, and both
 * callbacks hide the progress again. On success a thanks toast is shown and the back action leaves
 * the screen; on failure a connection-error toast is shown and the typed text stays.
 */
package com.minerix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.minerix.R;
import com.minerix.common.BaseFragment;
import com.minerix.interfaces.OnFailureListener;
import com.minerix.interfaces.OnSuccessListener;
import com.minerix.services.BaseResponse;
import com.minerix.utils.Constants;
import com.minerix.utils.SessionDataManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment
{
	public static final String TAG = FeedbackFragment.class.getSimpleName();

	public static FeedbackFragment newInstance(Object... args)
	{
		return new FeedbackFragment();
	}

	private EditText mMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mContentView = inflater.inflate(R.layout.feedback_fragment, container, false);
		mMessage = (EditText) mContentView.findViewById(R.id.feedback_message);

		mContentView.findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				send();
			}
		});
		return mContentView;
	}

	private void send()
	{
		mBridge.showProgress();
		JSONObject params = new JSONObject();

		// put declares JSONException, so it must be caught. A failure is only printed, and the
		// request still goes out with the keys set so far.
		try
		{
			params.put("email", SessionDataManager.getInstance().getEmail());
			params.put("message", mMessage.getText().toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		mBridge.doPostRequest(BaseResponse.class, Constants.HOST + "feedback", params, new OnSuccessListener()
		{
			@Override
			public void onSuccess(BaseResponse response)
			{
				mBridge.hideProgress();
				Toast.makeText(getActivity(), R.string.feedback_thanks, Toast.LENGTH_SHORT).show();
				getActivity().onBackPressed();
			}
		}, new OnFailureListener()
		{
			@Override
			public void onFailure(BaseResponse response)
			{
				mBridge.hideProgress();
				Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public String getFragmentTag()
	{
		return TAG;
	}
}
