package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This error is sent by a Deployment Engine when the request message was invalid.
 * 
 * <p>Java class for invalidRequestError complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="invalidRequestError">
 *   &lt;complexContent>
 *     &lt;extension base="{http://deployment.cloudstreams.zallador.com}AbstractError">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType></pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "invalidRequestError")
public class InvalidRequestError
    extends AbstractError
{


}
