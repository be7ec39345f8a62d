/*
 * Fetches product details for a list of product ids from the Play billing service and converts
 * them into StoreProduct objects for a listener. The caller sets the ids and executes.
 * doInBackground wraps the service's Bundle in a success response, and onPostExecute, on the UI
 * thread, reads the response code and parses each JSON entry of DETAILS_LIST.
 */
package android.com.elredor.service.store.requests;

import android.app.Activity;
import android.com.elredor.service.store.StoreProduct;
import android.com.elredor.service.store.consts.ResponseCode;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSkuDetailsFromPlayStoreRequest extends Request
{
  // Attributes
  private GetSkuDetailsRequestListener  listener      = null;

  private boolean                       remote        = false;
  private String[]                      productIds    = null;

  // Constructors
  //

  public GetSkuDetailsFromPlayStoreRequest(Activity _activity, IInAppBillingService _service, GetSkuDetailsRequestListener _listener)
  {
    super(_activity, _service);
    this.listener = _listener;
  }

  // Getters/Setters
  //

  public boolean isRemote()
  {
    return this.remote;
  }

  public void setRemote(boolean _remote)
  {
    this.remote = _remote;
  }

  public String[] getProductIds()
  {
    return this.productIds;
  }

  public void setProductIds(String[] _productIds)
  {
    this.productIds = _productIds;
  }

  // Inherited methods

  @Override
  protected void onPreExecute()
  {
    this.listener.onSkuDetailsRequestStarted(this);
  }

  @Override
  protected RequestResponse doInBackground(Void... params)
  {
    RequestResponse response = null;

    // A null or empty id array fails without contacting the service.
    if (this.productIds == null || this.productIds.length == 0)
    {
      response = new RequestResponseError("You must supply a valid array of product ids to be fetched");
    }
    else
    {
      // The ids are copied into an ArrayList because the ITEM_ID_LIST entry is stored as a string
      // ArrayList.
      ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(this.productIds));
      Bundle querySkus = new Bundle();
      querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

      try
      {
        // 3 is the billing API version; the details are requested for the inapp product type only.
        Bundle skuDetails = this.service.getSkuDetails(3, this.activity.getPackageName(), "inapp", querySkus);
        response = new RequestResponseSuccess(skuDetails);
      }
      catch (RemoteException e)
      {
        response = new RequestResponseError(e.getLocalizedMessage());
      }
    }
    return response;
  }

  @Override
  protected void onPostExecute(RequestResponse _requestResponse)
  {
    if (_requestResponse.isSuccess())
    {
      Bundle skuDetails = (Bundle) _requestResponse.getResponse();
      if (skuDetails != null)
      {
        // A RESPONSE_CODE of 0 means the lookup worked; any other code is described through
        // ResponseCode and sent to the failed callback.
        int response = skuDetails.getInt("RESPONSE_CODE");

        if (response == 0)
        {
          ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
          ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();

          for (String thisResponse : responseList)
          {
            try
            {
              // getString throws when a field is missing, so an entry that lacks any of these five
              // fields is skipped by the catch below, and the remaining entries are still
              // reported.
              JSONObject object = new JSONObject(thisResponse);
              String sku = object.getString("productId");
              String type = object.getString("type");
              String price = object.getString("price");
              String title = object.getString("title");
              String description = object.getString("description");

              StoreProduct product = new StoreProduct();
              product.productId = sku;
              product.productAlias = sku;
              // The numeric price is always 0.0; the store's formatted price string goes only into
              // localizedPrice, and the product id is reused as the alias.
              product.price = 0.0;
              product.localizedPrice = price;
              product.title = title;
              product.description = description;

              // Every inapp entry becomes CONSUMABLE and every subs entry becomes
              // AUTO_RENEWABLE_SUBSCRIPTION; any other type string leaves productType unset here.
              if (type.equalsIgnoreCase("inapp"))
              {
                product.productType = StoreProduct.ProductType.CONSUMABLE;
                // TODO: add support for NON_CONSUMABLE
              }
              else if (type.equalsIgnoreCase("subs"))
              {
                product.productType = StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION;
                // TODO: add support for NON_RENEWABLE_SUBSCRIPTION and FREE_SUBSCRIPTION
              }
              products.add(product);
            }
            catch (JSONException e)
            {
              e.printStackTrace();
            }
          }
          // The completed callback receives whatever entries parsed, even if some were dropped, so
          // the list may be shorter than the ids asked for or even empty.
          this.listener.onSkuDetailsRequestCompleted(this, products);
        }
        else
        {
          String error = ResponseCode.getResponseDesc(response);
          this.listener.onSkuDetailsRequestFailed(this, error);
        }
      }
    }
    else
    {
      this.listener.onSkuDetailsRequestFailed(this, _requestResponse.getError());
    }
  }

  // Interface
  //

  public interface GetSkuDetailsRequestListener
  {
    public void onSkuDetailsRequestStarted(GetSkuDetailsFromPlayStoreRequest _request);
    public void onSkuDetailsRequestCompleted(GetSkuDetailsFromPlayStoreRequest _request, ArrayList<StoreProduct> _list);
    public void onSkuDetailsRequestFailed(GetSkuDetailsFromPlayStoreRequest _request, String _error);
  }
}
