package android.com.elredor.service.ad;

import android.view.ViewGroup;

import java.util.Map;

/**
 * An ad network as the engine sees it: builds banner and fullscreen ads (from the service's
 * defaults for an empty params map) and releases them.
 */
public interface AdService {

	AdBanner createAdBanner(ViewGroup parentViewGroup, Map<String, Object> params);

	AdFullScreen createAdFullScreen(ViewGroup parentViewGroup, Map<String, Object> params);

	void releaseAd(Ad ad);
}
