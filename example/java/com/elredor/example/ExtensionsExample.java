/*
 * Drives the two extensions the way the engine would. The encryption extension encrypts three
 * strings, including an empty one, and its output is measured in 32-character groups. The offers
 * extension connects, awards and spends points, and opens its offers dialog; the run dismisses
 * that dialog and prints every event the engine was sent.
 */
package com.elredor.example;

import android.app.Activity;
import android.app.Dialog;

import com.elredor.engine.Engine;
import com.selvinex.DisneyEncryptionExtension;
import com.selvinex.TapjoyExtension;

import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static com.elredor.example.EngineExample.print;

/** The Disney encryption and Tapjoy extensions, created and driven as the engine does. */
class ExtensionsExample {

	static void run(Activity activity) {
		DisneyEncryptionExtension disney = new DisneyEncryptionExtension();
		disney.init(activity, 61);
		for (String text : new String[] { "player-1", "a text longer than one block", "" }) {
			String hex = disney.encryptString(text);
			print("extensions " + disney.getExtensionName() + " encryptString(\"" + text + "\") of "
					+ text.getBytes(StandardCharsets.UTF_8).length + " bytes = " + hex + ", blocks: "
					+ (hex == null ? 0 : hex.length() / 32));
		}

		TapjoyExtension tapjoy = new TapjoyExtension();
		tapjoy.init(activity, 62);
		tapjoy.requestTapjoyConnect("example-app", "");
		HashMap<String, String> flags = new HashMap<String, String>();
		flags.put("example_flag", "true");
		tapjoy.requestTapjoyConnectWithFlags("example-app", "example-secret", flags);
		tapjoy.setUserID("player-1");
		tapjoy.awardTapPoints(50.0);
		tapjoy.spendTapPoints(20.0);
		// This spend is more than the 50 awarded minus the 20 already spent.
		tapjoy.spendTapPoints(100.0);
		tapjoy.getTapPoints();
		tapjoy.showOffers();
		Dialog offers = ShadowDialog.getLatestDialog();
		print("extensions " + tapjoy.getExtensionName() + " offers dialog showing: " + offers.isShowing());
		offers.dismiss();
		// Matches on the whole log's text, so "onOffersHidden" counts if it appears anywhere in
		// any logged call.
		Engine.waitFor(() -> Engine.calls().toString().contains("onOffersHidden"));
		for (Engine.Call call : Engine.calls("nativeNotifyEvent")) {
			print("extensions engine: " + call);
		}
	}
}
