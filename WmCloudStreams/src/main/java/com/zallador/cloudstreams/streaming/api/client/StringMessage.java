/*
 * A typed message whose content is one String, passed straight to TypedMessage.
 */
package com.zallador.cloudstreams.streaming.api.client;

public class StringMessage extends TypedMessage<String>
{
  public StringMessage( String msg )
  { super( msg ); }
}
