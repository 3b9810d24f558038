/*
 * Holds the input for one external authentication call: a connection alias, an auth scheme type
 * and a map of named string properties. The scheme type picks the provider class in the provider
 * factory, and the cloud auth server handler reads the identifier's properties to build its
 * request headers.
 */
package com.zallador.cloudstreams.streaming.api.client.security.external;

import java.util.HashMap;
import java.util.Map;

public class ExternalAuthDetails {

  private String connectionAlias;
  private String authSchemeType;
  /**
   * Created once in the constructor and never replaced, so callers fill it in place through
   * getIdentifier().setProperty.
   */
  private final AuthIdentifier identifier;

  public static class AuthIdentifier {
    /**
     * HashMap keyed by property name, so setting the same name again replaces the old value, and a
     * name never set reads back as null.
     */
    private final Map<String, String> properties;

    public AuthIdentifier() {
      this.properties = new HashMap<>();
    }

    public String getProperty(String propertyName) {
      return properties.get(propertyName);
    }

    public void setProperty(String propertyName, String propertyValue) {
      properties.put(propertyName, propertyValue);
    }

    @Override
    public String toString() {
      return "AuthIdentifier{" +
          "properties=" + properties +
          '}';
    }
  }

  public ExternalAuthDetails() {
    identifier = new AuthIdentifier();
  }

  public String getConnectionAlias() {
    return connectionAlias;
  }

  public void setConnectionAlias(String connectionAlias) {
    this.connectionAlias = connectionAlias;
  }

  public String getAuthSchemeType() {
    return authSchemeType;
  }

  public void setAuthSchemeType(String authSchemeType) {
    this.authSchemeType = authSchemeType;
  }

  public AuthIdentifier getIdentifier() {
    return identifier;
  }
}
