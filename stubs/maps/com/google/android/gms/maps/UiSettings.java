// Plain stand-in for the Maps API's UiSettings: keeps the flags it is given; shows no controls.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControlsEnabled;
	private boolean mapToolbarEnabled;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}
}
