/*
 * Robolectric tests for the ad service. Each test builds a service with given zone ids and creates
 * banner or full-screen ads under a FrameLayout. It then checks which engine calls the ads make,
 * in what order, and for banners their layout. drain idles the main looper so that posted work
 * runs, returns the recorded calls as text and clears the record. Each assertion therefore sees
 * only the calls made since the previous drain.
 */
package android.com.elredor.service.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elredor.engine.Engine;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidAdServiceBurstlyTest {

	/**
	 * An empty params map; the last-but-one test shows that a non-empty map is used in place of
	 * the service's settings.
	 */
	private static final Map<String, Object> DEFAULTS = Collections.emptyMap();
	private Activity activity;
	private FrameLayout parent;

	/**
	 * Clearing Engine drops calls recorded by earlier tests. The FrameLayout becomes the content
	 * view so the ads have a parent.
	 */
	@Before
	public void setUp() {
		Engine.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		parent = new FrameLayout(activity);
		activity.setContentView(parent);
	}

	@Test
	public void serviceStartsPausesResumesAndEndsTheSdk() {
		// Both zone ids are non-empty, so each ad can cache an ad.
		AndroidAdServiceBurstly service = service("banner", "fullscreen");
		AdFullScreen ad = service.createAdFullScreen(parent, DEFAULTS);
		ad.init(2);
		// init alone caches a full-screen ad, which reports a size of 0x0.
		assertEquals("[nativeOnNewAdReceived(2, \"burstly\", 0, 0)]", drain());
		service.onPause();
		// While the service is paused, a refresh produces no engine call at all.
		ad.requestRefreshAd();
		assertEquals("[]", drain());
		service.onResume();
		assertEquals("[nativeOnNewAdReceived(2, \"burstly\", 0, 0)]", drain());
		// After onDestroy a refresh reports a failure to load, and a later init and end do not
		// change that.
		service.onDestroy();
		ad.requestRefreshAd();
		assertEquals("[nativeOnAdFailedToLoad(2, \"burstly\")]", drain());
		service.init(1);
		service.end();
		ad.requestRefreshAd();
		assertEquals("[nativeOnAdFailedToLoad(2, \"burstly\")]", drain());
	}

	@Test
	public void bannerIsCachedShownAtItsRectHiddenRefreshedAndReleased() {
		AndroidAdServiceBurstly service = service("banner", "fullscreen");
		AdBanner banner = service.createAdBanner(parent, DEFAULTS);
		banner.init(3);
		// A banner's init reports a close before its cached 320x50 ad.
		assertEquals("[nativeOnAdWillClose(3, \"burstly\"), nativeOnNewAdReceived(3, \"burstly\", 320, 50)]",
				drain());
		// The rect is 100.7 wide (110.7 - 10), and the layout cuts this to 100. The left and top
		// become the margins 10,20.
		banner.setRect(new RectF(10, 20, 110.7f, 70));
		banner.show();
		assertEquals("VISIBLE 100x50 at 10,20", layout(parent.getChildAt(0)));
		assertEquals("[nativeOnAdWillShow(3, \"burstly\"), nativeOnNewAdReceived(3, \"burstly\", 320, 50)]",
				drain());
		banner.hide();
		// Hiding sets the view to GONE with a 0x0 size but keeps the margins.
		assertEquals("GONE 0x0 at 10,20", layout(parent.getChildAt(0)));
		assertEquals("[nativeOnAdWillClose(3, \"burstly\")]", drain());
		banner.requestRefreshAd();
		assertEquals("[nativeOnNewAdReceived(3, \"burstly\", 320, 50)]", drain());
		// After releaseAd, refresh and show make no engine calls.
		service.releaseAd(banner);
		banner.requestRefreshAd();
		banner.show();
		assertEquals("[]", drain());
	}

	@Test
	public void fullScreenAdIsCachedShownAndClosed() {
		AdFullScreen ad = service("banner", "fullscreen").createAdFullScreen(parent, DEFAULTS);
		ad.init(4);
		assertEquals("[nativeOnNewAdReceived(4, \"burstly\", 0, 0)]", drain());
		ad.showFullScreen();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// As with the banner, showing reports will-show and then a newly received ad.
		assertEquals("[nativeOnAdWillShow(4, \"burstly\"), nativeOnNewAdReceived(4, \"burstly\", 0, 0)]", drain());
		// The close is reported only when the dialog is dismissed.
		dialog.dismiss();
		assertEquals("[nativeOnAdWillClose(4, \"burstly\")]", drain());
	}

	@Test
	public void nothingShowsWithoutARectOrACachedAd() {
		// With empty zone ids nothing is cached, so showing a banner reports a failure to load.
		AndroidAdServiceBurstly service = service("", "");
		AdBanner uncached = service.createAdBanner(parent, DEFAULTS);
		uncached.init(5);
		uncached.setRect(new RectF(0, 0, 320, 50));
		drain();
		uncached.show();
		assertEquals("[nativeOnAdFailedToLoad(5, \"burstly\")]", drain());
		AdFullScreen fullScreen = service.createAdFullScreen(parent, DEFAULTS);
		fullScreen.init(6);
		drain();
		// showFullScreen without a cached ad reports two failures and opens no dialog.
		fullScreen.showFullScreen();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("[nativeOnAdFailedToLoad(6, \"burstly\"), nativeOnAdFailedToLoad(6, \"burstly\")]", drain());

		// With a banner zone id but no rect, show reports the cached ad, yet both banner views in
		// the parent stay GONE at 0x0 and 0,0.
		AdBanner noRect = service("banner", "").createAdBanner(parent, DEFAULTS);
		noRect.init(7);
		drain();
		noRect.show();
		assertEquals("[nativeOnNewAdReceived(7, \"burstly\", 320, 50)]", drain());
		assertEquals("GONE 0x0 at 0,0", layout(parent.getChildAt(0)));
		assertEquals("GONE 0x0 at 0,0", layout(parent.getChildAt(1)));
	}

	@Test
	public void aNonEmptyParamsMapReplacesTheDefaults() {
		AndroidAdServiceBurstly service = service("banner", "");
		// The map holds only refresh, so the banner has no zone id: it fails to load, where
		// DEFAULTS would give 320x50.
		service.createAdBanner(parent, Collections.<String, Object>singletonMap("refresh", 5)).init(8);
		assertEquals("[nativeOnAdWillClose(8, \"burstly\"), nativeOnAdFailedToLoad(8, \"burstly\")]", drain());
		// The full-screen ad takes its zone id "own" from the map and loads, although the
		// service's fullscreen zone id is empty.
		service.createAdFullScreen(parent, Collections.<String, Object>singletonMap("fullscreenZoneId", "own"))
				.init(9);
		assertEquals("[nativeOnNewAdReceived(9, \"burstly\", 0, 0)]", drain());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void reportedBannerSizeScalesWithTheDensity() {
		service("banner", "").createAdBanner(parent, DEFAULTS).init(10);
		assertEquals("[nativeOnAdWillClose(10, \"burstly\"), nativeOnNewAdReceived(10, \"burstly\", 640, 100)]",
				drain());
	}

	/**
	 * appId and refresh are fixed. init(1) runs before the service is returned, so every test
	 * starts from an initialized service.
	 */
	private AndroidAdServiceBurstly service(String bannerZoneId, String fullscreenZoneId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("appId", "app");
		params.put("refresh", 30);
		params.put("bannerZoneId", bannerZoneId);
		params.put("fullscreenZoneId", fullscreenZoneId);
		AndroidAdServiceBurstly service = new AndroidAdServiceBurstly(activity, params);
		service.init(1);
		return service;
	}

	/** The engine's calls once the main looper is idle, then a fresh record. */
	private static String drain() {
		// idle runs what was posted to the main looper, so calls made from posted work are
		// recorded before the record is read.
		shadowOf(Looper.getMainLooper()).idle();
		String calls = Engine.calls().toString();
		Engine.clear();
		return calls;
	}

	private static String layout(View view) {
		// The cast requires margin layout params on the view. The text gives its visibility, size
		// and margins.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		return (view.getVisibility() == View.VISIBLE ? "VISIBLE " : "GONE ") + params.width + "x"
				+ params.height + " at " + params.leftMargin + "," + params.topMargin;
	}
}
