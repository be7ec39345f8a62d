/*
 * The successful outcome of a request. isSuccess is always true, getError is always null, and
 * getResponse returns the object given at construction.
 */
package android.com.elredor.service.store.requests;

/** A successful request; the response may be null. */
public class RequestResponseSuccess extends RequestResponse
{
  private Object response;

  public RequestResponseSuccess(Object _response)
  {
    this.response = _response;
  }

  @Override
  public boolean isSuccess()
  {
    return true;
  }

  @Override
  public Object getResponse()
  {
    return this.response;
  }

  @Override
  public String getError()
  {
    return null;
  }
}
