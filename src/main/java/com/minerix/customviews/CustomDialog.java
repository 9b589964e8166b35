/*
 * Builds a dismissible dialog fragment whose title and message travel in its arguments Bundle.
 * newInstance stores them under "title" and "message", and onCreateView reads them back into
 * custom_dialog, rendering the message as HTML.
 */
package com.minerix.customviews;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minerix.R;

/**
 * Dialog with a title, an HTML message and a button that closes it.
 */
public class CustomDialog extends BaseDialogFragment {

	/**
	 * Delegates to the full factory with default extras, so both factories build the same dialog.
	 */
	public static CustomDialog newInstance(String title, String message, String extra) {
		return newInstance(title, message, extra, null, null, false, null);
	}

	/**
	 * Only the title and message are used; the other arguments are accepted and ignored.
	 */
	public static CustomDialog newInstance(String title, String message, String extra1, String extra2,
			String extra3, boolean flag, String extra4) {
		CustomDialog dialog = new CustomDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		// Kept in arguments rather than fields because the framework restores arguments when it
		// re-creates the fragment.
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_dialog, container, false);
		((TextView) view.findViewById(R.id.dialog_title)).setText(getArguments().getString("title"));
		((TextView) view.findViewById(R.id.dialog_message)).setText(Html.fromHtml(getArguments().getString("message")));
		view.findViewById(R.id.dialog_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}
}
