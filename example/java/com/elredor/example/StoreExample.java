/*
 * Runs the store service against the billing service installed on the activity and a local
 * StoreServer. It binds, fetches products, attempts a purchase, a consume and a restore, and
 * checks listener forwarding before and after end(). It then stores products, purchases and an
 * enciphered config through InternalConfigHelper and reads them back, and finally asks
 * RemoteServerHelper for nonces and products. Results are read from the engine's call log, from
 * the mark first onward.
 */
package com.elredor.example;

import android.app.Activity;
import android.com.elredor.service.store.PlayStoreService;
import android.com.elredor.service.store.StoreProduct;
import android.com.elredor.service.store.StorePurchase;
import android.com.elredor.service.store.requests.IsBillingAvailableRequest;
import android.com.elredor.service.store.util.InternalConfigHelper;
import android.com.elredor.service.store.util.RemoteServerHelper;

import com.android.vending.BillingStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.elredor.engine.Engine;
import com.elredor.engine.PlayStoreHost;
import com.elredor.server.StoreServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.elredor.example.EngineExample.print;

/** The Play Store service, with the billing stand-in and the store server's replacement. */
class StoreExample {

	static void run(Activity activity) throws Exception {
		int first = Engine.calls().size();
		// Installs the billing service on the activity and returns the object whose binder the
		// direct request below uses.
		BillingStandIn billing = PlayStoreHost.install(activity);
		// The server is given the billing object's public key and stopped at the end of the run.
		StoreServer server = new StoreServer(BillingStandIn.PUBLIC_KEY);
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("remote", false);
		properties.put("debug", true);
		properties.put("url", server.url());
		PlayStoreService store = new PlayStoreService(activity, properties);
		store.init(5701);
		// Binding is asynchronous; purchases are possible only once it finishes.
		Engine.waitFor(store::canPurchase);
		print("store init(5701) bound the billing service: canPurchase " + store.canPurchase()
				+ ", subscriptions " + store.isSubscriptionSupported());
		final List<Boolean> available = new ArrayList<Boolean>();
		// Wraps the same binder through the AIDL stub and runs the availability check directly;
		// its answer arrives in the callback.
		new IsBillingAvailableRequest(activity, IInAppBillingService.Stub.asInterface(billing.onBind(null)),
				(request, answer) -> available.add(answer)).execute();
		Engine.waitFor(() -> !available.isEmpty());
		print("store IsBillingAvailableRequest answers " + available.get(0));

		String[] ids = { "coins_100", "no_ads", "gold_sword" };
		store.fetchProductsFromStore(ids);
		// Waits until at least two calls have come since the first mark.
		Engine.waitFor(() -> Engine.calls().size() > first + 1);
		// last() takes the newest call with this name; args[1] holds the fetched StoreProduct
		// array.
		Object[] products = (Object[]) last("nativeProductsFetchCompleted").args[1];
		print("store fetch of " + String.join(", ", ids) + " gave " + products.length + " products:");
		for (Object product : products) {
			StoreProduct p = (StoreProduct) product;
			print("store   " + p.productId + " \"" + p.title + "\" " + p.localizedPrice + " " + p.productType);
		}
		store.fetchProductsFromCustomServer();
		// Reads the newest failure without waiting; last() throws if no such call has come.
		print("store fetchProductsFromCustomServer: " + last("nativeProductsFetchFailed").args[1]);

		StoreProduct coins = new StoreProduct();
		coins.productId = "coins_100";
		coins.productType = StoreProduct.ProductType.CONSUMABLE;
		store.purchaseFeature(coins);
		PlayStoreHost.completeBuy(activity, store);
		// args[2] of the failure call is the reason that gets printed.
		print("store purchase of coins_100 (unpaid): failed with \"" + last("nativeProductPurchaseFailed").args[2] + "\"");

		int before = Engine.calls().size();
		store.consumePurchase("token-never-bought", coins);
		// Same two-call wait, counted from a fresh mark, so calls from earlier steps do not
		// satisfy it.
		Engine.waitFor(() -> Engine.calls().size() > before + 1);
		print("store consume of token-never-bought: " + last("nativeConsumePurchaseFailed").args[2]);

		int beforeRestore = Engine.calls().size();
		store.restorePurchases();
		Engine.waitFor(() -> !Engine.calls("nativeRestorePurchasesCompleted").isEmpty());
		// Subtracts two calls from the new-call count as non-item calls: 5 new calls print as 3
		// owned items.
		print("store restore: " + (Engine.calls().size() - beforeRestore - 2) + " owned items, then completed");

		// Copies properties, so the remote flag changes only in the map given to
		// requestInitialization.
		HashMap<String, Object> replaced = new HashMap<String, Object>(properties);
		replaced.put("remote", true);
		store.requestInitialization(replaced);
		store.onProductPurchaseStarted("no_ads");
		store.onRestorePurchasesFailed("restore refused");
		// The mark before end(): any growth after it means the post-end listener call still
		// reached the engine.
		int forwarded = Engine.calls().size();
		store.end();
		store.onProductPurchaseStarted("after end()");
		print("store requestInitialization({remote=true}); listener calls reached the engine: "
				+ last("nativeProductPurchaseStarted") + ", " + last("nativeRestorePurchasesFailed")
				+ "; one after end() did: " + (Engine.calls().size() > forwarded));

		StoreProduct sword = new StoreProduct();
		sword.productId = "gold_sword";
		sword.price = 2.49;
		InternalConfigHelper.addStoreProduct(activity, coins);
		InternalConfigHelper.addStoreProduct(activity, sword);
		// The same object, with a new price, is added a second time, so the stored list shows how
		// a repeated productId is kept.
		sword.price = 1.99;
		InternalConfigHelper.addStoreProduct(activity, sword);
		List<String> stored = new ArrayList<String>();
		for (StoreProduct p : InternalConfigHelper.getStoreProducts(activity)) {
			stored.add(p.productId + " " + p.price);
		}
		print("store added products coins_100, gold_sword 2.49, gold_sword 1.99; stored " + stored);
		// T-1 is added twice, so the stored count shows whether a repeated transactionId is kept
		// once or twice.
		for (String token : new String[] { "T-1", "T-2", "T-1" }) {
			StorePurchase purchase = new StorePurchase();
			purchase.transactionId = token;
			purchase.productId = token.equals("T-1") ? "coins_100" : "gold_sword";
			InternalConfigHelper.addStorePurchase(activity, purchase);
		}
		print("store added purchases T-1, T-2, T-1: stored " + InternalConfigHelper.getStorePurchases(activity).size());
		PlayStoreHost.writeConfig(activity, server.url(), true, false);
		// The config read back is compared with the server's url.
		print("store enciphered config read back: url matches the server " + server.url().equals(InternalConfigHelper.getServiceUrl(activity))
				+ ", remote " + InternalConfigHelper.isServiceRemote(activity) + ", debug "
				+ InternalConfigHelper.isServiceDebug(activity));

		RemoteServerHelper helper = new RemoteServerHelper(activity);
		long nonce1 = helper.generateNonce();
		long nonce2 = helper.generateNonce();
		// Prints true only if both nonces are non-negative and differ.
		print("store generateNonce twice: two fresh nonces " + (nonce1 >= 0 && nonce2 >= 0 && nonce1 != nonce2));
		for (StoreProduct p : helper.getProducts()) {
			print("store getProducts: " + p.productId + " " + p.price + " " + p.productType);
		}
		// The server is stopped before printing, after the helper's getProducts() has finished.
		server.stop();

		print("store the engine stand-in received:");
		for (Engine.Call call : Engine.calls().subList(first, Engine.calls().size())) {
			print("store   " + call);
		}
	}

	/**
	 * Throws IndexOutOfBoundsException when no call with that name exists.
	 */
	private static Engine.Call last(String name) {
		List<Engine.Call> calls = Engine.calls(name);
		return calls.get(calls.size() - 1);
	}
}
