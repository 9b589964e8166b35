/*
 * Text view whose two attribute-taking constructors, the ones used when inflating from a layout,
 * swap in Roboto Regular from assets. The context-only constructor leaves the default typeface.
 */
package com.minerix.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomSimpleTextView extends TextView{ 

	public CustomSimpleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont();
	}

	public CustomSimpleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFont();
	}
	
	public CustomSimpleTextView(Context context) {
		super(context);
	}
	
	private void setFont(){
		Typeface typeFace = Typeface.createFromAsset(getContext()
					.getAssets(), "Roboto/Roboto-Regular.ttf");
        this.setTypeface(typeFace);
	}
}
