package com.burstly.lib.conveniencelayer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.burstly.lib.conveniencelayer.events.AdCacheEvent;
import com.burstly.lib.conveniencelayer.events.AdFailEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Burstly SDK's base of its ads: the listeners and the cached ad. A load ends
 * later on the main looper, as a network's would: it fills (onCache) when the SDK was started with
 * an app id and the zone id isn't empty, else it fails (onFail). Showing uses the cached ad up.
 */
public abstract class BurstlyBaseAd {

	protected final Activity activity;
	private final String zoneId;
	private final String name;
	private final List<IBurstlyListener> listeners = new ArrayList<IBurstlyListener>();
	private boolean cached;

	BurstlyBaseAd(Activity activity, String zoneId, String name) {
		this.activity = activity;
		this.zoneId = zoneId;
		this.name = name;
	}

	public void addBurstlyListener(IBurstlyListener listener) {
		listeners.add(listener);
	}

	public void removeBurstlyListener(IBurstlyListener listener) {
		listeners.remove(listener);
	}

	public void cacheAd() {
		if (!Burstly.mayLoad(this)) {
			return;
		}
		final boolean fills = !isEmpty(Burstly.appId) && !isEmpty(zoneId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				cached |= fills;
				if (Burstly.loggingEnabled) {
					Log.d("Burstly", name + (fills ? " cached an ad" : " failed to load"));
				}
				for (IBurstlyListener listener : listeners()) {
					if (fills) {
						listener.onCache(BurstlyBaseAd.this, new AdCacheEvent());
					} else {
						listener.onFail(BurstlyBaseAd.this, new AdFailEvent());
					}
				}
			}
		});
	}

	public boolean hasCachedAd() {
		return cached;
	}

	/** Uses the cached ad up; false when there is none. */
	boolean takeCachedAd() {
		boolean had = cached;
		cached = false;
		return had;
	}

	List<IBurstlyListener> listeners() {
		return new ArrayList<IBurstlyListener>(listeners);
	}

	/** The placeholder of an ad's art: the word "Ad" on a solid colour. */
	TextView placeholder() {
		TextView view = new TextView(activity);
		view.setText("Ad");
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.DKGRAY);
		return view;
	}

	private static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
