/*
 * Message holding one content value of type T, set at construction and kept apart from map
 * entries.
 */
package com.zallador.cloudstreams.streaming.api.client;

public class TypedMessage<T> extends Message
{
  T msg;

  public TypedMessage( T msg )
  { this.msg = msg; }

  public T getContent()
  { return msg; }
}
