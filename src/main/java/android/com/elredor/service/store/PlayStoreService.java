/*
 * Connects to the Play Store in-app billing service through a bound ServiceConnection and uses it
 * to fetch products, make purchases, consume purchases and restore them, reporting each step to
 * native code through the inherited native methods. init starts the bind, and onServiceConnected
 * stores the billing interface and sets isBillingAvailable and mSubscriptionsSupported. The fetch,
 * purchase, consume and restore calls each check those first; if the connection is not ready they
 * fail at once and rebind. Request objects are built and executed on the UI thread, and their
 * listeners turn results into native calls. A purchase stays in mCurrentPurchaseRequest until its
 * activity result reaches handleContent, which checks it through a backend request or through
 * native code, depending on the remote property.
 */
package android.com.elredor.service.store;

import android.app.Activity;
import android.com.elredor.service.store.backend.BackendVerificationRequest;
import android.com.elredor.service.store.backend.PlayStoreV3RemoteServerHelper;
import android.com.elredor.service.store.consts.ResponseCode;
import android.com.elredor.service.store.requests.ConsumeItemRequest;
import android.com.elredor.service.store.requests.GetSkuDetailsFromPlayStoreRequest;
import android.com.elredor.service.store.requests.PurchaseItemRequest;
import android.com.elredor.service.store.requests.QueryPurchasedItemsRequest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.elredor.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayStoreService extends AbstractStoreService{
	
	/**
	 * Billing interface set in onServiceConnected; it is null until the connection completes and
	 * again after a disconnect or end().
	 */
	private IInAppBillingService mService = null;
	/**
	 * Set true only when the connected store reports support for the "subs" type; cleared on
	 * disconnect and when basic in-app support is missing.
	 */
	private boolean mSubscriptionsSupported = false;
	
	public boolean isSubscriptionSupported() {
		return mSubscriptionsSupported;
	}

	/**
	 * handleContent compares incoming activity results against this code through the current
	 * purchase request.
	 */
	private static final int RC_REQUEST = 10001; // arbitrary code, but must be >= 0

	/**
	 * Latest purchase request; handleContent reads its request code, product id and type when the
	 * activity result arrives. It is replaced on each purchaseFeature call and is not reset after
	 * a result is handled.
	 */
	private PurchaseItemRequest mCurrentPurchaseRequest = null;

	/**
	 * Holds the debug flag and server URL taken from the properties and is handed to each backend
	 * verification request.
	 */
	private PlayStoreV3RemoteServerHelper helper = null;
	
	/*
	   Constructor
	*/
    public PlayStoreService(Activity activity, Map<String, Object> _properties) {
    	super(activity, _properties);
    	
    	// Create an empty helper and set the context
    	helper = new PlayStoreV3RemoteServerHelper(activity);
    	// Initialize the store service properties
    	helper.setDebug((Boolean)_properties.get(DEBUG_KEY));
    	// The casts need a Boolean under the debug key and a String under the url key; a value of
    	// another type throws ClassCastException during construction.
    	helper.setUrl((String)_properties.get(URL_KEY));
    }

    /*
    Bind to the in-app billing service
     */
    private void bindToService() {
		// The package manager is queried first, so bindService is only attempted when the Play
		// Store's package has a service for this action (bindService needs an explicit Intent).
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limits resolution to that package, so only its service can match the action.
		serviceIntent.setPackage("com.android.vending");

		List<ResolveInfo> intentServices = activity.getPackageManager().queryIntentServices(serviceIntent, 0);

		// If list of ResolveInfo objects is NOT empty, you can bind to IInAppBillingService
		if (!intentServices.isEmpty()) {
			// Binding completes later in onServiceConnected, so an operation called right after
			// init still takes the not-ready path and triggers another bind.
			activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		else {
			// With no matching service, billing stays off, and each store operation reports
			// failure and tries to bind again.
			this.isBillingAvailable = false;
		}
	}
    
    /*
    Service start section
     */
	@Override
	public void init(long nativeServicePtr) {
		// The bind starts as part of init, so billing becomes usable only after the connection
		// callback has run.
		super.init(nativeServicePtr);

		// Initialize the service
		bindToService();
	}

	/*
	Kill Service
	 */
	@Override
	public void end() {
		super.end();

        // The connection is nulled after unbinding, so a second end() call skips the unbind.
        if (mServiceConn != null) {
        	if (activity != null){
        		activity.unbindService(mServiceConn);
        	}
        	mServiceConn = null;
        	mService = null;
        }
	}
	
	/*
	 * This method passes the result of startActivityForResult to the correct request
	 * and handles the initial verification and native purchase flows
	 * 
	 */
	@Override
	public boolean handleContent(int requestCode, int resultCode, Intent data){
		
		// No ongoing purchase request exists. Ignore!
		if (mCurrentPurchaseRequest == null){
			// Returning false tells the caller that this result was not handled here.
			return false;
		}
		
		// requestCode is not equal ongoing purchase request's requestCode. Ignore!
		if (requestCode != mCurrentPurchaseRequest.getRequestCode()){
			return false;
		}
		
		// Data intent is null. Purchase has failed
		if (data == null) {
			Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Null data in IAB activity result.");
			nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(), "Null data in IAB activity result.");
			return true;
		}
		
		// The billing response code comes from the intent extras, separately from resultCode; both
		// are needed to decide the outcome below.
		int responseCode = ResponseCode.getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		
		// Success needs both signals. For example, RESULT_OK with response 1 takes the second
		// branch, and RESULT_CANCELED takes the third whatever the response is.
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			
			Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Successful resultcode from purchase activity.");
			Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Purchase data: " + purchaseData);
			Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Data signature: " + dataSignature);
			Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Extras: " + data.getExtras());
			Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Expected item type: " + mCurrentPurchaseRequest.getProductType());
			
			if (purchaseData == null || dataSignature == null){
				Log.log(Log.LogLevel.IDTK_LOG_ERROR, "BUG: either purchaseData or dataSignature is null.");
				Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Extras: " + data.getExtras().toString());
				nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(), "BUG: either purchaseData or dataSignature is null.");
				return true;
			}

			// REMOTE VERIFICATION
			boolean isRemoteValidationEnabled = (Boolean)properties.get(REMOTE_KEY);
			if (isRemoteValidationEnabled){
				// The final success or failure of the purchase reaches native code only through
				// this listener.
				BackendVerificationRequest verificationRequest = new BackendVerificationRequest(new BackendVerificationRequest.BackendVerificationRequestListener() {
					
					@Override
					public void onBackendVerificationFailed(BackendVerificationRequest sender,
															String error) {
						// mCurrentPurchaseRequest is read when the callback fires, so the product
						// id comes from whichever request is current at that moment.
						nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(), error);
					}
					
					@Override
					public void onBackendVerificationCompleted(BackendVerificationRequest sender,
															   StorePurchase purchase) {
						nativeProductPurchaseCompleted(nativeServicePtr, purchase);
					}
				});
				verificationRequest.setServerHelper(helper);
				
				//Start the backend async request to being the verification process
				verificationRequest.setSignedData(purchaseData);
				verificationRequest.setSignature(dataSignature);
				verificationRequest.execute();
			}
			// NATIVE VERIFICATION
			else {
				// Purchase successful! Send Encoded data to native code for verification
				String signedDataStr = "{\"signedData\": " + purchaseData;
				String signatureStr = "\"signature\": " + "\"" + dataSignature + "\"}";
				// Example: purchaseData {"k":1} and signature abc give {"signedData": {"k":1},
				// "signature": "abc"}. The purchase data goes in unquoted as an object and the
				// signature as a quoted string, and the replace below then turns each double quote
				// into a backslash followed by a quote.
				String totalString = signedDataStr + ", " + signatureStr;
				
				// Escape the quotes before handing the string to native code
				totalString = totalString.replace("\"", "\\\"");

				// Send the result to the native code.
				nativeProductPurchaseVerificationRequestReceived(nativeServicePtr, mCurrentPurchaseRequest.getProductId(), totalString);
			}
			// Both verification paths mark the result as handled; the outcome is reported by the
			// listener or decided by native code.
			return true;
		}
		else if (resultCode == Activity.RESULT_OK) {
			// result code was OK, but in-app billing response was not OK.

			String message = ResponseCode.getResponseDesc(responseCode);
			Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Result code was OK but in-app billing response was not OK: " + message);

			nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(), message);
			return true;
		}
		else if (resultCode == Activity.RESULT_CANCELED) {
			// user canceled the purchase flow, leaving app to known state
			String message = ResponseCode.getResponseDesc(responseCode);
			Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Purchase canceled - Response: " + message);
			
			nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(), message);
			return true;
		}
		else {
			// any other error code, purchase flow has failed
			String message = ResponseCode.getResponseDesc(responseCode);
			// Any resultCode other than RESULT_OK and RESULT_CANCELED lands here, and the number
			// is included in the log.
			Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Purchase failed. Result code: " + Integer.toString(resultCode)
					+ ". Response: " + message);

			nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(), message);
			return true;
		}
	}
	
	/*
	Replace the service properties, if given
	 */
	@Override
	public void requestInitialization(HashMap<String, Object> properties) {
		// A null map keeps the current properties; otherwise the map is replaced whole, so it must
		// still hold the remote key that purchase and restore read. The helper keeps the debug
		// flag and URL it got at construction.
		if (properties != null) {
			this.properties = properties;
		}
	}


	/*
	Start the service
	 */
	@Override
	public void start() {

	}


	@Override
	public void fetchProductsFromCustomServer() {
		// Reports a start followed at once by a failure, so native code always sees a started and
		// failed pair for this call.
		nativeProductsFetchStarted(nativeServicePtr);
		nativeProductsFetchFailed(nativeServicePtr, "Fetching products from custom server not supported anymore. Please use fetchProductsFromStore.");
		return;
	}

	@Override
	public void fetchProductsFromStore(String[] productIds) {

		if (!this.isBillingAvailable || mService == null){
			// Fails right away using the description for response code 3, then starts a new bind
			// so a later call can succeed once onServiceConnected marks billing available.
			nativeProductsFetchFailed(nativeServicePtr, ResponseCode.getResponseDesc(3));
			bindToService();
            return;
		}
		// The request is built and executed on the UI thread, and its listener carries the results
		// back to native code.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				GetSkuDetailsFromPlayStoreRequest getSkuDetailsRequest = new GetSkuDetailsFromPlayStoreRequest(activity, mService, new GetSkuDetailsFromPlayStoreRequest.GetSkuDetailsRequestListener(){

					@Override
					public void onSkuDetailsRequestFailed(GetSkuDetailsFromPlayStoreRequest request, String errorMessage) {
						nativeProductsFetchFailed(nativeServicePtr, errorMessage);
					}

					@Override
					public void onSkuDetailsRequestStarted(GetSkuDetailsFromPlayStoreRequest request) {
						nativeProductsFetchStarted(nativeServicePtr);
					}

					@Override
					public void onSkuDetailsRequestCompleted(GetSkuDetailsFromPlayStoreRequest request, ArrayList<StoreProduct> products) {
						// Copied into an array because the native method takes one; an empty list
						// gives a zero-length array.
						StoreProduct[] productsArray = new StoreProduct[products.size()];
						productsArray = products.toArray(productsArray);
						nativeProductsFetchCompleted(nativeServicePtr, productsArray);
					}
				});

				getSkuDetailsRequest.setProductIds(productIds);
				// Remote is turned off for this fetch whatever the remote property holds.
				getSkuDetailsRequest.setRemote(false);
				getSkuDetailsRequest.execute();
			}
		});

	}

	@Override
	public boolean canPurchase() {
		// Reflects only the last bind outcome; unlike the operations below, it does not check
		// whether mService is still set.
		return this.isBillingAvailable;
	}


	@Override
	public void purchaseFeature(final StoreProduct product) {
		if (!this.isBillingAvailable || mService == null) {
			// Same not-ready path as fetchProductsFromStore: fail, rebind, return.
			nativeProductPurchaseFailed(nativeServicePtr, product.productId, ResponseCode.getResponseDesc(3));
			bindToService();
			return;
		}

		// Exit early if this is a subscription and the current PlayStore doesn't support it
		if (product.productType == StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION && !mSubscriptionsSupported){
			nativeProductPurchaseFailed(nativeServicePtr, product.productId, "Subscription not supported by your PlayStore version");
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Every product type other than auto-renewable subscription is bought as "inapp",
				// and subscriptions use "subs"; these are the same type strings passed to
				// isBillingSupported.
				String productType = "inapp";
				if (product.productType == StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION){
					productType = "subs";
				}

				// Stored in the field before execute so handleContent can match the later activity
				// result to this request; the listener has no completion callback because
				// completion is handled through handleContent.
				mCurrentPurchaseRequest = new PurchaseItemRequest(activity, mService, new PurchaseItemRequest.PurchaseItemRequestListener() {

					@Override
					public void onItemPurchaseFailed(PurchaseItemRequest sender, String productIdentifier, String errorMessage) {
						nativeProductPurchaseFailed(nativeServicePtr, productIdentifier, errorMessage);
					}

					@Override
					public void onItemPurchaseStarted(PurchaseItemRequest sender, String productIdentifier) {
						nativeProductPurchaseStarted(nativeServicePtr, productIdentifier);
					}
				});
				// Every purchase uses the same request code, so only the most recent request can
				// match a result.
				mCurrentPurchaseRequest.setRequestCode(RC_REQUEST);
				mCurrentPurchaseRequest.setProductId(product.productId);
				mCurrentPurchaseRequest.setProductType(productType);
				mCurrentPurchaseRequest.execute();
			}
		});
	}

	@Override
	public void finishPurchase(String productId) {

	}
	
	@Override
	public void consumePurchase(String receipt, StoreProduct product) {
		// Same not-ready guard: report the failure, rebind and return without building a request.
		if (!this.isBillingAvailable || mService == null){
			nativeConsumePurchaseFailed(nativeServicePtr, receipt, ResponseCode.getResponseDesc(3));
			bindToService();
            return;
		}
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ConsumeItemRequest consumeItemRequest = new ConsumeItemRequest(activity, mService, new ConsumeItemRequest.ConsumeItemRequestListener(){

					@Override
					public void onItemConsumptionCompleted(ConsumeItemRequest sender, String productIdentifier) {
						nativeConsumePurchaseCompleted(nativeServicePtr, productIdentifier);
					}

					@Override
					public void onItemConsumptionFailed(ConsumeItemRequest sender, String productIdentifier, String errorMessage) {
						nativeConsumePurchaseFailed(nativeServicePtr, productIdentifier, errorMessage);
					}

					@Override
					public void onItemConsumptionStarted(ConsumeItemRequest sender, String productIdentifier) {
						nativeConsumePurchaseStarted(nativeServicePtr, productIdentifier);
					}
				});

				consumeItemRequest.setProductId(product.productId);
				// The receipt is given to the request as its transaction id, and the product's
				// type is passed on unchanged.
				consumeItemRequest.setTransactionId(receipt);
				consumeItemRequest.setType(product.productType);
				consumeItemRequest.execute();
			}
		});
	}
	
	@Override
	public void restorePurchases() {

		if (!this.isBillingAvailable || mService == null){
			// Same not-ready guard as the other operations.
			nativeRestorePurchasesFailed(nativeServicePtr, ResponseCode.getResponseDesc(3));
			bindToService();
            return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				QueryPurchasedItemsRequest queryPurchasedItemsRequest = new QueryPurchasedItemsRequest(activity, mService, new QueryPurchasedItemsRequest.QueryPurchasedItemsRequestListener() {

					@Override
					public void onQueryPurchasedItemsRequestStarted(QueryPurchasedItemsRequest request) {
						nativeRestorePurchasesStarted(nativeServicePtr);
					}

					@Override
					public void onQueryPurchasedItemsRequestResponse(QueryPurchasedItemsRequest request, final String productIdentifier, final String signedData, final String signature) {

						// REMOTE VERIFICATION
						boolean isRemoteValidationEnabled = (Boolean)properties.get(REMOTE_KEY);
						if (isRemoteValidationEnabled){
							BackendVerificationRequest verificationRequest = new BackendVerificationRequest(new BackendVerificationRequest.BackendVerificationRequestListener() {

								@Override
								public void onBackendVerificationFailed(BackendVerificationRequest sender, String error) {
									// A restored item that fails verification is reported as a
									// purchase failure for its own product id.
									nativeProductPurchaseFailed(nativeServicePtr, productIdentifier, error);
								}

								@Override
								public void onBackendVerificationCompleted(BackendVerificationRequest sender, StorePurchase storePurchase) {
									nativeProductPurchaseCompleted(nativeServicePtr, storePurchase);
								}
							});
							verificationRequest.setServerHelper(helper);

							//Start the backend async request to being the verification process
							verificationRequest.setSignedData(signedData);
							verificationRequest.setSignature(signature);
							verificationRequest.execute();
						}
						// NATIVE VERIFICATION
						else {
							// Purchase successful! Send Encoded data to native code for verification
							String signedDataStr = "{\"signedData\": " + signedData;
							String signatureStr = "\"signature\": " + "\"" + signature + "\"}";
							// Builds the same envelope and escaping as handleContent does for a
							// new purchase; see the example there.
							String totalString = signedDataStr + ", " + signatureStr;

							// Escape the quotes before handing the string to native code
							totalString = totalString.replace("\"", "\\\"");
							// Send the result to the native code.
							nativeProductPurchaseVerificationRequestReceived(nativeServicePtr, productIdentifier, totalString);
						}

					}

					@Override
					public void onQueryPurchasedItemsRequestFailed(QueryPurchasedItemsRequest request, String errorMessage) {
						nativeRestorePurchasesFailed(nativeServicePtr, errorMessage);
					}

					@Override
					public void onQueryPurchasedItemsRequestCompleted(QueryPurchasedItemsRequest request) {
						nativeRestorePurchasesCompleted(nativeServicePtr);
					}
				});

				// Both flags are read when the query runs: remote from the current properties and
				// subscription support from the last connection result.
				queryPurchasedItemsRequest.setRemote((Boolean)properties.get(REMOTE_KEY));
				queryPurchasedItemsRequest.setSubscriptionSupported(isSubscriptionSupported());
				queryPurchasedItemsRequest.execute();
			}
		});
	}


	/**
	 * Package-visible field that end() unbinds and nulls; onServiceConnected decides billing
	 * availability and onServiceDisconnected clears the interface.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Connection with Billing service lost!");
			// isBillingAvailable is left as it was, but the operations also test mService, so they
			// fail and rebind until the service reconnects.
			mService = null;
			mSubscriptionsSupported = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			
			String packageName = activity.getPackageName();
			
	        try {
	            // check for in-app billing v3 support
	        	Log.log(Log.LogLevel.IDTK_LOG_INFO, "Checking for in-app billing 3 support.");
	            // Version 3 "inapp" support is required; any non-zero response leaves both billing
	            // and subscriptions off.
	            int response = mService.isBillingSupported(3, packageName, "inapp");

	            if (response != 0) {
					mSubscriptionsSupported = false;
					isBillingAvailable = false;
	                return;
	            }
	            else{
		            Log.log(Log.LogLevel.IDTK_LOG_INFO, "In-app billing version 3 supported for " + packageName);
		            
		            // check for v3 subscriptions support
		            response = mService.isBillingSupported(3, packageName, "subs");
		            // Subscription support is optional: a non-zero response only leaves
		            // mSubscriptionsSupported false, and billing still becomes available.
		            if (response == 0) {
		                Log.log(Log.LogLevel.IDTK_LOG_INFO, "Subscriptions AVAILABLE.");
		                mSubscriptionsSupported = true;	                
		            }
		            else {
		                Log.log(Log.LogLevel.IDTK_LOG_INFO, "Subscriptions NOT AVAILABLE. Response: " + response);
		            }
	            }
				
	        }
	        catch (RemoteException e) {
				Log.log(Log.LogLevel.IDTK_LOG_ERROR, e.getLocalizedMessage());
				// A failed remote call turns billing off even though mService stays set.
				isBillingAvailable = false;
				return;
	        }

			// Reached only when the "inapp" check returned 0 and neither remote call threw.
			isBillingAvailable = true;
		}
	};

}
