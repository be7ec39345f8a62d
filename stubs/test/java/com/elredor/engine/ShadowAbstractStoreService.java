/*
 * Robolectric runs these in place of the native methods, so no engine code runs and nothing
 * reaches the store's native side; each call only appends to Engine's list, which keeps product
 * arrays and purchases by reference and prints them through Engine.format.
 */
package com.elredor.engine;

import android.com.elredor.service.store.AbstractStoreService;
import android.com.elredor.service.store.StoreProduct;
import android.com.elredor.service.store.StorePurchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine's side of the store natives: each call is recorded in Engine. */
@Implements(AbstractStoreService.class)
public class ShadowAbstractStoreService {

	@Implementation
	public static void nativeConsumePurchaseStarted(long ptr, String productId) {
		Engine.record("nativeConsumePurchaseStarted", ptr, productId);
	}

	@Implementation
	public static void nativeConsumePurchaseFailed(long ptr, String productId, String errorMessage) {
		Engine.record("nativeConsumePurchaseFailed", ptr, productId, errorMessage);
	}

	@Implementation
	public static void nativeConsumePurchaseCompleted(long ptr, String productId) {
		Engine.record("nativeConsumePurchaseCompleted", ptr, productId);
	}

	@Implementation
	public static void nativeProductsFetchCompleted(long ptr, StoreProduct[] products) {
		Engine.record("nativeProductsFetchCompleted", ptr, products);
	}

	@Implementation
	public static void nativeProductsFetchStarted(long ptr) {
		Engine.record("nativeProductsFetchStarted", ptr);
	}

	@Implementation
	public static void nativeProductsFetchFailed(long ptr, String errorMessage) {
		Engine.record("nativeProductsFetchFailed", ptr, errorMessage);
	}

	@Implementation
	public static void nativeProductPurchaseStarted(long ptr, String productId) {
		Engine.record("nativeProductPurchaseStarted", ptr, productId);
	}

	@Implementation
	public static void nativeProductPurchaseVerificationRequestReceived(long ptr, String productIdentifier,
			String encryptedReceipt) {
		Engine.record("nativeProductPurchaseVerificationRequestReceived", ptr, productIdentifier,
				encryptedReceipt);
	}

	@Implementation
	public static void nativeProductPurchaseFailed(long ptr, String productId, String errorMessage) {
		Engine.record("nativeProductPurchaseFailed", ptr, productId, errorMessage);
	}

	@Implementation
	public static void nativeProductPurchaseCompleted(long ptr, StorePurchase purchase) {
		Engine.record("nativeProductPurchaseCompleted", ptr, purchase);
	}

	@Implementation
	public static void nativeRestorePurchasesCompleted(long ptr) {
		Engine.record("nativeRestorePurchasesCompleted", ptr);
	}

	@Implementation
	public static void nativeRestorePurchasesFailed(long ptr, String errorMessage) {
		Engine.record("nativeRestorePurchasesFailed", ptr, errorMessage);
	}

	@Implementation
	public static void nativeRestorePurchasesStarted(long ptr) {
		Engine.record("nativeRestorePurchasesStarted", ptr);
	}
}
