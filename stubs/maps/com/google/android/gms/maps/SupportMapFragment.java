// Plain stand-in for the Maps API's SupportMapFragment: an empty view that hands out one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
	private GoogleMap map;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!pending.isEmpty())
			postDelivery();
	}

	@Override
	public void onDestroyView() {
		// The map goes with the view: stop its GPS updates; a new view gets a new map.
		if (map != null)
			map.setMyLocationEnabled(false);
		map = null;
		super.onDestroyView();
	}

	/** Calls back later on the main thread, once this fragment's view exists; never inside this call. */
	public void getMapAsync(OnMapReadyCallback callback) {
		pending.add(callback);
		if (getView() != null)
			postDelivery();
	}

	private void postDelivery() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (getView() == null || pending.isEmpty())
					return; // kept until the next view exists
				if (map == null)
					map = new GoogleMap(getContext());
				List<OnMapReadyCallback> ready = new ArrayList<OnMapReadyCallback>(pending);
				pending.clear();
				for (OnMapReadyCallback callback : ready)
					callback.onMapReady(map);
			}
		});
	}
}
