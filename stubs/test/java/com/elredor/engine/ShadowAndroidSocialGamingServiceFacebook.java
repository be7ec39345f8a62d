package com.elredor.engine;

import android.com.elredor.service.social.AndroidSocialGamingServiceFacebook;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's side of AndroidSocialGamingServiceFacebook's native: records each callback. */
@Implements(AndroidSocialGamingServiceFacebook.class)
public class ShadowAndroidSocialGamingServiceFacebook {

	/**
	 * Only records: the callback behind callbackPtr is never run here.
	 */
	@Implementation
	public void nativeCallCallback(long callbackPtr, String responseJSON) {
		Engine.record("nativeCallCallback", callbackPtr, responseJSON);
	}
}
