/*
 * Checks that InternalConfigHelper keeps product and purchase lists, replacing an entry by id, and
 * stores the products so their ids do not show as plain text. It also checks that
 * RemoteServerHelper needs written config and a live StoreServer to get nonces and products.
 */
package android.com.elredor.service.store.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.com.elredor.service.store.StoreProduct;
import android.com.elredor.service.store.StorePurchase;

import com.android.vending.BillingStandIn;
import com.elredor.engine.PlayStoreHost;
import com.elredor.server.StoreServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreUtilTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void addReplacesTheEntryWithTheSameIdInTheEncipheredLists() throws Exception {
		List<String> stored = new ArrayList<String>();
		// The expected list shows COINS replacing coins, so ids match ignoring case, and the new
		// entry goes to the end: no_ads first, then COINS.
		for (String id : new String[] { "coins", "no_ads", "COINS" }) {
			StoreProduct product = new StoreProduct();
			product.productId = id;
			product.productType = StoreProduct.ProductType.NON_CONSUMABLE;
			InternalConfigHelper.addStoreProduct(activity, product);
			StorePurchase purchase = new StorePurchase();
			purchase.transactionId = id;
			purchase.productId = id;
			InternalConfigHelper.addStorePurchase(activity, purchase);
		}
		for (StoreProduct product : InternalConfigHelper.getStoreProducts(activity)) {
			stored.add(product.productId + " " + product.productType);
		}
		for (StorePurchase purchase : InternalConfigHelper.getStorePurchases(activity)) {
			stored.add(purchase.transactionId);
		}
		assertEquals(List.of("no_ads NON_CONSUMABLE", "COINS NON_CONSUMABLE", "no_ads", "COINS"), stored);
		byte[] file = Files.readAllBytes(new File(activity.getFilesDir(), "com.elredor.service.store.products").toPath());
		// ISO-8859-1 maps every byte to one character, so any file decodes, and a plain no_ads in
		// it would be found.
		assertFalse(new String(file, "ISO-8859-1").contains("no_ads"));
		// Saving an empty list clears the stored purchases.
		InternalConfigHelper.saveStorePurchases(activity, new ArrayList<StorePurchase>());
		assertTrue(InternalConfigHelper.getStorePurchases(activity).isEmpty());
	}

	@Test
	public void remoteServerHelperNeedsTheConfigAndGetsFreshNonces() throws Exception {
		// Before writeConfig there is no config, and the constructor throws.
		assertThrows(IllegalStateException.class, () -> new RemoteServerHelper(activity));
		StoreServer server = new StoreServer(BillingStandIn.PUBLIC_KEY);
		// The two flags passed to writeConfig are read back as remote and debug.
		PlayStoreHost.writeConfig(activity, server.url(), true, true);
		assertTrue(InternalConfigHelper.isServiceRemote(activity) && InternalConfigHelper.isServiceDebug(activity));
		RemoteServerHelper helper = new RemoteServerHelper(activity);
		long first = helper.generateNonce();
		long second = helper.generateNonce();
		assertTrue(first >= 0 && second >= 0 && first != second);
		assertEquals(3, helper.getProducts().size());
		server.stop();
		// Once the server is stopped, generateNonce answers -1 rather than throwing.
		assertEquals(-1, helper.generateNonce());
	}
}
