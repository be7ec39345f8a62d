package com.elredor.engine;

import com.selvinex.SelvinexExtension;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's side of the extensions' native: records each event. */
@Implements(SelvinexExtension.class)
public class ShadowSelvinexExtension {

	@Implementation
	protected void nativeNotifyEvent(long nativeExtensionPtr, String eventName, Object[] args) {
		Engine.record("nativeNotifyEvent", nativeExtensionPtr, eventName, args);
	}
}
