package com.zallador.cloudstreams.metadata.handler.model;

import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;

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
 * A Service defines a set of 'callable' interactions. Each interaction either creates a part of the outgoing messages, or
 * captures out the part of the incoming messages. Metadata (a set of either reflection or non-reflection attributes) is
 * attached to the interaction in order to control the behavior of the interaction. RESTServiceType specific service
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RESTServiceType")
public class RESTServiceType extends ServiceType
{
    /**
     * endpoint is required by the binding, but nothing here checks it, so the getter can still
     * return null.
     */
    @XmlAttribute(name = "endpoint", required = true)
    protected String endpoint;
    
    @XmlAttribute(name = "schemaLocation", required = false)
    protected String schemaLocation;

    /**
     * Returns endpoint value for rest service
     * 
     * @return the endpoint
     */
    public String getEndpoint()
    {
        return endpoint;
    }

    /**
     * Sets endpoint value for rest service
     * 
     * @param value the URL for rest service
     */
    public void setEndpoint(String value)
    {
        this.endpoint = value;
    }

    @Override
    public Collection<CloudstreamsInteraction> getServiceInteractions() throws MetadataHandlerException
    {
        // With no interactions element the result is an empty immutable list, and adding to it
        // throws.
        if (interactions == null)
        {
            return Collections.emptyList();
        }
        List<CloudstreamsInteraction> interactionsList = new ArrayList<CloudstreamsInteraction>();
        // Only RESTResourceType entries are kept. Any other interaction kind under this service is
        // dropped without notice, and a new list is built on each call.
        for (JAXBElement<? extends InteractionType> jaxbInteraction : interactions.getValue().getInteraction())
        {
            InteractionType resourceType = jaxbInteraction.getValue();
            if(resourceType instanceof RESTResourceType)
            {
                interactionsList.add(resourceType);
            }
        }
        return interactionsList;
    }
    
    
    
    public String getSchemaLocation() {
		return schemaLocation;
	}
	
	public void setSchemaLocation(String value) {
		this.schemaLocation = value;
	}

}
