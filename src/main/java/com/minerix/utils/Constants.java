/*
 * App-wide settings: the server base URL, a demo flag, a font asset path, and the key names used
 * for stored preferences.
 */
package com.minerix.utils;

public class Constants {
	// The app's server; the system property "minerix.host" points it elsewhere (the stand-in in tests).
	public static final String HOST = System.getProperty("minerix.host", "http://203.0.113.10:8070/");

	/**
	 * A compile-time constant, so callers inline it and must be rebuilt if it changes.
	 */
	public static final boolean DEMO = true;

	public static final String FONT = "Roboto/Roboto-Regular.ttf";

	/**
	 * Renaming any of these keys leaves values saved under the old name unreadable by lookups.
	 */
	public static final String PREFS_KEY = "MineRix";
	public static final String PREFS_EMAIL_KEY = "email";

	public static final String PREFS_PASSWORD_KEY = "password";
	public static final String PREFS_LANGUAGE_KEY = "language";
	public static final String PREFS_LOGGED_KEY = "logged";
	public static final String PREFS_MARKER_KEY = "markerIndex";
	public static final String PREFS_PROFILE_PICTURE_URL_KEY= "profile_picture";
	public static final String PREFS_USER_NAME = "user_name";
	public static final String PREFS_USER_SURNAME = "user_surname";
}
