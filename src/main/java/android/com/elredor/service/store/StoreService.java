package android.com.elredor.service.store;

import java.util.HashMap;

/**
 * The store calls the engine makes on a store service. Results come back through
 * StoreServiceListener and the service's natives.
 */
public interface StoreService {

	public void requestInitialization(HashMap<String, Object> properties);

	public void start();

	public void fetchProductsFromCustomServer();

	public void fetchProductsFromStore(String[] productIds);

	public boolean canPurchase();

	public void purchaseFeature(StoreProduct product);

	public void finishPurchase(String productId);

	public void consumePurchase(String receipt, StoreProduct product);

	public void restorePurchases();
}
