/*
 * Robolectric runs these in place of the natives, so no engine code runs.
 */
package com.elredor.engine;

import android.com.elredor.service.ad.AbstractAd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's side of the ads' callbacks: records each in Engine. */
@Implements(AbstractAd.class)
public class ShadowAbstractAd {

	@Implementation
	public static void nativeOnNewAdReceived(long nativeAd, String network, int width, int height) {
		Engine.record("nativeOnNewAdReceived", nativeAd, network, width, height);
	}

	@Implementation
	public static void nativeOnAdWillShow(long nativeAd, String network) {
		Engine.record("nativeOnAdWillShow", nativeAd, network);
	}

	@Implementation
	public static void nativeOnAdWillClose(long nativeAd, String network) {
		Engine.record("nativeOnAdWillClose", nativeAd, network);
	}

	@Implementation
	public static void nativeOnAdFailedToLoad(long nativeAd, String network) {
		Engine.record("nativeOnAdFailedToLoad", nativeAd, network);
	}
}
