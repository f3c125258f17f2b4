package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Every method uses the default SharedPreferences. Writes go through apply(), so they are visible
 * in memory at once and written to disk in the background.
 */
public class SettingsHelper {

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean contains(Context ctx, String key) {
		return getPreferences(ctx).contains(key);
	}
	
	public static void delete(Context context, String key) {
		SharedPreferences.Editor editor;
		editor = getPreferences(context).edit();
		
		editor.remove(key);
		editor.apply();
	}
	
	/**
	 * defValue is unboxed, so a null default throws a NullPointerException.
	 */
	public static boolean getBoolean(Context ctx, String key, Boolean defValue) {
		return getPreferences(ctx).getBoolean(key, defValue);
	}
	
	public static boolean getBoolean(Context ctx, String key) {
		return getPreferences(ctx).getBoolean(key, false);
	}
	
	/**
	 * -1 means the key is absent, so a stored -1 cannot be told apart from a missing one. getLong
	 * works the same way.
	 */
	public static int getInteger(Context ctx, String key) {
		return getPreferences(ctx).getInt(key, -1);
	}
	
	public static long getLong(Context ctx, String key) {
		return getPreferences(ctx).getLong(key, -1L);
	}
	
	public static String getString(Context ctx, String key, String defValue) {
		return getPreferences(ctx).getString(key, defValue);
	}

	public static String getString(Context ctx, String key) {
		return getPreferences(ctx).getString(key, null);
	}

	/**
	 * add a value to a key-value List
	 * @param context context
	 * @param key list-key
	 * @param value value to add
	 * @return true if db has changed
	 */
	@SuppressWarnings("JavaDoc")
	public static boolean add(Context context, String key, String value) {
		// The list is stored as one string with every value wrapped in '#'. For example, an empty
		// list plus "x" gives "#x#", and then adding "y" gives "#x#y#". A value
		// containing '#' would break matching.
		String oldList = getString(context, key);
		if (oldList == null) {
			oldList = "";
		}
		if (!oldList.contains("#" + value + "#")) {
			String newList = oldList;
			// A leading '#' is added only to an empty list, so each value ends up with a '#' on
			// both sides.
			if (StringUtils.isEmpty(newList)) {
				newList += "#";
			}
			newList += (value + "#");
			set(context, key, newList);
			return true;
		}
		return false;
	}
	
	/**
	 * remove a value from a key-value List
	 * @param context context
	 * @param key list-key
	 * @param value value to remove
	 * @return true if db has changed
	 */
	@SuppressWarnings("JavaDoc")
	public static boolean remove(Context context, String key, String value) {
		String oldList = getString(context, key);
		if (oldList == null) {
			oldList = "";
		}
		if (oldList.contains("#" + value + "#")) {
			String newList = oldList;
			// Every occurrence is collapsed to a single '#'. For example, removing "x" from
			// "#x#y#" gives "#y#", and removing the last value leaves "#".
			newList = newList.replace(("#" + value + "#"), "#");
			set(context, key, newList);
			return true;
		}
		return false;
	}

	/**
	 * contains the value in the list
	 * @param context context
	 * @param key list-key
	 * @param value value to look for
	 * @return true if the list contains the value
	 */
	@SuppressWarnings("JavaDoc")
	public static boolean contains(Context context, String key, String value) {
		String oldList = getString(context, key);
		if (oldList == null) {
			oldList = "";
		}
		if (oldList.contains("#" + value + "#")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the value stored before the write, or null if there was none. The boolean overload
	 * returns false for a missing key, and the int and long overloads return -1.
	 */
	public static String set(Context ctx, String key, String value) {
		SharedPreferences.Editor editor;
		String oldVal =  getString(ctx, key);
		editor = getPreferences(ctx).edit();
		editor.putString(key, value);
		editor.apply();
		return oldVal;
	}

	public static boolean set(Context ctx, String key, boolean value) {
		SharedPreferences.Editor editor;
		boolean oldVal =  getBoolean(ctx, key);
		editor = getPreferences(ctx).edit();
		editor.putBoolean(key, value);
		editor.apply();
		return oldVal;
	}
	
	public static int set(Context ctx, String key, int value) {
		SharedPreferences.Editor editor;
		int oldVal =  getInteger(ctx, key);
		editor = getPreferences(ctx).edit();
		editor.putInt(key, value);
		editor.apply();
		return oldVal;
	}

	public static long set(Context ctx, String key, long value) {
		SharedPreferences.Editor editor;
		long oldVal =  getLong(ctx, key);
		editor = getPreferences(ctx).edit();
		editor.putLong(key, value);
		editor.apply();
		return oldVal;
	}
}
