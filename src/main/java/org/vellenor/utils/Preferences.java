/*
 * Reads and writes string, int and long settings by key in the app's default SharedPreferences,
 * fetching the preferences from the given Context on every call.
 */
package org.vellenor.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings in the default SharedPreferences. Writes are committed at once, because
 * callers read the value back right after saving it.
 */
public class Preferences {
	public static String getString(Context ctx, String key, String defValue) {
		// defValue comes back only when the key is absent; a key that was saved under another type
		// makes the getter throw ClassCastException.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, defValue);
	}

	public static int getInt(Context ctx, String key, int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(key, defValue);
	}

	public static long getLong(Context ctx, String key, long defValue) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(key, defValue);
	}

	/**
	 * The save methods take the value before the key, the reverse of the getters, and they ignore
	 * the success result that commit returns.
	 */
	public static void saveString(Context ctx, String value, String key) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
	}

	public static void saveInt(Context ctx, int value, String key) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(key, value).commit();
	}

	public static void saveLong(Context ctx, long value, String key) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong(key, value).commit();
	}
}
