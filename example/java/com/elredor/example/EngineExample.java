package com.elredor.example;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's part, and no more: builds an Activity under Robolectric, drives each service's jobs
 * on input made here, and prints what the engine's stand-in received. Started by the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CoreExample.run();
		StoreExample.run(activity);
		AdsExample.run(activity);
		SocialExample.run(activity);
		ExtensionsExample.run(activity);
	}

	static void print(String line) {
		System.out.println("EXAMPLE " + line);
	}
}
