// Replaces the maker's com.library.zts.Prefs (not served): typed get/set on the app's default
// SharedPreferences, with a given Context or through ZTSApplication.getContext().
package com.library.zts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context != null ? context : ZTSApplication.getContext());
	}

	public static String getString(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	public static void setString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static boolean getBool(Context context, String key, boolean def) {
		return prefs(context).getBoolean(key, def);
	}

	public static void setBool(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static int getInt(Context context, String key, int def) {
		return prefs(context).getInt(key, def);
	}

	public static void setInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static void remove(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}

	/** Moves the string stored under oldKey to newKey; nothing happens when oldKey holds none. */
	public static void changeStringKey(Context context, String oldKey, String newKey) {
		String value = getString(context, oldKey, null);
		if (value != null)
			prefs(context).edit().remove(oldKey).putString(newKey, value).apply();
	}

	public static String get(String key, String def) {
		return getString(null, key, def);
	}

	public static boolean get(String key, boolean def) {
		return getBool(null, key, def);
	}

	public static long get(String key, long def) {
		return prefs(null).getLong(key, def);
	}

	public static void set(String key, long value) {
		prefs(null).edit().putLong(key, value).apply();
	}

	public static void set(String key, int value) {
		setInt(null, key, value);
	}
}
