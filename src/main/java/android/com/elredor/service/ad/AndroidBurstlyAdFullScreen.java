/*
 * Shows a Burstly interstitial on demand. init creates it on the UI thread, registers this object
 * as its listener and caches a first ad. showFullScreen either shows the cached ad or reports a
 * load failure, and then caches the next one. Cache, dismissal and failure callbacks are forwarded
 * to the native side through the nativeAd handle, and each callback skips the native call while
 * that handle is zero.
 */
package android.com.elredor.service.ad;

import android.app.Activity;
import android.util.Log;

import com.burstly.lib.conveniencelayer.BurstlyBaseAd;
import com.burstly.lib.conveniencelayer.BurstlyInterstitial;
import com.burstly.lib.conveniencelayer.IBurstlyListener;
import com.burstly.lib.conveniencelayer.events.AdCacheEvent;
import com.burstly.lib.conveniencelayer.events.AdClickEvent;
import com.burstly.lib.conveniencelayer.events.AdDismissFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdFailEvent;
import com.burstly.lib.conveniencelayer.events.AdHideEvent;
import com.burstly.lib.conveniencelayer.events.AdPresentFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdShowEvent;

public class AndroidBurstlyAdFullScreen extends AbstractAd implements AdFullScreen, IBurstlyListener {
	
	private static final String AD_NAME = "Burstly Interstitial";
	
	private BurstlyInterstitial mInterstitial;
	private String mZoneId;

	public AndroidBurstlyAdFullScreen(Activity activity, String network, String zoneId) {
		super(activity, network);
		
		mZoneId = zoneId;
	}

	@Override
	public void init(long nativeAd) {
		super.init(nativeAd);
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mInterstitial = new BurstlyInterstitial(activity, mZoneId, AD_NAME, false);
				mInterstitial.addBurstlyListener(AndroidBurstlyAdFullScreen.this);
				// Caching at init lets the first showFullScreen call find an ad ready.
				mInterstitial.cacheAd();
			}
		});
	}
	
	@Override
	public void end() {
		super.end();
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mInterstitial != null) {
					mInterstitial.removeBurstlyListener(AndroidBurstlyAdFullScreen.this);
					// After the reference is cleared, queued refresh or show runnables do nothing.
					mInterstitial = null;
				}
			}
		});
	}

	@Override
	public void requestRefreshAd() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mInterstitial != null) {
					mInterstitial.cacheAd();
				}
			}
		});
	}

	@Override
	public void showFullScreen() {
		// The log line runs on the calling thread, before the posted runnable.
		Log.i(AndroidBurstlyAdFullScreen.class.getSimpleName(), "Showing Burstly interstitial");

		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mInterstitial != null) {
					if (mInterstitial.hasCachedAd()) {
						// Each call with a live interstitial sends the native side exactly one
						// signal. It gets will-show before showAd runs, or a load failure when
						// nothing is cached.
						nativeOnAdWillShow(nativeAd, network);
						mInterstitial.showAd();
					} else {
						nativeOnAdFailedToLoad(nativeAd, network);
					}
						
					// The interstitial caches again after either branch, preparing the next show.
					mInterstitial.cacheAd();
				}
			}
		});
	}

	@Override
	public void onCache(BurstlyBaseAd ad, AdCacheEvent event) {
		if (nativeAd != 0) {
			// The interstitial reports a 0 by 0 size, unlike the banner's density-scaled size.
			nativeOnNewAdReceived(nativeAd, network, 0, 0);
		}
	}

	@Override
	public void onClick(BurstlyBaseAd ad, AdClickEvent event) {
	}

	@Override
	public void onDismissFullscreen(BurstlyBaseAd ad, AdDismissFullscreenEvent event) {
		// Dismissing the full-screen ad is reported to the native side as the ad closing.
		if (nativeAd != 0) {
			nativeOnAdWillClose(nativeAd, network);
		}
	}

	@Override
	public void onFail(BurstlyBaseAd ad, AdFailEvent event) {
		if (nativeAd != 0) {
			nativeOnAdFailedToLoad(nativeAd, network);
		}
	}

	@Override
	public void onHide(BurstlyBaseAd ad, AdHideEvent event) {
	}

	@Override
	public void onPresentFullscreen(BurstlyBaseAd ad, AdPresentFullscreenEvent event) {
	}

	@Override
	public void onShow(BurstlyBaseAd ad, AdShowEvent event) {
	}
}
