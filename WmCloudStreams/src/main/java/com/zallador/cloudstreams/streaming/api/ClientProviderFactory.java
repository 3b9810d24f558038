/*
 * Indexes client providers by the ClientType each reports, so getProvider can return the one for a
 * type. Each non-null call to setProviders builds a new map, and a later provider with the same
 * type replaces an earlier one. A null collection leaves the previous map in place.
 */
package com.zallador.cloudstreams.streaming.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ClientProviderFactory
{
  /**
   * Evaluates to the class's simple name, "ClientProviderFactory".
   */
  public final static String BEAN_NAME = ClientProviderFactory.class.getSimpleName();
  Map<ClientType, ClientProvider> providers;

  public void setProviders( Collection<ClientProvider> factories )
  {
    if ( factories != null )
    {
      this.providers = new HashMap<ClientType, ClientProvider>();
      for ( ClientProvider providers : factories )
        this.providers.put( providers.getClientType(), providers );
    }
  }

  public ClientProvider getProvider( ClientType type )
  {
    // The map stays null until setProviders receives a non-null collection, so that call must come
    // first.
    return providers.get( type );
  }
}
