/*
 * Passes store events from a concrete store implementation on to native code. Each listener
 * callback checks that a native service pointer is attached and then calls the matching static
 * native method with that pointer and the event's arguments. If the check fails, the event is
 * dropped and nothing is queued for later delivery. Subclasses keep billing availability in
 * isBillingAvailable and read their configuration from the properties map through the three keys
 * declared here.
 */
package android.com.elredor.service.store;

import android.app.Activity;

import com.elredor.core.util.Service;

import java.util.ArrayList;
import java.util.Map;

public abstract class AbstractStoreService extends Service implements StoreService, StoreServiceListener{

	
	/**
	 * Keys looked up in the properties map given to the constructor; subclasses read them to
	 * choose remote verification, a debug flag and a server URL.
	 */
	protected static final String REMOTE_KEY = "remote";
	protected static final String DEBUG_KEY = "debug";
	protected static final String URL_KEY = "url";
	/**
	 * Starts false; subclasses set it true only after the store confirms billing support, and
	 * store operations refuse to run while it is false.
	 */
	protected boolean isBillingAvailable = false;

	/**
	 * Each of these takes the native service pointer as its first argument and either reports one
	 * store event to the native side or queries the store type.
	 */
	public native static int nativeGetStoreType(long nativeServicePtr);
	public static native void nativeConsumePurchaseStarted(long nativeServicePtr, String productId);
	public static native void nativeConsumePurchaseFailed(long nativeServicePtr, String productId, String errorMessage);
	public static native void nativeConsumePurchaseCompleted(long nativeServicePtr, String productId);
	public static native void nativeProductsFetchCompleted(long nativeServicePtr, StoreProduct[] products);
	public static native void nativeProductsFetchStarted(long nativeServicePtr);
	public static native void nativeProductsFetchFailed(long nativeServicePtr, String errorMessage);
	public static native void nativeProductPurchaseStarted(long nativeServicePtr, String productId);
	public static native void nativeProductPurchaseVerificationRequestReceived(long nativeServicePtr, String productIdentifier, String encryptedReceipt);
	public static native void nativeProductPurchaseFailed(long nativeServicePtr, String productId, String errorMessage);
	public static native void nativeProductPurchaseCompleted(long nativeServicePtr, StorePurchase purchase);
	public static native void nativeRestorePurchasesCompleted(long nativeServicePtr);
	public static native void nativeRestorePurchasesFailed(long nativeServicePtr, String errorMessage);
	public static native void nativeRestorePurchasesStarted(long nativeServicePtr);

	
	public AbstractStoreService(Activity activity, Map<String, Object> _properties) {
		super(activity, _properties);
		isBillingAvailable = false;
	}

    /**
     * Availability changes are not forwarded to native code here; subclasses track them in
     * isBillingAvailable.
     */
    @Override
    public void onIsStoreAvailable(boolean available){
    }
    
    @Override
    public void onProductPurchaseCompleted(StorePurchase purchase) {
    	// Without a native pointer the event is dropped silently; every callback below uses this
    	// same guard.
    	if (this.hasValidNativeServicePtr()) {
    		nativeProductPurchaseCompleted(this.nativeServicePtr, purchase);
    	}
    }

    @Override
    public void onProductPurchaseVerificationRequestReceived(String productIdentifier, String receipt) {
    	if (this.hasValidNativeServicePtr()) {
    		nativeProductPurchaseVerificationRequestReceived(this.nativeServicePtr, productIdentifier, receipt);
    	}
    }

    @Override
    public void onProductPurchaseFailed(String productId, String error) {
    	if (this.hasValidNativeServicePtr()) {
    		nativeProductPurchaseFailed(this.nativeServicePtr, productId, error);
    	}
    }

    @Override
    public void onProductPurchaseStarted(String productId) {
    	if (this.hasValidNativeServicePtr()) {
    		nativeProductPurchaseStarted(this.nativeServicePtr, productId);
    	}
    }

    @Override
    public void onProductsFetchStarted(){
    	if (this.hasValidNativeServicePtr()) {
    		nativeProductsFetchStarted(this.nativeServicePtr);
    	}
    }

    @Override
    public void onProductsFetchCompleted(ArrayList<StoreProduct> products) {
    	if (this.hasValidNativeServicePtr()) {
	    	// The native method takes an array, so the list is copied into one of exactly the
	    	// right size, which toArray fills and returns; an empty list yields a zero-length
	    	// array.
	    	StoreProduct[] productsArray = new StoreProduct[products.size()];
	    	productsArray = products.toArray(productsArray);
	    	nativeProductsFetchCompleted(this.nativeServicePtr, productsArray);
    	}
    }

    @Override
    public void onProductsFetchFailed(String errorMessage) {
    	if (this.hasValidNativeServicePtr()) {
    		nativeProductsFetchFailed(this.nativeServicePtr, errorMessage);
    	}
    }

    @Override
    public void onRestorePurchasesCompleted() {
    	if (this.hasValidNativeServicePtr()) {
    		nativeRestorePurchasesCompleted(this.nativeServicePtr);
    	}
    }

    @Override
    public void onRestorePurchasesFailed(String errorMessage) {
    	if (this.hasValidNativeServicePtr()) {
    		nativeRestorePurchasesFailed(this.nativeServicePtr, errorMessage);
    	}
    }

    @Override
    public void onRestorePurchasesStarted() {
    	if (this.hasValidNativeServicePtr()) {
    		nativeRestorePurchasesStarted(this.nativeServicePtr);
    	}
    }

}
