package com.minerix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes the image at the URL given to execute. The listener, if any, gets the
 * bitmap, or onError when nothing could be decoded.
 */
public class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

	public interface OnImageLoadedListener {
		void onImageLoaded(Bitmap bitmap);

		void onError();
	}

	private OnImageLoadedListener mListener;

	public void setListener(OnImageLoadedListener listener) {
		mListener = listener;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (mListener == null) {
			return;
		}
		if (bitmap != null) {
			mListener.onImageLoaded(bitmap);
		} else {
			mListener.onError();
		}
	}
}
