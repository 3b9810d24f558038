package com.zallador.cloudstreams.metadata.handler.model;

import com.zallador.cloudstreams.lifecycle.LifecycleComponent;
import com.zallador.cloudstreams.lifecycle.LifecycleComponentType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsRelation;
import com.zallador.cloudstreams.metadata.model.CloudstreamsService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A Service defines a set of 'callable' interactions. Each interaction either creates a part of the outgoing messages,
 * or captures out the part of the incoming messages. Metadata (a set of either reflection or non-reflection attributes)
 * is attached to the interaction in order to control the behavior of the interaction.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceType", propOrder = {
    "properties",
    "handler",
    "documentModel",
    "interactions"
})
@XmlSeeAlso({
    // Listing the subclasses lets JAXB bind the concrete REST and SOAP types wherever an abstract
    // ServiceType is declared.
    RESTServiceType.class,
    SOAPServiceType.class
})
public abstract class ServiceType extends CSObjectType implements CloudstreamsService, Configurable,
        LifecycleComponent
{

    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    protected List<PropertyType> properties;
    
    @XmlElement(name = "handler")
    protected HandlerType handler;
    
    protected DocumentModelType documentModel;
    // interactions is bound as a JAXBElement, so readers must call getValue() to reach the
    // InteractionsType, and a null element means no interactions.
    @XmlElementRef(name = "interactions", namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", type = JAXBElement.class)
    protected JAXBElement<? extends InteractionsType> interactions;

    /**
     * Non-reflection attributes at a service level
     * 
     * @return List of Parameters
     */
    @Override
    public List<PropertyType> getProperties()
    {
        if (properties == null)
        {
            properties = new ArrayList<PropertyType>();
        }
        return this.properties;
    }

    /**
     * Set the Parameter objects for Service
     * 
     * @param value List
     */
    public void setProperties(List<PropertyType> value)
    {
        this.properties = value;
    }

    /**
     * Get the property object for the property name
     * 
     * @param name the property name
     * @return the property with the matching name or null if no matching property exists
     */
    public PropertyType getProperty(String name)
    {
        // The first match by name wins, and null means no match. Reading through getProperties
        // creates an empty list as a side effect.
        for (PropertyType propertyType : getProperties())
        {
            if (propertyType.getName().equals(name))
            {
                return propertyType;
            }
        }
        return null;
    }

    /**
     * This holds the definition of the referenced documents for this object
     * 
     * @return Document Reference Object
     * 
     */
    public DocumentModelType getDocumentModel()
    {
        return documentModel;
    }

    /**
     * Sets the definition of the referenced documents for this object
     * 
     * @param value Document type object
     */
    public void setDocumentModel(DocumentModelType value)
    {
        this.documentModel = value;
    }

    public JAXBElement<? extends InteractionsType> getInteractions()
    {
        return interactions;
    }

    public void setInteractions(JAXBElement<? extends InteractionsType> value)
    {
        this.interactions = value;
    }

    /**
     * @return the handler
     */
    @Override
    public HandlerType getHandler()
    {
        return handler;
    }

    /**
     * @param handler the handler to set
     */
    public void setHandler(HandlerType handler)
    {
        this.handler = handler;
    }

    @Override
    public LifecycleComponentType getLifecycleComponentType()
    {
        return LifecycleComponentType.SERVICE;
    }

    @Override
    public String getLifecycleComponentId()
    {
        // The service name doubles as its lifecycle id, so renaming a service changes that id.
        return getName();
    }

    @Override
    public Collection<CloudstreamsRelation> getGlobalMappings()
    {
        // A missing interactions element gives an empty immutable list.
        if (interactions == null)
        {
            return Collections.emptyList();
        }
        // Each MapType is copied into a new list because a List of MapType cannot be returned as a
        // List of CloudstreamsRelation.
        List<CloudstreamsRelation> relations = new ArrayList<CloudstreamsRelation>();
        for (MapType mapType : interactions.getValue().getMappings())
        {
            relations.add(mapType);
        }
        return relations;
    }

    @Override
    public Collection<LookupType> getGlobalLookups()
    {
        if (interactions == null)
        {
            return Collections.emptyList();
        }
        // This returns the lookups list from the interactions element directly rather than a new
        // list.
        return interactions.getValue().getLookups();
    }
    
    
    /**
     * Returns the IData representation of the ServiceType object
     */
    @Override
    public IData toIData()
	{
		 IData idata = super.toIData();
         IDataCursor cursor = idata.getCursor();
         
         // Properties are exported under the key settings, not properties, and only when at least
         // one exists. Reading the field avoids creating an empty list.
         if (properties != null && properties.size() > 0)
         {
         	IData[] idataProperties = new IData[properties.size()];
         	int i = 0;
         	for(PropertyType propertyType : properties)
         	{
         		idataProperties[i++] = propertyType.toIData();
         	}
         	cursor.insertAfter("settings", idataProperties);
         }
         
         cursor.destroy();
         return idata;
	}
}
