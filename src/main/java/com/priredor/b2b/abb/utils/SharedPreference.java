/*
 * Reads and writes strings by key in one private preferences file named by PREFS_NAME. Both
 * methods open that file afresh on each call, so they keep no state between calls.
 */
package com.priredor.b2b.abb.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the app's one preferences file.
 */
public class SharedPreference {
	private static final String PREFS_NAME = "abb_prefs";

	/**
	 * Returns null when nothing is stored under key.
	 */
	public static String getSharedPreference(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}

	public static void putSharedPreference(Context context, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously on the calling thread, so a getSharedPreference right after
		// sees the new value.
		prefs.edit().putString(key, value).commit();
	}
}
