package com.burstly.lib.conveniencelayer;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Burstly ad SDK's entry point, since no ad network can be had. init starts a
 * session with the app id; while the activity is paused, ad loads wait for its resume; destroying
 * the activity ends the session, and loads fail until the next init.
 */
public class Burstly {

	static String appId;
	static boolean loggingEnabled;
	private static boolean paused;
	private static final List<BurstlyBaseAd> waiting = new ArrayList<BurstlyBaseAd>();

	public static void init(Activity activity, String appId) {
		Burstly.appId = appId;
	}

	public static void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}

	public static void onPauseActivity(Activity activity) {
		paused = true;
	}

	public static void onResumeActivity(Activity activity) {
		paused = false;
		List<BurstlyBaseAd> resumed = new ArrayList<BurstlyBaseAd>(waiting);
		waiting.clear();
		for (BurstlyBaseAd ad : resumed) {
			ad.cacheAd();
		}
	}

	public static void onDestroyActivity(Activity activity) {
		appId = null;
		paused = false;
		waiting.clear();
	}

	/** False while paused, and the ad then waits for the resume. */
	static boolean mayLoad(BurstlyBaseAd ad) {
		if (paused && !waiting.contains(ad)) {
			waiting.add(ad);
		}
		return !paused;
	}
}
