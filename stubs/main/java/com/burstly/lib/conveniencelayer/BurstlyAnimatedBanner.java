package com.burstly.lib.conveniencelayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the Burstly SDK's banner: a plain placeholder view added to the parent with the
 * given layout params, hidden until showAd uses a cached ad up. It doesn't refresh by itself; the
 * refresh time and the last flag (the callers pass false) are taken and not used.
 */
public class BurstlyAnimatedBanner extends BurstlyBaseAd {

	private final TextView view;

	public BurstlyAnimatedBanner(Activity activity, ViewGroup parent, ViewGroup.LayoutParams params,
			String zoneId, String name, int refreshTime, boolean flag) {
		super(activity, zoneId, name);
		view = placeholder();
		view.setVisibility(View.GONE);
		parent.addView(view, params);
	}

	public void showAd() {
		if (takeCachedAd()) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void hideAd() {
		view.setVisibility(View.GONE);
	}
}
