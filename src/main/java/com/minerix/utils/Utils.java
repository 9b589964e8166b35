/*
 * Static helpers: a lowercase MD5 hex digest, a great-circle distance between two coordinates, and
 * a dp-to-pixel conversion.
 */
package com.minerix.utils;

import android.content.Context;

import java.security.MessageDigest;

public class Utils {

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes of s.
	 */
	public static String getMd5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// ORing with 0x100 forces three hex digits, so substring(1) keeps exactly two with
				// any leading zero. For example, byte 0x0a gives "10a", then "0a".
				hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Haversine great-circle distance: kilometres for 'K', miles otherwise. Equal points give
	 * exactly 0.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// 6371 km is the mean Earth radius. min(1, ...) stops rounding from pushing asin outside
		// its domain.
		double km = 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
		return unit == 'K' ? km : km / 1.609344;
	}

	public static int dip2pixel(Context context, int dip) {
		// Density is pixels per dp, so 10 dp at density 1.5 gives 15 px; Math.round rounds halves
		// up.
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}
}
