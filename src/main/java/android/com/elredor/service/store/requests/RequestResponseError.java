/*
 * The failed outcome of a request. isSuccess is always false, getResponse is always null, and
 * getError returns the text given at construction, which may itself be null.
 */
package android.com.elredor.service.store.requests;

/** A failed request, with its error text. */
public class RequestResponseError extends RequestResponse
{
  private String error;

  public RequestResponseError(String _error)
  {
    this.error = _error;
  }

  @Override
  public boolean isSuccess()
  {
    return false;
  }

  @Override
  public Object getResponse()
  {
    return null;
  }

  @Override
  public String getError()
  {
    return this.error;
  }
}
