/*
 * Lists the user's owned purchases from the Play billing service page by page, and hands each one
 * to a listener as a product id, signed data and signature. doInBackground queries inapp items
 * first, then subs items only if that pass succeeded and subscriptions are enabled. Each item goes
 * through publishProgress, so the listener receives it on the UI thread in onProgressUpdate while
 * paging continues. onPostExecute then reports completion or a failure, and a failure can come
 * after some items were already delivered.
 */
package android.com.elredor.service.store.requests;

import android.app.Activity;
import android.com.elredor.service.store.consts.ResponseCode;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.elredor.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class QueryPurchasedItemsRequest extends Request
{
  // Attributes
  private QueryPurchasedItemsRequestListener  listener = null;

  /**
   * Token for the next page. Because it is a field, it carries from the inapp pass into the subs
   * pass, which starts with the null or empty value that ended the first pass.
   */
  private String                              continueToken = null;
  private boolean                             remote = false;
  /**
   * Must be set before execute to add the subs pass; it is false by default.
   */
  private boolean                             subscriptionSupported = false;

  public interface QueryPurchasedItemsRequestListener
  {
    public void onQueryPurchasedItemsRequestStarted(QueryPurchasedItemsRequest _request);
    public void onQueryPurchasedItemsRequestResponse(QueryPurchasedItemsRequest _request, String _productId, String _signedData, String _signature);
    public void onQueryPurchasedItemsRequestCompleted(QueryPurchasedItemsRequest _request);
    public void onQueryPurchasedItemsRequestFailed(QueryPurchasedItemsRequest _request, String _error);
  }

  public QueryPurchasedItemsRequest(Activity _activity, IInAppBillingService _service, QueryPurchasedItemsRequestListener _listener)
  {
    super(_activity, _service);
    this.listener = _listener;
  }

  public boolean isRemote()
  {
    return this.remote;
  }

  public void setSubscriptionSupported(boolean _subscriptionSupported)
  {
    this.subscriptionSupported = _subscriptionSupported;
  }

  public boolean isSubscriptionSupported()
  {
    return this.subscriptionSupported;
  }

  public void setRemote(boolean _remote)
  {
    this.remote = _remote;
  }

  // Inherited methods

  @Override
  protected void onPreExecute()
  {
    this.listener.onQueryPurchasedItemsRequestStarted(this);
  }

  @Override
  protected RequestResponse doInBackground(Void... params)
  {
    RequestResponse response = queryItemsType("inapp");
    if (response.isSuccess())
    {
      // The returned response is from the last pass that ran, so a subs failure is reported even
      // though inapp items were already published.
      if (this.subscriptionSupported) response = queryItemsType("subs");
    }
    return response;
  }

  private RequestResponse queryItemsType(String _type)
  {
    RequestResponse response = null;
    // Loops until one of three things happens: a page arrives without a continuation token, the
    // response code is non-zero, or the Bundle lacks any of the three lists.
    while (true)
    {
      Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Calling getPurchases with continuation token: " + this.continueToken);
      Bundle ownedItems;

      try
      {
        ownedItems = this.service.getPurchases(3, this.activity.getPackageName(), _type, this.continueToken);
      }
      catch (RemoteException e)
      {
        // A remote failure returns at once, leaving the token at its last value.
        return new RequestResponseError(e.getLocalizedMessage());
      }

      int responseCode = ResponseCode.getResponseCodeFromBundle(ownedItems);
      Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Owned items response: " + responseCode);

      if (responseCode == 0)
      {
        if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
            && ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
            && ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
        {
          ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
          ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
          ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

          // The three lists are read in parallel by index, with purchaseDataList's size as the
          // count.
          for (int i = 0; i < purchaseDataList.size(); ++i)
          {
            String purchaseData = purchaseDataList.get(i);
            String signature = signatureList.get(i);
            String sku = ownedSkus.get(i);

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("productId", sku);
            map.put("signedData", purchaseData);
            map.put("signature", signature);

            // Each item is wrapped in a success response carrying a map, which onProgressUpdate
            // unpacks with the same three keys.
            publishProgress(new RequestResponseSuccess(map));
          }

          this.continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
          Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Continuation token: " + this.continueToken);
          // TextUtils.isEmpty treats both a null token and an empty token as the last page.
          if (TextUtils.isEmpty(this.continueToken))
          {
            break;
          }
        }
        else
        {
          response = new RequestResponseError("Bad response");
          break;
        }
      }
      else
      {
        response = new RequestResponseError("getPurchases() failed: " + ResponseCode.getResponseDesc(responseCode));
        break;
      }

    }
    // Reaching here with no error set means every page was well formed, so the pass reports
    // success with no payload.
    if (response == null) response = new RequestResponseSuccess(null);
    return response;
  }

  @Override
  protected void onProgressUpdate(RequestResponse... values)
  {
    RequestResponse response = values[0];

    if (response.isSuccess())
    {
      HashMap<String, Object> map = (HashMap<String, Object>) response.getResponse();
      String productId  = (String) map.get("productId");
      String signedData = (String) map.get("signedData");
      String signature  = (String) map.get("signature");
      this.listener.onQueryPurchasedItemsRequestResponse(this, productId, signedData, signature);
    }
  }

  @Override
  protected void onPostExecute(RequestResponse _requestResponse)
  {
    if (_requestResponse.isSuccess())
    {
      this.listener.onQueryPurchasedItemsRequestCompleted(this);
    }
    else
    {
      Log.log(Log.LogLevel.IDTK_LOG_ERROR, _requestResponse.getError());
      this.listener.onQueryPurchasedItemsRequestFailed(this, _requestResponse.getError());
    }
  }
}
