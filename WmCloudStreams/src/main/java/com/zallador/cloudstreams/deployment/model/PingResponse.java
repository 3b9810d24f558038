package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/** 
       Response to a ping request
     			
     			<br>
 * 
 * <p>
 * Java class for PingResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PingResponse")
public class PingResponse
    extends AbstractResponse
{


}
