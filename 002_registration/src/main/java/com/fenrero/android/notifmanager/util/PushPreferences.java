package com.fenrero.android.notifmanager.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings that the push registration keeps in one shared-preferences file of the library.
 */
public final class PushPreferences {

	private static final String FILE_NAME = "com.fenrero.android.notifmanager";

	private PushPreferences() {
	}

	public static boolean contains(final Context aContext, final String aKey) {
		return preferences(aContext).contains(aKey);
	}

	/**
	 * Returns the value stored under aKey, or null when there is none.
	 */
	public static String get(final Context aContext, final String aKey) {
		return preferences(aContext).getString(aKey, null);
	}

	public static void put(final Context aContext, final String aKey, final String aValue) {
		// A null aValue removes the key, so contains then gives false and get gives null. commit()
		// stores the change before returning.
		preferences(aContext).edit().putString(aKey, aValue).commit();
	}

	private static SharedPreferences preferences(final Context aContext) {
		// MODE_PRIVATE keeps the file readable only by this app.
		return aContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}
}
