/*
 * Lists the supported lookup kinds, each tying a connector type and lookup type to a fully
 * qualified spec service name and an abstract object kind. The boList and boDescribe lookups exist
 * for both SOAP and REST. boDescribeEx is SOAP-only, and soList is REST-only and the only constant
 * tied to SCHEMA_OBJECT.
 */
package com.zallador.cloudstreams.client.common;

public enum LookupTypeEnum
{
  BO_LIST_SOAP("SOAP", "boList", "wm.cloudstreams.service.soap.lookup.specs:boListSpec", AbstractObjectTypeEnum.BUSINESS_OBJECT), BO_DESC_SOAP(
    "SOAP", "boDescribe", "wm.cloudstreams.service.soap.lookup.specs:boDescribeSpec", AbstractObjectTypeEnum.BUSINESS_OBJECT), BO_DESCX_SOAP(
    "SOAP", "boDescribeEx", "wm.cloudstreams.service.soap.lookup.specs:boDescribeSpecEx", AbstractObjectTypeEnum.BUSINESS_OBJECT), BO_LIST_REST(
    "REST", "boList", "pub.cloudstreams.service.restful.specs:boListSpec", AbstractObjectTypeEnum.BUSINESS_OBJECT), BO_DESC_REST(
    "REST", "boDescribe", "pub.cloudstreams.service.restful.specs:boDescribeSpec", AbstractObjectTypeEnum.BUSINESS_OBJECT), SO_LIST_REST(
    "REST", "soList", "wm.cloudstreams.service.common.lookup.specs:soListSpec", AbstractObjectTypeEnum.SCHEMA_OBJECT);

  /**
   * Package-private fields, set once by the constructor and returned unchanged by the getters.
   */
  String connectorType;
  String type;
  String spec;
  AbstractObjectTypeEnum abstractObject;

  private LookupTypeEnum(String connectorType, String type, String spec, AbstractObjectTypeEnum abstractObject) {
    this.connectorType = connectorType;
    this.type = type;
    this.spec = spec;
    this.abstractObject = abstractObject;
  }

  public String getConnectorType() {
    return this.connectorType;
  }

  public String getType() {
    return this.type;
  }

  public String getSpec() {
    return this.spec;
  }

  public AbstractObjectTypeEnum getAbstractObject() {
    return this.abstractObject;
  }
}
