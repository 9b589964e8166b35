// Plain stand-in for the Maps API's GoogleMap: keeps what it is given; draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final Context context;
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition;
	private OnMyLocationChangeListener myLocationChangeListener;
	private LocationListener gpsListener;

	public GoogleMap(Context context) {
		this.context = context;
	}

	/**
	 * Returns nothing here, unlike the Maps API, whose addMarker returns the Marker and
	 * addPolyline the Polyline they add.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	/** Moves the camera at once (no animation) and reports it finished. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		cameraPosition = update.getCameraPosition();
		if (callback != null)
			callback.onFinish();
	}

	/** Turning it on asks for GPS fixes (needs the location permission) and hands each to the listener. */
	public void setMyLocationEnabled(boolean enabled) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (enabled && gpsListener == null) {
			gpsListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					if (myLocationChangeListener != null)
						myLocationChangeListener.onMyLocationChange(location);
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
		} else if (!enabled && gpsListener != null) {
			manager.removeUpdates(gpsListener);
			gpsListener = null;
		}
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	/** Nothing is drawn, so there are no buildings to show. */
	public void setBuildingsEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Unlike the Maps API, which has no such getters, getMarkers and getPolylines hand back the
	 * options passed in, read-only.
	 */
	public List<MarkerOptions> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public List<PolylineOptions> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	/** Null until the camera is first moved. */
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}
}
