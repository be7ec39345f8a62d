package android.com.elredor.service.ad;

import android.app.Activity;

/**
 * Base of the ads: keeps the activity, the network's name and the engine's pointer, and declares
 * the engine's callbacks. end() clears the pointer, so callbacks that check it stop.
 */
public abstract class AbstractAd implements Ad {

	protected Activity activity;
	protected String network;
	protected long nativeAd = 0;

	public static native void nativeOnNewAdReceived(long nativeAd, String network, int width, int height);
	public static native void nativeOnAdWillShow(long nativeAd, String network);
	public static native void nativeOnAdWillClose(long nativeAd, String network);
	public static native void nativeOnAdFailedToLoad(long nativeAd, String network);

	public AbstractAd(Activity activity, String network) {
		this.activity = activity;
		this.network = network;
	}

	public void init(long nativeAd) {
		this.nativeAd = nativeAd;
	}

	public void end() {
		this.nativeAd = 0;
	}
}
