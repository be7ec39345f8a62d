/*
 * Drives PlayStoreService under Robolectric against the BillingStandIn billing service and a local
 * StoreServer, then checks which native engine callbacks Engine.calls recorded and with what
 * arguments. Each test gets a fresh server and an empty record of calls. connect() installs
 * BillingStandIn and returns once the service can purchase. buy() marks a product paid, starts its
 * purchase and completes the buy flow.
 */
package android.com.elredor.service.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.com.elredor.service.store.StoreProduct.ProductType;
import android.com.elredor.service.store.requests.IsBillingAvailableRequest;
import android.content.Intent;

import com.android.vending.BillingStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.elredor.engine.Engine;
import com.elredor.engine.PlayStoreHost;
import com.elredor.server.StoreServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreServiceTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private StoreServer server;
	private BillingStandIn billing;
	private PlayStoreService store;

	@Before
	public void startServer() throws Exception {
		// The server gets BillingStandIn's public key so it can check the signatures
		// BillingStandIn puts on purchase data.
		server = new StoreServer(BillingStandIn.PUBLIC_KEY);
		Engine.clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private HashMap<String, Object> properties(boolean remote) {
		HashMap<String, Object> properties = new HashMap<String, Object>();
		// With remote false, a paid purchase is handed to the engine as a verification request;
		// with true, the tests expect StoreServer to verify it and the purchase to complete.
		properties.put("remote", remote);
		properties.put("debug", false);
		properties.put("url", server.url());
		return properties;
	}

	private void connect() {
		billing = PlayStoreHost.install(activity);
		store = new PlayStoreService(activity, properties(false));
		store.init(42);
		// canPurchase is polled rather than asserted, so the tests act only after it turns true.
		Engine.waitFor(store::canPurchase);
	}

	private static StoreProduct product(String id, ProductType type) {
		StoreProduct product = new StoreProduct();
		product.productId = id;
		product.productType = type;
		return product;
	}

	private void buy(String id, ProductType type) {
		// BillingStandIn decides the outcome in getBuyIntent and removes the paid mark there, so
		// markPaid must come before purchaseFeature, and each mark covers one buy.
		billing.markPaid(id);
		store.purchaseFeature(product(id, type));
		PlayStoreHost.completeBuy(activity, store);
	}

	private static Object[] waitForCall(String name) {
		// Waits for at least one call of that name and returns the arguments of the first one
		// only.
		Engine.waitFor(() -> !Engine.calls(name).isEmpty());
		return Engine.calls(name).get(0).args;
	}

	private static List<Object> args(String name, int index) {
		List<Object> args = new ArrayList<Object>();
		for (Engine.Call call : Engine.calls(name)) {
			// Collects the given argument of every recorded call of that name, in recorded order.
			args.add(call.args[index]);
		}
		return args;
	}

	@Test
	public void connectsToBillingWithSubscriptions() {
		connect();
		assertTrue(store.isSubscriptionSupported());
		List<Boolean> answers = new ArrayList<Boolean>();
		new IsBillingAvailableRequest(activity, IInAppBillingService.Stub.asInterface(billing.onBind(null)),
				(request, available) -> answers.add(available)).execute();
		Engine.waitFor(() -> !answers.isEmpty());
		assertEquals(List.of(true), answers);
	}

	@Test
	public void fetchGivesTheKnownInappProducts() {
		connect();
		// Only coins_100 comes back, hence one product: vip_month is catalogued as a subscription
		// and unknown is not catalogued at all.
		store.fetchProductsFromStore(new String[] { "coins_100", "vip_month", "unknown" });
		StoreProduct[] products = (StoreProduct[]) waitForCall("nativeProductsFetchCompleted")[1];
		assertEquals(1, products.length);
		assertEquals("$0.99", products[0].localizedPrice);
		assertEquals(ProductType.CONSUMABLE, products[0].productType);
		// The custom-server fetch is expected to report a start and then a failure, so the counts
		// cover both fetches: two starts, one failure.
		store.fetchProductsFromCustomServer();
		assertEquals(2, Engine.calls("nativeProductsFetchStarted").size());
		assertEquals(1, Engine.calls("nativeProductsFetchFailed").size());
	}

	@Test
	public void paidPurchaseGoesToTheEngineForVerification() throws Exception {
		connect();
		buy("coins_100", ProductType.CONSUMABLE);
		Object[] args = waitForCall("nativeProductPurchaseVerificationRequestReceived");
		assertEquals("coins_100", args[1]);
		JSONObject receipt = new JSONObject(((String) args[2]).replace("\\\"", "\""));
		assertEquals("coins_100", receipt.getJSONObject("signedData").getString("productId"));
		assertEquals(1, Engine.calls("nativeProductPurchaseStarted").size());
	}

	@Test
	public void remotelyVerifiedPurchaseIsConsumedOnce() {
		connect();
		store.requestInitialization(properties(true));
		buy("coins_100", ProductType.CONSUMABLE);
		StorePurchase purchase = (StorePurchase) waitForCall("nativeProductPurchaseCompleted")[1];
		assertEquals("coins_100", purchase.productId);
		// The transaction is consumed twice: BillingStandIn removes the owned item on the first
		// try and answers 8 on the second, which the service should report as Item Not Owned.
		for (int i = 0; i < 2; i++) {
			store.consumePurchase(purchase.transactionId, product("coins_100", ProductType.CONSUMABLE));
		}
		Engine.waitFor(() -> Engine.calls().size() == 6);
		assertEquals(List.of(purchase.transactionId), args("nativeConsumePurchaseCompleted", 1));
		assertEquals(List.of("Item Not Owned"), args("nativeConsumePurchaseFailed", 2));
	}

	@Test
	public void restoreReadsEveryPageAndTheSubscriptions() {
		connect();
		for (String id : new String[] { "coins_100", "coins_500", "no_ads" }) {
			// With a page size of two, three in-app purchases make the restore read two pages, 2
			// items then 1, through the continuation token.
			buy(id, ProductType.CONSUMABLE);
		}
		buy("vip_month", ProductType.AUTO_RENEWABLE_SUBSCRIPTION);
		Engine.clear();
		store.restorePurchases();
		waitForCall("nativeRestorePurchasesCompleted");
		assertEquals(List.of("coins_100", "coins_500", "no_ads", "vip_month"),
				args("nativeProductPurchaseVerificationRequestReceived", 1));
		assertEquals("nativeRestorePurchasesStarted", Engine.calls().get(0).name);
		// Six is one start, four verification requests and one completion.
		assertEquals(6, Engine.calls().size());
	}

	@Test
	public void listenerCallbacksReachTheEngineWhileThePointerIsValid() {
		connect();
		store.onRestorePurchasesStarted();
		store.onProductPurchaseStarted("coins_100");
		// After end(), callbacks stop reaching the engine, so the late failure is not recorded.
		store.end();
		store.onProductPurchaseFailed("coins_100", "late");
		assertEquals(List.of("nativeRestorePurchasesStarted", "nativeProductPurchaseStarted"),
				List.of(Engine.calls().get(0).name, Engine.calls().get(1).name));
		assertEquals(2, Engine.calls().size());
	}

	@Test
	public void withoutBillingEachCallFailsAtOnce() {
		// There is no PlayStoreHost.install here, so there is no billing to connect to and
		// canPurchase is false at once.
		store = new PlayStoreService(activity, properties(false));
		store.init(42);
		assertFalse(store.canPurchase());
		store.fetchProductsFromStore(new String[] { "coins_100" });
		store.purchaseFeature(product("coins_100", ProductType.CONSUMABLE));
		store.consumePurchase("token", product("coins_100", ProductType.CONSUMABLE));
		store.restorePurchases();
		// The four failures are recorded without any waiting, one per call, and each carries
		// Billing Unavailable as its last argument.
		assertEquals(4, Engine.calls().size());
		for (Engine.Call call : Engine.calls()) {
			assertEquals("Billing Unavailable", call.args[call.args.length - 1]);
		}
	}

	@Test
	public void requestsRefuseAnEmptyIdListAndConsumingASubscription() {
		connect();
		store.fetchProductsFromStore(new String[0]);
		store.consumePurchase("token", product("vip_month", ProductType.AUTO_RENEWABLE_SUBSCRIPTION));
		assertEquals("You must supply a valid array of product ids to be fetched",
				waitForCall("nativeProductsFetchFailed")[1]);
		assertEquals("Items of type 'subs' can't be consumed.", waitForCall("nativeConsumePurchaseFailed")[2]);
	}

	@Test
	public void purchaseResultsOtherThanAPaidOneFail() {
		connect();
		// Without markPaid, BillingStandIn ends the buy as canceled, which gives the first
		// failure, User Canceled.
		store.purchaseFeature(product("coins_100", ProductType.CONSUMABLE));
		assertTrue(PlayStoreHost.completeBuy(activity, store));
		// A request code other than 10001 is not the service's: handleContent answers false and
		// records no failure.
		assertFalse(store.handleContent(1, Activity.RESULT_OK, new Intent()));
		assertTrue(store.handleContent(10001, Activity.RESULT_OK, null));
		// A RESPONSE_CODE given as the long 6 is expected to fail with the message Error.
		assertTrue(store.handleContent(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6L)));
		assertEquals(List.of("User Canceled", "Null data in IAB activity result.", "Error"),
				args("nativeProductPurchaseFailed", 2));
	}

	@Test
	public void remoteVerificationRefusesSignedDataThatWasChanged() throws Exception {
		connect();
		buy("coins_100", ProductType.CONSUMABLE);
		JSONObject receipt = new JSONObject(((String) waitForCall(
				"nativeProductPurchaseVerificationRequestReceived")[2]).replace("\\\"", "\""));
		store.requestInitialization(properties(true));
		// This unpaid buy is canceled, which gives the first failure.
		store.purchaseFeature(product("coins_500", ProductType.CONSUMABLE));
		PlayStoreHost.completeBuy(activity, store);
		// The altered result changes productId to coins_500 but keeps the old signature, so
		// StoreServer must refuse it and no purchase completes.
		store.handleContent(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", receipt.getJSONObject("signedData").put("productId", "coins_500").toString())
				.putExtra("INAPP_DATA_SIGNATURE", receipt.getString("signature")));
		Engine.waitFor(() -> Engine.calls("nativeProductPurchaseFailed").size() == 2);
		assertEquals(List.of("User Canceled", "Purchase backend verification error"),
				args("nativeProductPurchaseFailed", 2));
		assertTrue(Engine.calls("nativeProductPurchaseCompleted").isEmpty());
	}
}
