package com.zallador.cloudstreams.streaming.api.client.security.external;

import com.zallador.cloudstreams.config.oauth.RequestInfo;
import com.zallador.cloudstreams.streaming.api.client.security.ICredential;
import com.zallador.cloudstreams.streaming.api.client.security.oauth.TokenCredential;

/**
 * Base of the providers that obtain credentials from an external authentication server. It keeps
 * the authentication details and the last error; subclasses fetch the credential.
 *
 * @param <T> the credential type the provider returns
 */
public abstract class AbstractExternalAuthnProvider<T extends ICredential> implements ExternalAuthnProvider {

  protected final ExternalAuthDetails authDetails;

  private volatile String errorMessage;

  protected AbstractExternalAuthnProvider(ExternalAuthDetails authDetails) {
    this.authDetails = authDetails;
  }

  @Override
  public abstract T getCredential();

  /**
   * The credential is fetched anew on every call of getCredential, so a refresh only clears the
   * last error.
   */
  @Override
  public void refresh() {
    this.errorMessage = null;
  }

  /**
   * A token credential gives a bearer authorization; any other credential, or none, gives null.
   */
  @Override
  public String getAuthorizationHeader(RequestInfo reqInfo) {
    T credential = getCredential();
    if (credential instanceof TokenCredential && ((TokenCredential) credential).getToken() != null) {
      return "Bearer " + ((TokenCredential) credential).getToken();
    }
    return null;
  }

  @Override
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  @Override
  public String getErrorMessage() {
    return errorMessage;
  }
}
