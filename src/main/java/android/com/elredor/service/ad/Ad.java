package android.com.elredor.service.ad;

/**
 * One ad. The engine starts it with init(nativeAd), the pointer its callbacks carry, and ends it
 * through the service's releaseAd.
 */
public interface Ad {

	void init(long nativeAd);

	void end();

	void requestRefreshAd();
}
