package android.com.elredor.service.store.requests;

import android.app.Activity;
import android.os.AsyncTask;

import com.android.vending.billing.IInAppBillingService;

/**
 * Base class for all requests
 */
public abstract class Request extends AsyncTask<Void, RequestResponse, RequestResponse>
{
  // Attributes
  protected Activity                activity = null;
  protected IInAppBillingService    service = null;

  /** Constructs a request with the activity and the billing service */
  public Request(Activity _activity, IInAppBillingService _service)
  {
    this.activity = _activity;
    this.service = _service;
  }

  /**
   * Subclasses must implement onPreExecute. It runs on the UI thread before doInBackground, and
   * most requests use it to notify their listener.
   */
  @Override
  protected abstract void onPreExecute();
}
