/*
 * Connects an ad service contract to the Burstly SDK. The constructor reads the app id, refresh
 * interval and both zone ids from the params map, and init starts the SDK with that app id. The
 * lifecycle methods forward pause, resume and destroy to the SDK, and each SDK call is posted to
 * the activity's UI thread through runOnUiThread. The create methods build banner and full-screen
 * ad objects, using the per-call params when that map is non-empty and otherwise the values stored
 * at construction.
 */
package android.com.elredor.service.ad;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.burstly.lib.conveniencelayer.Burstly;
import com.elredor.core.util.Service;

import java.util.Map;

public class AndroidAdServiceBurstly extends Service implements AdService {

	private static final String NETWORK_NAME = "burstly";
	
	private static final String APPID_KEY = "appId";
	private static final String REFRESH_KEY = "refresh";
	private static final String BANNER_ZONEID_KEY = "bannerZoneId";
	private static final String FULLSCREEN_ZONEID_KEY = "fullscreenZoneId";

	private int mRefresh;
	private String mAppId;
	private String mBannerZoneId;
	private String mFullscreenZoneId;

	public AndroidAdServiceBurstly(Activity activity, Map<String, Object> params) {
		super(activity, params);

		// The map must hold an Integer under the refresh key: a missing entry makes the unboxing
		// throw NullPointerException, and another type throws ClassCastException.
		mRefresh = (Integer)params.get(REFRESH_KEY);
		mAppId = (String)params.get(APPID_KEY);
		mBannerZoneId = (String)params.get(BANNER_ZONEID_KEY);
		mFullscreenZoneId = (String)params.get(FULLSCREEN_ZONEID_KEY);
	}
	
	public void onPause() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Burstly.onPauseActivity(activity);
			}
		});
	}

	public void onResume() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Burstly.onResumeActivity(activity);
			}
		});
	}

	public void onDestroy() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Burstly.onDestroyActivity(activity);
			}
		});
	}
	
	@Override
    public void init(long nativeService) {
		super.init(nativeService);
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The SDK is started with the app id read in the constructor, and its logging is
				// switched off.
				Burstly.init(activity, mAppId);
				Burstly.setLoggingEnabled(false);
			}
		});
	}
	
	@Override
    public void end() {
		super.end();

		// end tears down the SDK's activity state the same way onDestroy does.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Burstly.onDestroyActivity(activity);
			}
		});
	}
	
	@Override
	public boolean handleContent(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public AdFullScreen createAdFullScreen(ViewGroup parentViewGroup, Map<String, Object> params) {
		// Any non-empty map replaces the stored zone id, even when it lacks the full-screen key,
		// so a map holding only the refresh entry yields a null zone id.
		return !params.isEmpty() 
		 ? new AndroidBurstlyAdFullScreen(activity, NETWORK_NAME, (String)params.get(FULLSCREEN_ZONEID_KEY)) 
		 : new AndroidBurstlyAdFullScreen(activity, NETWORK_NAME, mFullscreenZoneId);
	}

	@Override
	public AdBanner createAdBanner(ViewGroup parentViewGroup, Map<String, Object> params) {
		// A non-empty map must carry both the banner zone id and an Integer refresh entry, because
		// a missing refresh value throws when unboxed to the int parameter.
		return !params.isEmpty() 
		 ? new AndroidBurstlyAdBanner(activity, parentViewGroup, NETWORK_NAME, (String)params.get(BANNER_ZONEID_KEY), (Integer)params.get(REFRESH_KEY)) 
		 : new AndroidBurstlyAdBanner(activity, parentViewGroup, NETWORK_NAME, mBannerZoneId, mRefresh);
	}

	@Override
	public void releaseAd(Ad ad) {
		// For the Burstly ad classes, end detaches the listener and drops the SDK object.
		ad.end();
	}
}
