/*
 * Abstract base for a versioned store-server client: it holds the context, base URL and debug
 * flag, and subclasses supply the purchase-verification request. The constructor stores only the
 * context, so the URL stays null and debug stays false until their setters are called.
 */
package android.com.elredor.service.store.util;

import android.com.elredor.service.store.StorePurchase;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class RemoteServerHelperV2
{
   protected static final String API_KEY = "YOUR_API_KEY";
   protected static final String API_VERSION = "v2";
   protected static final String GENERATE_NONCE_QUERY = "generate-nonce/";
   protected static final String GET_PRODUCTS_QUERY = "get-products/";
   protected static final String VERIFY_PURCHASES_QUERY = "verify-purchases/";

   protected boolean mDebug;
   protected Context mContext;
   protected String mUrl;
   
   public RemoteServerHelperV2(Context context)
   {
      mContext = context;
   }
   
   /**
    * Subclasses turn the given key-value parameters into a request and return the resulting
    * purchases.
    */
   public abstract ArrayList<StorePurchase> verifyPurchases(HashMap<String, String> params);
   
   public void setmUrl(String url)
   {
      mUrl = url;
   }
   
   public void setmDebug(boolean debug)
   {
      mDebug = debug;
   }
}
