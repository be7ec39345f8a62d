/*
 * Talks to a remote store server by POSTing JSON bodies to paths under a configured base URL. The
 * constructor loads the URL and the debug and remote flags through InternalConfigHelper and
 * refuses to build without a URL. Each request carries the platform type, API key, package name,
 * default locale and debug flag, and is logged without the key. Every request method reports
 * failure through a sentinel value: -1 for a nonce, null for a product list.
 */
package android.com.elredor.service.store.util;

import android.com.elredor.service.store.StoreProduct;
import android.content.Context;

import com.elredor.core.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteServerHelper
{
   /**
    * Each path is appended directly to mUrl to form the request URL. The API key goes into every
    * request body and is removed only from the logged copy.
    */
   protected static final String API_KEY = "YOUR_API_KEY";
   protected static final String GENERATE_NONCE_PATH = "/api/v1/generate-nonce/";
   protected static final String GET_PRODUCTS_PATH   = "/api/v1/get-products/";
   protected static final String VERIFY_PURCHASES_PATH = "/api/v1/verify-purchases/";
   
   
   protected Context mContext;
   protected boolean mRemote;
   protected boolean mDebug;
   protected String mUrl;
   /**
    * Set to -1 by the constructor and sent as the "os" field of each request body.
    */
   protected int mPlatformType;
   /**
    * getProducts turns this list into a JSON array and checks that array with isValidUserIdsJSON.
    */
   protected ArrayList<String> mUserIds;
   
   /**
    * Each config getter re-reads and deciphers the config file on its own. A null URL throws
    * IllegalStateException, so no instance exists without mUrl.
    */
   public RemoteServerHelper(Context context)
   {
      this.mContext = context;
      mPlatformType = -1;
      
      this.mUrl = InternalConfigHelper.getServiceUrl(mContext);
      this.mDebug = InternalConfigHelper.isServiceDebug(mContext);
      this.mRemote = InternalConfigHelper.isServiceRemote(mContext);
      
      if(this.mUrl == null)
         throw new IllegalStateException("PlayStoreService \"url\" parameter has not been set in the .plist");
   }
   
   /**
    * Returns the server's nonce, but only when the HTTP status is 200 and the body's "status" is
    * 0. A non-200 code, a nonzero status or any exception yields -1.
    */
   public long generateNonce()
   {
      long nonce = -1;
      
      try
      {
         // Create the request JSON body object
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("os", mPlatformType);
         jsonObject.put("api_key", API_KEY);
         jsonObject.put("bundleId", mContext.getPackageName());
         jsonObject.put("locale", Locale.getDefault().toString());
         jsonObject.put("debug", mDebug);
         
         HttpClient httpclient = createHttpClient(60 * 1000);
         HttpPost request = new HttpPost(mUrl + GENERATE_NONCE_PATH);
         
         // Create and set the request header and body
         request.addHeader("Content-Type", "application/json");
         request.setEntity(new StringEntity(jsonObject.toString()));         
         
         // Log the http request details, leaving out the API key
         JSONObject loggedBody = new JSONObject(jsonObject.toString());
         loggedBody.remove("api_key");
         Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Http request line: " + request.getRequestLine().toString());
         Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Http request body: " + loggedBody.toString());
         
         // Send the HTTP request and wait for the response
         HttpResponse response = httpclient.execute(request);
         HttpEntity responseEntity = response.getEntity();
         int responseCode = response.getStatusLine().getStatusCode();
         String responseString = EntityUtils.toString(responseEntity);

         // Log response details
         Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Http response, status: " + responseCode + ", body: " + responseString);

         if(responseCode == HttpStatus.SC_OK)
         {
            JSONObject responseMessage = new JSONObject(responseString);
            
            // A missing "status" field defaults to -1 and is treated as an error.
            int status = responseMessage.optInt("status", -1);
            
            if(status != 0)
            {
               Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Nonce generation request error, status: " + status);
               nonce = -1;
            }
            else
            {
               // getLong throws when "nonce" is missing, and the catch then leaves the result at
               // -1.
               nonce = responseMessage.getLong("nonce");
               Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Nonce successfully generated: " + nonce);
            }
         }
         else
         {
            Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Nonce generation HTTP error, status: " + responseCode);
            nonce = -1;
         }
      }
      catch(Exception e)
      {
         Log.log(Log.LogLevel.IDTK_LOG_ERROR, e.getMessage());
      }

      return nonce;
   }
   
   /**
    * Returns the server's product list, or null on a non-200 code, a failed user id check, a
    * nonzero body status or any exception.
    */
   public ArrayList<StoreProduct> getProducts()
   {
      ArrayList<StoreProduct> products = null;

      // Create the json object that will be used as the request body
      JSONObject requestJSONBody = new JSONObject();

      try
      {
         JSONArray jsonUserIds = new JSONArray(mUserIds);
         
         //Create the request JSON body object
         requestJSONBody.put("os", mPlatformType);
         requestJSONBody.put("api_key", API_KEY);
         requestJSONBody.put("bundleId", mContext.getPackageName());
         requestJSONBody.put("locale", Locale.getDefault().toString());
         requestJSONBody.put("debug", mDebug);

         HttpClient httpclient = createHttpClient(60 * 1000);
         HttpPost request = new HttpPost(mUrl + GET_PRODUCTS_PATH);

         // Create and set the request header and body
         request.addHeader("Content-Type", "application/json");
         request.setEntity(new StringEntity(requestJSONBody.toString()));

         // Log the http request details, leaving out the API key
         JSONObject loggedBody = new JSONObject(requestJSONBody.toString());
         loggedBody.remove("api_key");
         Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Http request line: " + request.getRequestLine().toString());
         Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Http request body: " + loggedBody.toString());

         // Send the HTTP request and wait for the response
         HttpResponse response = httpclient.execute(request);
         HttpEntity responseEntity = response.getEntity();
         int responseCode = response.getStatusLine().getStatusCode();
         String responseString = EntityUtils.toString(responseEntity);

         // Log response details
         Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Http response, status: " + responseCode + ", body: " + responseString);

         if(responseCode != HttpStatus.SC_OK)
         {
            Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Purchases synchronization HTTP error, status: " + responseCode);
            return products;
         }
         
         JSONObject responseMessage = new JSONObject(responseString);
         
         // This check runs after the HTTP code is checked but before the body status is examined.
         if(isValidUserIdsJSON(jsonUserIds) == false)
            return products;
         
         int status = responseMessage.optInt("status", -1);

         if(status != 0)
         {
            Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Purchases synchronization request error, status: " + status);
            return products;
         }
         
         // optJSONArray gives null when "products" is absent or is not an array.
         JSONArray productsJSON = responseMessage.optJSONArray("products");

         products = StoreProduct.fromJSONArray(productsJSON);
      }
      catch(Exception e)
      {
         Log.log(Log.LogLevel.IDTK_LOG_ERROR, e.getMessage());
      }

      return products;
   }
   
   /**
    * The same timeout in milliseconds applies to both connecting and reading the socket. With 60 *
    * 1000, each waits up to 60000 ms.
    */
   private static HttpClient createHttpClient(int timeout)
   {
      HttpParams params = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(params, timeout);
      HttpConnectionParams.setSoTimeout(params, timeout);
      return new DefaultHttpClient(params);
   }
   
   /**
    * Returns true when the array is empty or when at least one entry appears in mUserIds. A true
    * result sticks for the rest of the loop. For example, ["u1", "u2"] with mUserIds ["u2"] gives
    * false at i=0 and true at i=1, so the method returns true.
    */
   protected boolean isValidUserIdsJSON(JSONArray jsonArray) 
   {
      // With no user ids there is nothing to refuse
      boolean result = jsonArray.length() == 0;
      
      for (int i = 0; i < jsonArray.length(); i++) 
      {
         // Entries are compared in string form, so a numeric 42 in the array matches "42" in
         // mUserIds.
         String value = jsonArray.opt(i).toString();
         
         if(result == true || mUserIds.contains(value))
            result = true;
         else
            result = false;
      }
      
      return result;
   }
}
