package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Rest request document type
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RESTRequestType"
, propOrder = {
    "parts"
})
public class RESTRequestType{

    // Unlike the other list getters in this package, getParts never creates an empty list, so it
    // can return null.
    @XmlElementWrapper(name = "parts")
    @XmlElement(name = "part")
    protected List<PartType> parts;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "messageFormatterType")
    protected String messageFormatterType;
    @XmlAttribute(name = "builderType")
    protected String builderType;
    @XmlAttribute(name = "documentRef")
    protected String documentRef;
    @XmlAttribute(name = "excludeRoot")
    protected Boolean excludeRoot;
    @XmlAttribute(name = "dimension")
    protected Integer dimension;

    /**
     * Parameters on the request
     *
     * @return List of parts
     */
    public List<PartType> getParts() {
      return parts;
    }

    /**
     * Set the Parameter objects for Request
     *
     * @param value List
     */
    public void setParts(List<PartType> value) {
        this.parts = value;
    }
    /**
     * Returns the Request Name
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the Request Name
     * 
     * @param value the name
     */
    public void setName(String value) {
        this.name = value;
    }
    /**
     * Returns the MessageFormatterType
     * 
     * @return the messageFormatterType
     */
    public String getMessageFormatterType() {
        return messageFormatterType;
    }
    /**
     * Sets the MessageFormatterType
     * 
     * @param value the messageFormatterType
     */
    public void setMessageFormatterType(String value) {
        this.messageFormatterType = value;
    }
    
    /**
     * Returns the Builder Type
     * 
     * @return the Builder Type
     */
    public String getBuilderType() {
        return builderType;
    }

    /**
     * Sets the Builder Type
     * 
     * @param value the Builder Type
     */
    public void setBuilderType(String value) {
        this.builderType = value;
    }

    /**
     * Returns the DocumentRef Name
     *
     * @return the DocumentRef Name
     */
    public String getDocumentRef() {
        return documentRef;
    }

    /**
     * Sets the DocumentRef Name
     *
     * @param value the DocumentRef Name
     */
    public void setDocumentRef(String value) {
        this.documentRef = value;
    }

    /**
     * Returns if the root node is excluded 
     *
     * @return true for excluded or false for not excluded
     */
    public boolean getExcludeRoot() {
    	
    	// An absent excludeRoot attribute reads as false here. toIData still leaves the key out,
    	// so the IData tells absent apart from an explicit false.
    	if(excludeRoot == null){
    		return false;
    	}
    	
        return excludeRoot;
    }
    /**
     * Sets if the root node is excluded 
     * 
     * @param excludeRoot
     */
    public void setExcludeRoot(Boolean excludeRoot) {
        this.excludeRoot = excludeRoot;
    }
    
    /**
     * Returns the dimension
     * 
     * @return dimension
     */
    public Integer getDimension() {
        return dimension;
    }
    /**
     * Sets the dimension
     * 
     * @param dimension
     */
    public void setDimension(Integer dimension) {
        this.dimension = dimension;
    }

    /**
    * Returns the IData representation of the RestRequestType object
    */
    public IData toIData()
    {

    	// name is always inserted, even when null. Every other key is added only when its field is
    	// set.
    	IData idata = IDataFactory.create();
        IDataCursor cursor = idata.getCursor();
        cursor.insertAfter("name", name);
        
        if (messageFormatterType != null) {
            cursor.insertAfter("messageFormatterType", messageFormatterType);
        }
        if (builderType != null) {
        	cursor.insertAfter("builderType", builderType);
        }
        if (documentRef != null) {
        	cursor.insertAfter("documentRef", documentRef);
        }
        if (excludeRoot != null) {
        	// Booleans and integers are stored as strings, so excludeRoot becomes "true" or
        	// "false" and a dimension of 2 becomes "2".
        	cursor.insertAfter("excludeRoot", excludeRoot.toString());
        }
        if (dimension != null) {
            cursor.insertAfter("dimension", String.valueOf(dimension));
        }
        
        // An empty parts list is treated like null and leaves the parts key out.
        if (parts != null && parts.size() > 0)
        {
        	cursor.insertAfter("parts", getPartIData());
        }
        
        // The cursor is released once all keys are written; the IData itself stays usable.
        cursor.destroy();
        return idata;
    }
    
    
    // Only called after parts has been checked to be non-null and non-empty. The array keeps list
    // order, one entry per part.
    private IData[] getPartIData()
    {
    	
    	IData[] partsIData = new IData[parts.size()];
    	
    	int i = 0;
    	
    	for(PartType part : parts)
    	{
    		partsIData[i++] = part.toIData();
    	}
    	
    	return partsIData;
    	
    }
}
