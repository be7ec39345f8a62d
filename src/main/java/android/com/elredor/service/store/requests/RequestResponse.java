package android.com.elredor.service.store.requests;

/**
 * What a request's background work gives its listener: a response on success, an error text
 * otherwise.
 */
public abstract class RequestResponse
{
  public abstract boolean isSuccess();

  public abstract Object getResponse();

  public abstract String getError();
}
