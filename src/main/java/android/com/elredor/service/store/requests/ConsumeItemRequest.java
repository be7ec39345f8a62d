/*
 * Consumes one owned in-app purchase through the Play billing service and reports start,
 * completion or failure to a listener. The caller sets the product id, the transaction id (sent to
 * consumePurchase as the purchase token) and the type before executing. onPreExecute reports the
 * start on the UI thread, and doInBackground validates the fields and calls the service.
 * onPostExecute then routes the RequestResponse to the completed or failed callback.
 */
package android.com.elredor.service.store.requests;

import android.app.Activity;
import android.com.elredor.service.store.StoreProduct;
import android.com.elredor.service.store.consts.ResponseCode;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.elredor.core.util.Log;

public class ConsumeItemRequest extends Request
{
  // Attributes
  private ConsumeItemRequestListener listener       = null;

  private String                     productId      = null;
  private String                     transactionId  = null;
  private String                     type           = null;

  // Constructors
  //

  public ConsumeItemRequest(Activity _activity, IInAppBillingService _service, ConsumeItemRequestListener _listener)
  {
    super(_activity, _service);

    this.listener = _listener;
  }

  // Getters/Setters
  //

  public String getProductId()
  {
    return this.productId;
  }

  public void setProductId(String _productId)
  {
    this.productId = _productId;
  }

  public String getTransactionId()
  {
    return this.transactionId;
  }

  public void setTransactionId(String _transactionId)
  {
    this.transactionId = _transactionId;
  }
  
  public String getType()
  {
    return this.type;
  }
  
  /**
   * Maps the product type to the service's type string: CONSUMABLE and NON_CONSUMABLE give inapp,
   * and every other value, null included, gives subs.
   */
  public void setType(StoreProduct.ProductType _productType)
  {
    // SKU type: can be one of the following: "inapp" or "subs"
    if ((_productType == StoreProduct.ProductType.CONSUMABLE)||
        (_productType == StoreProduct.ProductType.NON_CONSUMABLE))
      this.type = "inapp";
    else
      this.type = "subs";
  }

  // Inherited methods

  @Override
  protected void onPreExecute()
  {
    // The listener is used here and in onPostExecute without a null check, so it must be non-null.
    this.listener.onItemConsumptionStarted(this, this.transactionId);
  }

  @Override
  protected RequestResponse doInBackground(Void... params)
  {
    RequestResponse response = null;

    // The checks run in order, and the first null or empty field decides the error message;
    // equalsIgnoreCase with an empty string matches only an empty string.
    if ((this.productId == null)||(this.productId.equalsIgnoreCase("")))
    {
      response = new RequestResponseError("Product id is not valid");
    }
    else if ((this.transactionId == null)||(this.transactionId.equalsIgnoreCase("")))
    {
      response = new RequestResponseError("Transaction id is not valid");
    }
    else if ((this.type == null)||(this.type.equalsIgnoreCase("")))
    {
      response = new RequestResponseError("Product ype is not valid");
    }
    else if (!this.type.equalsIgnoreCase("inapp")||
             this.type.equals("subs"))
    {
      String error = "Items of type '" + this.type + "' can't be consumed.";
      response = new RequestResponseError(error);
    }
    else
    {
      try
      {
        if ((this.transactionId != null)&&(!this.transactionId.equals("")))
        {
          Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Consuming sku: " + this.productId + ", transactionId: " + this.transactionId);
          // 3 selects version 3 of the In-app Billing API. A return of 0 means the purchase was
          // consumed; any other code is turned into text by ResponseCode and reported as an error.
          int responseCode = this.service.consumePurchase(3, this.activity.getPackageName(), this.transactionId);
          if (responseCode == 0)
          {
            response = new RequestResponseSuccess(this.transactionId);
          }
          else
          {
            String error = ResponseCode.getResponseDesc(responseCode);
            response = new RequestResponseError(error);
          }
        }
        else
        {
          String error = "Can't consume '" + this.productId + "'. No transactionId.";
          response = new RequestResponseError(error);
        }
      }
      catch (RemoteException e)
      {
        // A failed remote call becomes an error response instead of propagating, so every branch
        // leaves a non-null response for onPostExecute.
        response = new RequestResponseError(e.getLocalizedMessage());
      }
    }
    return response;
  }

  @Override
  protected void onPostExecute(RequestResponse _response)
  {
    if (_response.isSuccess())
    {
      Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Successfully consumed productId: " + this.productId);
      this.listener.onItemConsumptionCompleted(this, this.transactionId);
    }
    else
    {
      Log.log(Log.LogLevel.IDTK_LOG_ERROR, _response.getError());
      this.listener.onItemConsumptionFailed(this, this.transactionId, _response.getError());
    }
  }

  // Interface
  //

  public interface ConsumeItemRequestListener
  {
    public void onItemConsumptionStarted(ConsumeItemRequest _request, String _transactionId);
    public void onItemConsumptionCompleted(ConsumeItemRequest _request, String _transactionId);
    public void onItemConsumptionFailed(ConsumeItemRequest _request, String _transactionId, String _error);
  }
}
