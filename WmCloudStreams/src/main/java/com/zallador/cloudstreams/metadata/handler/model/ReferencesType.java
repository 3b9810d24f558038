/*
 * Holds the JAXB-bound list of reference elements and turns it into an IData document whose
 * "references" key holds one IData per entry, in list order.
 */
package com.zallador.cloudstreams.metadata.handler.model;

import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Defines a List of references associated with an object
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReferencesType"
, propOrder = {
    "reference"
})
public class ReferencesType {

    @XmlElement(required = true)
    protected List<ReferenceType> reference;

    /**
     * Gets the value of the reference property.
     * 
     * 
     */
    public List<ReferenceType> getReference() {
        // The list is created lazily, so getReference never returns null and callers can add
        // entries to the returned list directly.
        if (reference == null) {
            reference = new ArrayList<ReferenceType>();
        }
        return this.reference;
    }
    
    public IData toIData()
    {
    	IDataMap dynamicObjectMap = new IDataMap();
    	
    	// A null or empty list gives a document with no "references" key at all, not an empty
    	// array.
    	if(reference != null && reference.size() > 0)
    	{
    		IData[] refIData = new IData[reference.size()];
    		
    		int i = 0;
    		
    		for(ReferenceType refType : reference)
    		{
    			refIData[i++] = refType.toIData();
    		}
    		
    		dynamicObjectMap.put("references", refIData);
    	}
    	
    	return dynamicObjectMap.getIData();

    }
}
