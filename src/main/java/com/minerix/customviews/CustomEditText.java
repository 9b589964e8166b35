/*
 * Edit text that swaps its typeface for Roboto Regular loaded from the app's assets. Each
 * constructor applies the font after the superclass has set up the view, so any typeface set
 * through attributes is replaced.
 */
package com.minerix.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

	public CustomEditText(Context context) {
		super(context);
		setFontStyle();
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFontStyle();
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFontStyle();
	}

	private void setFontStyle() {
		Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(),
				"Roboto/Roboto-Regular.ttf");
		this.setTypeface(typeFace);
	}

}
