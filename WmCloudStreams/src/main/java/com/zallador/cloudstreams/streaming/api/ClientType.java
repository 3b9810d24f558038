/*
 * Lists the two client kinds, each tied to a message key whose localized text toString returns.
 * get maps a name to its constant and returns null for null, empty or unknown names rather than
 * throwing.
 */
package com.zallador.cloudstreams.streaming.api;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

@XmlType(name = "ClientType", namespace = "http://com.zallador.cloudstreams.streaming")
@XmlEnum
public enum ClientType implements ICloudStreamsLogger
{
  COMET( "0103.0014" ),
  HTTP( "0103.0015" );

  String msgKey;

  ClientType( String msgKey )
  { this.msgKey = msgKey; }

  static public ClientType get( String prov )
  {
    ClientType type = null;
    if ( StringUtils.isNotEmpty( prov ) )
    {
      // valueOf matches the constant name exactly and is case-sensitive, so "COMET" gives COMET
      // while "comet" or the localized toString text gives null.
      try { type = ClientType.valueOf( prov ); }
      catch ( IllegalArgumentException e )
      {}
    }
    return type;
  }

  /**
   * Because toString returns message text, code that needs the constant's identifier must use
   * name().
   */
  @Override
  public String toString()
  { return STREAMING_LOG_RES.newMessage( msgKey ).getMessage(); }
}
