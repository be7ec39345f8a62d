/*
 * Callbacks a store service raises. Product fetch and restore each have started, completed and
 * failed. A purchase has started, failed and completed, plus one that hands over a receipt for
 * verification.
 */
package android.com.elredor.service.store;

import java.util.ArrayList;

/**
 * What a store reports: availability, product fetches, purchases and restores.
 */
public interface StoreServiceListener {

	public void onIsStoreAvailable(boolean available);

	public void onProductsFetchStarted();

	public void onProductsFetchCompleted(ArrayList<StoreProduct> products);

	public void onProductsFetchFailed(String errorMessage);

	public void onProductPurchaseStarted(String productId);

	public void onProductPurchaseVerificationRequestReceived(String productIdentifier, String receipt);

	public void onProductPurchaseCompleted(StorePurchase purchase);

	public void onProductPurchaseFailed(String productId, String error);

	public void onRestorePurchasesStarted();

	public void onRestorePurchasesCompleted();

	public void onRestorePurchasesFailed(String errorMessage);
}
