package com.selvinex;

import android.app.Activity;

/**
 * Base of the script extensions. The engine creates an extension with its no-arg constructor,
 * hands it the Activity and its native pointer with init, calls its SelvinexExtensionMethod
 * methods and hears back through notifyEvent.
 */
public abstract class SelvinexExtension {

	private Activity activity;
	private long nativeExtensionPtr;

	public void init(Activity activity, long nativeExtensionPtr) {
		this.activity = activity;
		this.nativeExtensionPtr = nativeExtensionPtr;
	}

	public Activity getActivity() {
		return activity;
	}

	protected void notifyEvent(String eventName, Object[] args) {
		nativeNotifyEvent(nativeExtensionPtr, eventName, args);
	}

	private native void nativeNotifyEvent(long nativeExtensionPtr, String eventName, Object[] args);
}
