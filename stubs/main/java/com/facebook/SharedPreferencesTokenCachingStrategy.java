package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Facebook SDK (sign-in stand-in, not the SDK): keeps a Session's access token in
 * the app's shared preferences, so that a Session built later finds it.
 */
public class SharedPreferencesTokenCachingStrategy {

	private final SharedPreferences preferences;

	public SharedPreferencesTokenCachingStrategy(Context context) {
		preferences = context.getSharedPreferences("com.facebook.token", Context.MODE_PRIVATE);
	}

	String load() {
		return preferences.getString("token", null);
	}

	void save(String token) {
		preferences.edit().putString("token", token).commit();
	}

	void clear() {
		preferences.edit().remove("token").commit();
	}
}
