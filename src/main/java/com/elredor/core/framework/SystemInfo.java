/*
 * Reads identifiers from a Context: the Android id from secure settings and the application's
 * package name.
 */
package com.elredor.core.framework;

import android.content.Context;
import android.provider.Settings;

public class SystemInfo {

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getBundleId(Context context) {
		return context.getPackageName();
	}
}
