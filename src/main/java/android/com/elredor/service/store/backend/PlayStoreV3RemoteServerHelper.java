/*
 * Verifies purchases against a remote server over HTTP. It posts a JSON body holding a platform
 * id, the API key, the debug flag, the package name, the parsed signed data and the signature,
 * then turns the server's order list into StorePurchase objects. The base URL and debug flag come
 * from setUrl and setDebug, which write superclass fields, so both must be set before
 * verifyPurchases runs. Every kind of failure returns null, and BackendVerificationRequest uses
 * that to tell success from failure.
 */
package android.com.elredor.service.store.backend;

import android.com.elredor.service.store.StorePurchase;
import android.com.elredor.service.store.util.RemoteServerHelperV2;
import android.content.Context;

import com.elredor.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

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

public class PlayStoreV3RemoteServerHelper extends RemoteServerHelperV2 
{
  // Constants
  public static final String SIGNED_DATA_KEY  = "signedData";
  public static final String SIGNATURE_KEY    = "signature";
  
  private static final int PLAYSTORE_PLATFORM = 1;
  private static final String API_VERSION  = "v2";
  private static final String API_KEY      = "YOUR_API_KEY";
  
  public PlayStoreV3RemoteServerHelper(Context _context)
  {
    super(_context);
  }
  
  public void setDebug(boolean _debug)
  {
    this.mDebug = _debug;
  }
  
  public void setUrl(String _url)
  {
    this.mUrl = _url;
  }

  @Override
  public ArrayList<StorePurchase> verifyPurchases(HashMap<String, String> _values)
  {
    // Stays null on every failure path; only an HTTP 200 reply whose status field is 0 replaces it
    // with parsed orders.
    ArrayList<StorePurchase> retStorePurchases = null;
    String jsonSignedData = _values.get(SIGNED_DATA_KEY);
    String jsonSignature  = _values.get(SIGNATURE_KEY);
    HttpClient client = null;

    try
    {
      // Create the JSON to post to the server

      JSONObject requestBody = new JSONObject();
      requestBody.put("os", PLAYSTORE_PLATFORM);
      requestBody.put("api_key", API_KEY);
      requestBody.put("debug", this.mDebug);
      requestBody.put("bundleId", this.mContext.getPackageName());
      // The signed data is parsed and embedded as a JSON object rather than a string; if it is not
      // valid JSON, the JSONException is caught below and null is returned.
      requestBody.put(SIGNED_DATA_KEY, new JSONObject(jsonSignedData));
      requestBody.put(SIGNATURE_KEY, jsonSignature);
      
      Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Signed data: " + jsonSignedData);
      Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Signature: " + jsonSignature);

      // Create the client
      HttpParams httpParams = new BasicHttpParams();
      // The connect timeout and the socket read timeout are both 60000 ms, so a stalled server can
      // block the caller for up to a minute in each phase.
      HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
      HttpConnectionParams.setSoTimeout(httpParams, 60000);
      client = new DefaultHttpClient(httpParams);
      // The endpoint is the base URL, then /api/, then the version v2, then a slash and the
      // superclass's verify-purchases query constant.
      HttpPost request = new HttpPost(this.mUrl + "/api/" + API_VERSION + "/" + VERIFY_PURCHASES_QUERY);
      request.addHeader("Content-Type", "application/json");
      request.setEntity(new StringEntity(requestBody.toString()));

      Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Http request line: " + request.getRequestLine().toString());
      // The API key is kept out of the log
      JSONObject loggedBody = new JSONObject(requestBody.toString());
      loggedBody.remove("api_key");
      Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Http request body: " + loggedBody.toString());

      // Execute and obtain the response
      HttpResponse response = client.execute(request);

      // Examine the response
      HttpEntity responseEntity = response.getEntity();
      int httpStatus = response.getStatusLine().getStatusCode();
      String jsonString = EntityUtils.toString(responseEntity);
      Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Http response, status: " + httpStatus + ", body: " + jsonString);
      
      if (httpStatus != HttpStatus.SC_OK)
      {
        Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Purchases verification HTTP error, status: " + httpStatus);
      }
      else
      {
        JSONObject jsonResponse = new JSONObject(jsonString);
        // A missing status field yields -1, which takes the error branch like any other non-zero
        // value.
        int status = jsonResponse.optInt("status", -1);

        if (status != 0) // Not OK
        {
          Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Purchases verification request error, status: " + status);
        }
        else
        {
          JSONArray orderArray = jsonResponse.optJSONArray("orders");
          retStorePurchases = StorePurchase.fromJSONArray(orderArray);
        }
      }
    }
    catch (Exception e)
    {
      Log.log(Log.LogLevel.IDTK_LOG_ERROR, e.getMessage());
    }
    finally
    {
      // Shutting down the connection manager releases the client's connections, whether the
      // request succeeded or threw.
      if (client != null)
        client.getConnectionManager().shutdown();
    }
    return retStorePurchases;
  }
}
