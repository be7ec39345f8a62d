/*
 * Runs the ad service through a banner, a fullscreen ad, a fullscreen ad with an empty zone id,
 * pause and resume, and end, and prints what the engine received. Each step waits on
 * Engine.calls(), the log of engine callbacks, for a callback by name. The int from marks where
 * the current section's calls begin in that log. printCalls moves that mark past what it has
 * printed, so a later wait cannot match an earlier callback.
 */
package com.elredor.example;

import android.app.Activity;
import android.app.Dialog;
import android.com.elredor.service.ad.AdBanner;
import android.com.elredor.service.ad.AdFullScreen;
import android.com.elredor.service.ad.AndroidAdServiceBurstly;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.elredor.engine.Engine;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.elredor.example.EngineExample.print;

/** The Burstly ad service, a banner and fullscreen ads. */
class AdsExample {

	static void run(Activity activity) {
		// Marks the log size before any ad work, so earlier examples' calls are neither waited on
		// nor printed here.
		int from = Engine.calls().size();
		FrameLayout parent = new FrameLayout(activity);
		activity.setContentView(parent);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("appId", "example-app");
		params.put("refresh", 30);
		params.put("bannerZoneId", "banner-zone");
		params.put("fullscreenZoneId", "fullscreen-zone");
		AndroidAdServiceBurstly service = new AndroidAdServiceBurstly(activity, params);
		// The number passed to init is the pointer that the engine's callbacks for this object
		// carry.
		service.init(1);
		print("ads service from " + params + ", init(1)");

		AdBanner banner = service.createAdBanner(parent, Collections.<String, Object>emptyMap());
		banner.init(11);
		// Loading is asynchronous, so the rect is set and the banner shown only after a new-ad
		// callback has been logged.
		waitFor("nativeOnNewAdReceived", from);
		RectF rect = new RectF(16.5f, 40, 336.5f, 90.9f);
		banner.setRect(rect);
		banner.show();
		// The parent was created empty above, so its first child can only have been added by the
		// ad code.
		View view = parent.getChildAt(0);
		// Sizes are read only after a layout pass has given the view a nonzero width; before that
		// getWidth() is 0.
		Engine.waitFor(() -> view.getWidth() > 0);
		FrameLayout.LayoutParams laidOut = (FrameLayout.LayoutParams) view.getLayoutParams();
		print("ads banner at " + rect + " laid out " + view.getWidth() + "x" + view.getHeight()
				+ ", margins left " + laidOut.leftMargin + " top " + laidOut.topMargin + ", view at ("
				+ view.getLeft() + ", " + view.getTop() + ")");
		banner.hide();
		// laidOut is the params object read before hide(), so this shows what hide() left in it.
		print("ads hidden: " + laidOut.width + "x" + laidOut.height + ", visible "
				+ (view.getVisibility() == View.VISIBLE));
		// A fresh mark, so the wait needs a second new-ad callback and not the one from the first
		// load.
		int refreshed = Engine.calls().size();
		banner.requestRefreshAd();
		waitFor("nativeOnNewAdReceived", refreshed);
		// The mark now sits after the banner's calls, so the fullscreen waits below see only
		// fullscreen callbacks.
		from = printCalls("ads", from);
		service.releaseAd(banner);

		AdFullScreen fullScreen = service.createAdFullScreen(parent, Collections.<String, Object>emptyMap());
		fullScreen.init(12);
		waitFor("nativeOnNewAdReceived", from);
		fullScreen.showFullScreen();
		// Robolectric's shadow returns the most recently created dialog, which is the one
		// showFullScreen() opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		print("ads fullscreen dialog showing " + dialog.isShowing());
		ArrayList<View> close = new ArrayList<View>();
		// The button is found by its text; get(0) throws if no view shows "Close".
		dialog.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
		close.get(0).performClick();
		waitFor("nativeOnAdWillClose", from);
		print("ads after its Close button, showing " + dialog.isShowing());
		print("ads a fullscreen ad with zone id \"\": init(13), then showFullScreen");
		AdFullScreen noZone = service.createAdFullScreen(parent,
				Collections.<String, Object>singletonMap("fullscreenZoneId", ""));
		noZone.init(13);
		// The wait is on the failure callback from init(13); showFullScreen() is then called on an
		// ad that failed to load.
		waitFor("nativeOnAdFailedToLoad", from);
		noZone.showFullScreen();
		service.releaseAd(noZone);
		from = printCalls("ads", from);

		service.onPause();
		fullScreen.requestRefreshAd();
		Engine.waitFor(() -> true);
		// Counts calls since the mark after onPause(), to show whether the refresh reached the
		// engine while paused.
		print("ads onPause, then a refresh: " + (Engine.calls().size() - from) + " calls");
		service.onResume();
		waitFor("nativeOnNewAdReceived", from);
		// The first call after the mark is whatever the refresh produced once the service resumed.
		print("ads onResume: the refresh ends in " + Engine.calls().get(from));
		service.end();
		fullScreen.requestRefreshAd();
		waitFor("nativeOnAdFailedToLoad", from);
		service.releaseAd(fullScreen);
		// Starts at from + 1 because the call at from was already printed above.
		printCalls("ads end, then a refresh:", from + 1);
	}

	/**
	 * The condition is re-evaluated on each check over a live subList view from the mark; from
	 * must not exceed the log's size, or subList throws.
	 */
	private static void waitFor(String name, int from) {
		Engine.waitFor(() -> Engine.calls().subList(from, Engine.calls().size()).stream()
				.anyMatch(call -> call.name.equals(name)));
	}

	/**
	 * Returns the log size after printing, which callers store as their next mark.
	 */
	private static int printCalls(String area, int from) {
		for (Engine.Call call : Engine.calls().subList(from, Engine.calls().size())) {
			print(area + " engine received " + call);
		}
		return Engine.calls().size();
	}
}
