package com.elredor.core.util;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

/**
 * Base of the engine's services. The engine creates a service with its Activity and properties,
 * starts it with init(nativeServicePtr) and forwards its Activity's results to handleContent.
 */
public abstract class Service {

	protected Activity activity;
	protected Map<String, Object> properties;
	protected long nativeServicePtr = 0;

	public Service(Activity activity, Map<String, Object> properties) {
		this.activity = activity;
		this.properties = properties;
	}

	public void init(long nativeServicePtr) {
		this.nativeServicePtr = nativeServicePtr;
	}

	public void end() {
		this.nativeServicePtr = 0;
	}

	public boolean hasValidNativeServicePtr() {
		return this.nativeServicePtr != 0;
	}

	public boolean handleContent(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
