/*
 * Holds one locator row, filled through setters. Title, marker and info can be read back, while
 * duration and share are only written and have no getter in this class.
 */
package com.minerix.beans;

/**
 * One row of the locator list, tied to its marker.
 */
public class LocatorListItemBean {

	private String title;
	private int duration;
	private LocatorMarkerBean marker;
	private String info;
	private String share;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public LocatorMarkerBean getMarker() {
		return marker;
	}
	public void setMarker(LocatorMarkerBean marker) {
		this.marker = marker;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public void setShare(String share) {
		this.share = share;
	}
}
