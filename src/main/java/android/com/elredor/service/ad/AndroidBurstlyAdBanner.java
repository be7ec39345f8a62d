/*
 * Shows a Burstly animated banner inside a parent view group, placed by the shared layoutParams.
 * init builds the banner on the UI thread, registers this object as its listener, starts caching
 * and hides it. show sizes and positions the banner from rect and displays it, and hide collapses
 * it to zero size. Cache and failure callbacks are forwarded to the native side through the
 * nativeAd handle, and each native call is skipped while that handle is zero.
 */
package android.com.elredor.service.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.burstly.lib.conveniencelayer.BurstlyAnimatedBanner;
import com.burstly.lib.conveniencelayer.BurstlyBaseAd;
import com.burstly.lib.conveniencelayer.IBurstlyListener;
import com.burstly.lib.conveniencelayer.events.AdCacheEvent;
import com.burstly.lib.conveniencelayer.events.AdClickEvent;
import com.burstly.lib.conveniencelayer.events.AdDismissFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdFailEvent;
import com.burstly.lib.conveniencelayer.events.AdHideEvent;
import com.burstly.lib.conveniencelayer.events.AdPresentFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdShowEvent;

public class AndroidBurstlyAdBanner extends AbstractAdBanner implements IBurstlyListener {
	
	private static final String AD_NAME = "Burstly Banner";
	
	private BurstlyAnimatedBanner mBanner;
	private String mZoneId;
	private int mRefreshTime;
	
	public AndroidBurstlyAdBanner(Activity activity, ViewGroup parentViewGroup, String network, 
	 String zoneId, int refreshTime) {
		super(activity, parentViewGroup, network);
		
		mZoneId = zoneId;
		mRefreshTime = refreshTime;
		// mBanner stays null until init's runnable runs, so show, hide and requestRefreshAd do
		// nothing before then.
		mBanner = null;
	}

	@Override
	public void init(long nativeAd) {
		super.init(nativeAd);
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mBanner = new BurstlyAnimatedBanner(activity, parentViewGroup, 
				 layoutParams, mZoneId, AD_NAME, mRefreshTime, false);
				mBanner.addBurstlyListener(AndroidBurstlyAdBanner.this);
				mBanner.cacheAd();
				// hide posts another runnable, which runs after this one, so the banner starts
				// collapsed.
				hide();
			}
		});
	}
	
	@Override
	public void end() {
		super.end();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mBanner != null) {
					mBanner.removeBurstlyListener(AndroidBurstlyAdBanner.this);
					// Clearing the reference turns any show, hide or refresh runnables still
					// queued into no-ops.
					mBanner = null;
				}
			}
		});
	}

	@Override
	public void requestRefreshAd() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mBanner != null) {
					mBanner.cacheAd();
				}
			}
		});
	}

	@Override
	public void show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mBanner != null) {
					// The banner is shown only when an ad is cached and a rect has been set. The
					// float rect values are truncated, so a width of 320.7 becomes 320.
					if (mBanner.hasCachedAd() && rect != null) {
						layoutParams.width = (int)rect.width();
						layoutParams.height = (int)rect.height();
						layoutParams.leftMargin = (int)rect.left;
						layoutParams.topMargin = (int)rect.top;
						mBanner.showAd();
						parentViewGroup.requestLayout();
						if (nativeAd != 0) {
							nativeOnAdWillShow(nativeAd, network);
						}
					}
					
					// The banner caches again whether or not it was shown, so a later show can
					// find an ad ready.
					mBanner.cacheAd();
				}
			}
		});
	}

	@Override
	public void hide() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mBanner != null) {
					mBanner.hideAd();
					// A zero width and height remove the banner's space from the parent's layout
					// until show sets them again.
					layoutParams.width = 0;
					layoutParams.height = 0;
					parentViewGroup.requestLayout();
					
					if (nativeAd != 0) {
						nativeOnAdWillClose(nativeAd, network);
					}
				}
			}
		});
	}

	@Override
	public void onCache(BurstlyBaseAd ad, AdCacheEvent event) {
		if (nativeAd != 0) {
			// The reported size is a fixed 320 by 50 scaled by screenDensity, not the received
			// ad's own size. For example, a density of 1.5 gives 480 by 75.
			int width = (int)(320 * screenDensity);
			int height = (int)(50 * screenDensity);
			nativeOnNewAdReceived(nativeAd, network, width, height);
		}
	}

	@Override
	public void onClick(BurstlyBaseAd ad, AdClickEvent event) {
	}

	@Override
	public void onDismissFullscreen(BurstlyBaseAd ad, AdDismissFullscreenEvent event) {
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

	/**
	 * This returns false whether or not an ad is cached.
	 */
	@Override
	boolean isBannerReady() {
		return false;
	}
}
