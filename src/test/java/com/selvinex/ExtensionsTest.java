/*
 * Checks DisneyEncryptionExtension.encryptString against an AES decryption done with the JDK.
 * Checks that TapjoyExtension reports connect, point and offer-view results to the engine as
 * nativeNotifyEvent calls. Before each test the engine's record is cleared and both extensions are
 * initialised with the activity and 7.
 */
package com.selvinex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.elredor.engine.Engine;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final DisneyEncryptionExtension disney = new DisneyEncryptionExtension();
	private final TapjoyExtension tapjoy = new TapjoyExtension();

	@Before
	public void setUp() {
		Engine.clear();
		disney.init(activity, 7);
		tapjoy.init(activity, 7);
	}

	/** The events the engine heard, each as its name and arguments. */
	private static List<String> events() {
		List<String> events = new ArrayList<String>();
		for (Engine.Call call : Engine.calls("nativeNotifyEvent")) {
			// Every event carries the 7 given to init as its first argument.
			assertEquals(7L, call.args[0]);
			// For example, the name onGetSpendPointsResponseSucceeded with args Tap Points and 30
			// becomes onGetSpendPointsResponseSucceeded[Tap Points, 30]; null args leave the bare
			// name.
			events.add(call.args[1] + (call.args[2] == null ? "" : Arrays.toString((Object[]) call.args[2])));
		}
		return events;
	}

	@Test
	public void encryptStringGivesTheAesOfTheZeroPaddedTextAsHex() throws Exception {
		// a leading 01 keeps the hex's zero bytes; the 16 bytes after it are the block
		byte[] encrypted = new BigInteger("01" + disney.encryptString("héllo"), 16).toByteArray();
		// ECB with no padding decrypts the single block straight back to the zero-padded text.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
		// héllo is six UTF-8 bytes, since é takes two, and is zero-filled to 16.
		byte[] expected = Arrays.copyOf("héllo".getBytes("UTF-8"), 16);
		assertArrayEquals(expected, cipher.doFinal(encrypted, 1, 16));
		assertNull(disney.encryptString(null));
		assertNull(disney.encryptString(""));
	}

	@Test
	public void encryptStringAddsABlockOnlyPastAWholeBlock() {
		// Sixteen bytes fill one block, 32 hex digits, and get no extra block; seventeen bytes
		// need two blocks, 64 digits.
		assertEquals(32, disney.encryptString("sixteen bytes!!!").length());
		assertEquals(64, disney.encryptString("seventeen bytes!!").length());
	}

	@Test
	public void tapjoyResultsReachTheEngine() {
		HashMap<String, String> flags = new HashMap<String, String>();
		flags.put("flag", "on");
		tapjoy.requestTapjoyConnectWithFlags("app", "secret", flags);
		tapjoy.setUserID("player");
		tapjoy.awardTapPoints(50.0);
		// 50 awarded less 20 spent leaves 30, which getTapPoints then reports.
		tapjoy.spendTapPoints(20.0);
		tapjoy.getTapPoints();
		assertEquals(Arrays.asList("onConnectSuccess", "onGetAwardPointsResponseSucceeded[Tap Points, 50]",
				"onGetSpendPointsResponseSucceeded[Tap Points, 30]", "onGetUpdatePointsSucceeded[Tap Points, 30]"),
				events());
	}

	@Test
	public void aConnectWithoutSecretFails() {
		// An empty secret makes the connect fail, with no other event.
		tapjoy.requestTapjoyConnect("app", "");
		assertEquals(Arrays.asList("onConnectFail"), events());
	}

	@Test
	public void anOverspendFailsAndKeepsTheBalance() {
		tapjoy.requestTapjoyConnect("app", "secret");
		tapjoy.awardTapPoints(10.0);
		// 11 exceeds the balance of 10, so the spend fails and the balance stays at 10.
		tapjoy.spendTapPoints(11.0);
		tapjoy.getTapPoints();
		assertEquals(Arrays.asList("onConnectSuccess", "onGetAwardPointsResponseSucceeded[Tap Points, 10]",
				"onGetSpendPointsResponseFailed[Balance too low: 10]", "onGetUpdatePointsSucceeded[Tap Points, 10]"),
				events());
	}

	@Test
	public void offersShownAndHiddenReachTheEngineForViewTypeZeroOnly() {
		tapjoy.requestTapjoyConnect("app", "secret");
		// Opening and closing view type 1 adds no event.
		tapjoy.viewWillOpen(1);
		tapjoy.viewWillClose(1);
		tapjoy.showOffersWithCurrencyID("gems", true);
		Dialog offers = ShadowDialog.getLatestDialog();
		assertTrue(offers.isShowing());
		offers.dismiss();
		// The hidden event is waited for rather than asserted right after dismiss.
		Engine.waitFor(() -> events().size() == 3);
		assertEquals(Arrays.asList("onConnectSuccess", "onOffersShown", "onOffersHidden"), events());
	}
}
