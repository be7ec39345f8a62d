/*
 * Asks the Play billing service whether in-app billing for inapp products is supported for this
 * package, and reports a plain true or false to a listener. doInBackground turns a result code of
 * 0 into success, and any other code or a remote failure into an error. onPostExecute reduces that
 * to the boolean, so the error text is never passed on.
 */
package android.com.elredor.service.store.requests;

import android.app.Activity;
import android.com.elredor.service.store.consts.ResponseCode;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

public class IsBillingAvailableRequest extends Request
{
  // Attributes
  private IsBillingAvailableRequestListener listener = null;

  // Constructors
  //

  public IsBillingAvailableRequest(Activity _activity, IInAppBillingService _service, IsBillingAvailableRequestListener _listener)
  {
    super(_activity, _service);
    this.listener = _listener;
  }

  // Inherited methods

  @Override
  protected void onPreExecute()
  {
  }

  @Override
  protected RequestResponse doInBackground(Void... params)
  {
    RequestResponse response = null;
    try
    {
      // Only the inapp type is checked, so this result says nothing about subscription support.
      int result = this.service.isBillingSupported(3, this.activity.getPackageName(), "inapp");

      if (result == 0)
      {
        response = new RequestResponseSuccess(result);
      }
      else
      {
        response = new RequestResponseError(ResponseCode.getResponseDesc(result));
      }
    }
    catch (RemoteException e)
    {
      response = new RequestResponseError(e.getLocalizedMessage());
    }
    return response;
  }

  @Override
  protected void onPostExecute(RequestResponse _requestResponse)
  {
    if (_requestResponse.isSuccess())
    {
      this.listener.onIsBillingAvailableRequestCompleted(this, true);
    }
    else
    {
      this.listener.onIsBillingAvailableRequestCompleted(this, false);
    }
  }

  // Interface
  //

  public interface IsBillingAvailableRequestListener
  {
    public void onIsBillingAvailableRequestCompleted(IsBillingAvailableRequest _request, boolean _billingAvailable);
  }
}
