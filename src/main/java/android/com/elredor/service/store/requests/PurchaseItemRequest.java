/*
 * Starts a Play purchase flow for one product: it asks the billing service for a buy intent and
 * launches it from the activity under a request code. The caller sets the product id, product
 * type, payload and request code before executing. The purchase result itself returns to the
 * activity as an activity result under that request code, not through this class. The listener
 * only learns that the flow started, and why launching failed if it did.
 */
package android.com.elredor.service.store.requests;

import android.app.Activity;
import android.app.PendingIntent;
import android.com.elredor.service.store.consts.ResponseCode;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.elredor.core.util.Log;

public class PurchaseItemRequest extends Request
{
  // Attributes
  private PurchaseItemRequestListener  listener     = null;

  /**
   * Passed to startIntentSenderForResult so the activity can match the returned result to this
   * purchase.
   */
  private int                          requestCode = 0;
  private String                       productId   = null;
  private String                       productType = null;
  private String                       payload     = null;

   // Constructors
  //

  public PurchaseItemRequest(Activity _activity, IInAppBillingService _service, PurchaseItemRequestListener _listener)
  {
    super(_activity, _service);

    this.listener = _listener;
  }

  // Getters/Setters
  //

  public void setRequestCode(int _code)
  {
    this.requestCode = _code;
  }

  public void setProductId(String _productId)
  {
    this.productId = _productId;
  }

  public void setProductType(String _productType)
  {
    this.productType = _productType;
  }

  public void setPayload(String _payload)
  {
    this.payload = _payload;
  }

  public int getRequestCode()
  {
    return this.requestCode;
  }

  public String getProductId()
  {
    return this.productId;
  }

  public String getProductType()
  {
    return this.productType;
  }

  public String getPayload()
  {
    return this.payload;
  }

  // Inherited methods

  @Override
  protected void onPreExecute()
  {
    this.listener.onItemPurchaseStarted(this, this.productId);
  }

  @Override
  protected RequestResponse doInBackground(Void... params)
  {
    RequestResponse response = null;

    // Only the product id is validated; a null type or payload is passed to getBuyIntent as is.
    if ((this.productId == null)||(this.productId.equalsIgnoreCase("")))
    {
      response = new RequestResponseError("Product id is not valid");
    }
    else
    {
      try
      {
        // Version 3 of the billing API; the product type string (such as inapp or subs) and the
        // payload go to the service unchanged.
        Bundle buyIntentBundle = this.service.getBuyIntent(3, this.activity.getPackageName(), this.productId, this.productType, this.payload);

        int responseCode = ResponseCode.getResponseCodeFromBundle(buyIntentBundle);

        if (responseCode != 0)
        {
          Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Unable to buy item, Error response: " + ResponseCode.getResponseDesc(responseCode));
          response = new RequestResponseError(ResponseCode.getResponseDesc(responseCode));
        }
        else
        {
          // When the response code is 0, the Bundle is expected to hold the PendingIntent under
          // BUY_INTENT, and its IntentSender opens the purchase screen.
          PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
          Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Launching buy intent for " + this.productId + ". Request code: " + this.requestCode);
          // The empty fill-in Intent and the zero flags add nothing to the launch; the outcome
          // arrives in the activity's onActivityResult with requestCode.
          this.activity.startIntentSenderForResult(
              pendingIntent.getIntentSender(),
              this.requestCode,
              new Intent(),
              0,
              0,
              0);

          response = new RequestResponseSuccess(null);
        }
      }
      catch (IntentSender.SendIntentException e)
      {
        response = new RequestResponseError(e.getLocalizedMessage());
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
    // Success is silent here because the real outcome arrives later through the activity result.
    if (_requestResponse.isSuccess() == false)
    {
      this.listener.onItemPurchaseFailed(this, this.productId, _requestResponse.getError());
    }
  }

  // Interface
  //

  public interface PurchaseItemRequestListener
  {
    public void onItemPurchaseStarted(PurchaseItemRequest _request, String _productId);
    public void onItemPurchaseFailed(PurchaseItemRequest _request, String _productId, String _error);
  }
}
