/*
 * Lists the HTTP request methods a channel can name; the JAXB annotations bind it to XML as
 * HttpMethodType.
 */
package com.zallador.cloudstreams.streaming.api.client.request;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "HttpMethodType", namespace = "http://com.zallador.cloudstreams.streaming" )
@XmlEnum
public enum HttpMethod
{
  GET,
  PUT,
  POST,
  DELETE,
  HEAD,
  OPTIONS,
  PATCH,
  TRACE;
}
