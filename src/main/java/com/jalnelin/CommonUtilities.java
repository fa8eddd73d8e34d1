package com.jalnelin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push registration token in the app's preferences.
 */
public class CommonUtilities {
	static final String PREFS = "registration";
	static final String KEY_TOKEN = "token";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * "" when no token is stored.
	 */
	public static String getRegistrationToken(Context context) {
		return prefs(context).getString(KEY_TOKEN, "");
	}

	public static void storeRegistrationToken(Context context, String token) {
		prefs(context).edit().putString(KEY_TOKEN, token).commit();
	}
}
