/*
 * Plain holder that pairs a MarkerOptions with its audio name, dialog title, info and share text,
 * plus a waypoint and a listening flag. The constructor sets the first five. The waypoint stays
 * null and isListening stays false until their setters are called.
 */
package com.minerix.beans;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocatorMarkerBean {
	
	private MarkerOptions marker;
	private String audioName;
	private String dialogTitle;
	private String info;
	private String share;
	private LatLng waypoint;
	/**
	 * Kept apart from the MarkerOptions and changed only through setIsListening.
	 */
	private boolean isListening;
	
	public LocatorMarkerBean(MarkerOptions marker, String audioName, String dialogTitle, String info, String share) {
		this.marker = marker;
		this.audioName = audioName;
		this.info = info;
		this.share = share;
		this.dialogTitle = dialogTitle;
	}
	
	public MarkerOptions getMarker() {
		return marker;
	}
	public void setMarker(MarkerOptions marker) {
		this.marker = marker;
	}
	public String getAudioName() {
		return audioName;
	}
	public void setAudioName(String audioName) {
		this.audioName = audioName;
	}
	public String getDialogTitle() {
		return dialogTitle;
	}
	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getShare() {
		return share;
	}
	public void setShare(String share) {
		this.share = share;
	}
	public LatLng getWaypoint() {
		return waypoint;
	}
	public void setWaypoint(LatLng waypoint) {
		this.waypoint = waypoint;
	}

	public boolean isListening() {
		return isListening;
	}

	public void setIsListening(boolean isListening) {
		this.isListening = isListening;
	}
	
	

}
