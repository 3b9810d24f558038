package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This message represents a request that is sent by a Service Registry to a Deployment Engine to return the list of 
 * services which are activated on a given Deployment Engine.
 * 
 * <p>Java class for GetServicesRequest complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="GetServicesRequest">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}AbstractRequest">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType></pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetServicesRequest")
public class GetServicesRequest
    extends AbstractRequest
{


}
