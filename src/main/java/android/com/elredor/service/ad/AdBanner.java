package android.com.elredor.service.ad;

import android.graphics.RectF;

/** A banner the engine places with setRect and shows or hides. */
public interface AdBanner extends Ad {

	void setRect(RectF rect);

	void show();

	void hide();
}
