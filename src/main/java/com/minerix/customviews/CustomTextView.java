/*
 * Text view that treats "|" in its text as a segment break and renders the text as HTML. With one
 * segment, the whole view takes the font named by mTtfName. With several segments, each one gets
 * its own font span, with font names taken from mTtfName split on the same "|". Text changes go
 * through setText, which records the text in mText before setCustomText renders it.
 */
package com.minerix.customviews;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

	private Context mContext;
	private String mTtfName;
	private String[] mStrings;
	private String[] mTtfNames;
	/**
	 * Regex form of the pipe; String.split takes a regular expression, and a bare "|" would split
	 * between every character.
	 */
	private String delimiter = "\\|";
	private String mText;

	public CustomTextView(Context context) {
		super(context);
		mContext = context;
		mTtfName = "Roboto/Roboto-Regular.ttf";
		mText = getText().toString();
		this.setCustomText(mText,null);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		if (mTtfName == null) {
			mTtfName = "Roboto/Roboto-Regular.ttf";
		}
		mText = getText().toString();
		this.setCustomText(mText,null);
	}

	private SpannableStringBuilder getCustomFontText(CharSequence text) {

		// Segments are cut from the rendered HTML, so their lengths count visible characters
		// rather than tags; for example, "<b>A</b>|BC" gives "A" and "BC".
		mStrings = Html.fromHtml(text.toString()).toString()
				.split(delimiter);
		mTtfNames = mTtfName.split(delimiter);
		int lastIndex = 0 ;

		// Pipes are removed before rendering so the span offsets line up: in the example above,
		// "ABC" gets spans 0–1 and 1–3.
		SpannableStringBuilder spannableString =new SpannableStringBuilder( Html.fromHtml(text.toString().replace("|", "")) );
		for (int i = 0; i < mStrings.length; i++) {
			// One font name per segment, indexed in parallel with mStrings; segments past the
			// last name keep the last name's font.
			spannableString.setSpan(new CustomTypefaceSpan("",
					Typefaces.get(mContext, mTtfNames[Math.min(i, mTtfNames.length - 1)])), lastIndex, mStrings[i]
					.length() + lastIndex, 0);
			lastIndex =  lastIndex + mStrings[i].length();
		}
		return spannableString;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		mText = text == null ? null : text.toString();
		setCustomText(text, type);
	}

	private void setCustomText(CharSequence text, BufferType type) {
		// Null when setText is reached before this class's field initializers run, as from the
		// superclass constructor; that path falls back to plain text and never touches the
		// still-null delimiter.
		if (mTtfName != null) {
			// setText keeps mText in step with the text it is given.
			if(mText == null || mText.equals("") ){
				if(text != null){
					if (text.toString().split(delimiter).length > 1) {
						super.setText(getCustomFontText(text), type);
					} else {
						setTypeface(Typefaces.get(mContext, mTtfName));
						super.setText(Html.fromHtml(text.toString()), type);
					}
				}
			}else{
				if (mText.split(delimiter).length > 1) {
					super.setText(getCustomFontText(mText), type);
				} else {
					setTypeface(Typefaces.get(mContext, mTtfName));
					super.setText(Html.fromHtml(mText), type);
				}
			}
		} else {
			super.setText(text, type);
		}
	}
}
