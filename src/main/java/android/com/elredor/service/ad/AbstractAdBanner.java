package android.com.elredor.service.ad;

import android.app.Activity;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base of the banners: the parent view, the banner's layout params (size and margins, laid out
 * from rect by show()), the rect the engine gives with setRect, and the screen's density.
 */
public abstract class AbstractAdBanner extends AbstractAd implements AdBanner {

	protected ViewGroup parentViewGroup;
	protected FrameLayout.LayoutParams layoutParams;
	protected RectF rect;
	protected float screenDensity;

	public AbstractAdBanner(Activity activity, ViewGroup parentViewGroup, String network) {
		super(activity, network);

		this.parentViewGroup = parentViewGroup;
		this.layoutParams = new FrameLayout.LayoutParams(0, 0);
		this.screenDensity = activity.getResources().getDisplayMetrics().density;
	}

	public void setRect(RectF rect) {
		this.rect = rect;
	}

	abstract boolean isBannerReady();
}
