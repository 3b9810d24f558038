/*
 * Empty JAXB subclass that gives the inherited operations container its own schema type name.
 */
package com.zallador.cloudstreams.metadata.handler.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SOAPOperationsType")
public class SOAPOperationsType
    extends InteractionsType
{

}
