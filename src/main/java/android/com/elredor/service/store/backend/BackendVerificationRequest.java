/*
 * Sends one purchase's signed data and signature to a remote verification server as a background
 * task, then reports either the verified purchase or an error to a listener. The caller sets the
 * server helper, signed data and signature, then executes the task. doInBackground puts the two
 * strings into a map under the helper's keys and calls verifyPurchases. A null result counts as
 * failure. Both listener callbacks run on the background thread, not the UI thread.
 */
package android.com.elredor.service.store.backend;

import android.com.elredor.service.store.StorePurchase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

public class BackendVerificationRequest extends AsyncTask<Void, Void, Void>
{
  // Attributes
  private BackendVerificationRequestListener  listener = null;
  private PlayStoreV3RemoteServerHelper       helper = null;

  private String                              signedData;
  private String                              signature;

  public interface BackendVerificationRequestListener
  {
    public void onBackendVerificationCompleted(BackendVerificationRequest _request, StorePurchase _purchase);
    public void onBackendVerificationFailed(BackendVerificationRequest _request, String _error);
  }

  public BackendVerificationRequest(BackendVerificationRequestListener _listener)
  {
    super();
    this.listener = _listener;
  }
  
  public void setServerHelper(PlayStoreV3RemoteServerHelper _helper)
  {
    this.helper = _helper;
  }
  
  public void setSignedData(String _signedData)
  {
    this.signedData = _signedData;
  }
  
  public void setSignature(String _signature)
  {
    this.signature = _signature;
  }
  
  @Override
  protected Void doInBackground(Void... params)
  {
    // Without a helper the task throws this exception before any network work, so setServerHelper
    // must be called before execute.
    if (this.helper == null)
    {
      throw new IllegalStateException("PlayStoreV3RemoteServerHelper cannot be null");
    }
    
    HashMap<String, String> values = new HashMap<String, String>();
    values.put(PlayStoreV3RemoteServerHelper.SIGNED_DATA_KEY, this.signedData);
    values.put(PlayStoreV3RemoteServerHelper.SIGNATURE_KEY, this.signature);
    ArrayList<StorePurchase> purchases = this.helper.verifyPurchases(values);
    
    if (null != purchases)
    {
      // It will always be only one Purchase since it is being done one per request
      if (this.listener != null) this.listener.onBackendVerificationCompleted(this, purchases.get(0));
    }
    else
    {
      if (this.listener != null) this.listener.onBackendVerificationFailed(this, "Purchase backend verification error");
    }
    return null;
  }
}
