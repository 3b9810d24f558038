/*
 * Binds a service element that needs a wsdlLocation attribute, keeps only its SOAP operations as
 * interactions, and adds the WSDL location to the parent's IData. getServiceInteractions reads the
 * JAXB-wrapped interactions held by ServiceType. toIData builds on the parent's document, which
 * already carries "settings" from the properties, and then appends the location.
 */
package com.zallador.cloudstreams.metadata.handler.model;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A Service defines a set of 'callable' interactions for a web service. SOAPServiceType specific service defines a
 * wsdl element.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SOAPServiceType")
public class SOAPServiceType extends ServiceType
{
    @XmlAttribute(name = "wsdlLocation", required = true)
    protected String wsdlLocation;

    /**
     * Returns a wsdl value
     * 
     * @return the wsdl location
     */
    public String getWsdlLocation()
    {
        return wsdlLocation;
    }

    /**
     * Sets a wsdl value
     * 
     * @param value the wsdl location
     */
    public void setWsdlLocation(String value)
    {
        this.wsdlLocation = value;
    }

    @Override
    public Collection<CloudstreamsInteraction> getServiceInteractions() throws MetadataHandlerException
    {
        // With no interactions element, this returns a fixed empty list, so callers must not add
        // to the result.
        if (interactions == null)
        {
            return Collections.emptyList();
        }
        List<CloudstreamsInteraction> interactionsList = new ArrayList<CloudstreamsInteraction>();
        for (JAXBElement<? extends InteractionType> jaxbInteraction : interactions.getValue().getInteraction())
        {
            InteractionType abstractType = jaxbInteraction.getValue();
            // Other interaction kinds, such as RESTResourceType, are skipped; the SOAP operations
            // keep their XML order.
            if (abstractType instanceof SOAPOperationType)
            {
                interactionsList.add(abstractType);
            }
        }
        return interactionsList;
    }
    
    @Override
    public IData toIData()
    {
    	IData idata = super.toIData();
         IDataCursor cursor = idata.getCursor();
         // The key is written only when StringUtil.isEmpty rejects the location, so the document
         // may lack "wsdlLocation".
         if (!StringUtil.isEmpty(wsdlLocation)) {
        	 cursor.insertAfter("wsdlLocation", wsdlLocation);
         }
         // The cursor is released before the shared IData is returned.
         cursor.destroy();
         return idata;
    	
    }

}
