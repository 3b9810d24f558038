/*
 * Holds a resource's name, display name, description and a list of name/value/type properties, and
 * converts them to and from IData using keys from DevConstants. It can be filled from an IData
 * through setIData, from a CSObjectType through load, or field by field through setters. getIData
 * writes only the three text fields; properties go out separately as an array from
 * getPropertiesAsIData.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl;

import static com.zallador.cloudstreams.ctk.dev.api.impl.DevConstants.DESCRIPTION;
import static com.zallador.cloudstreams.ctk.dev.api.impl.DevConstants.DISPLAY_NAME;
import static com.zallador.cloudstreams.ctk.dev.api.impl.DevConstants.NAME;
import static com.zallador.cloudstreams.ctk.dev.api.impl.DevConstants.PROPERTIES;
import static com.zallador.cloudstreams.ctk.dev.api.impl.DevConstants.TYPE;
import static com.zallador.cloudstreams.ctk.dev.api.impl.DevConstants.VALUE;

import com.zallador.cloudstreams.metadata.handler.model.CSObjectType;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of a resource: name, display name, description and properties.
 */
public class ResourceDataSummary {
    protected String name;
    protected String displayName;
    protected String description;
    /**
     * Package-private and null until setProperties or a non-empty properties array fills it, so
     * readers must allow for null.
     */
    List<PropertyType> properties;
    
    public ResourceDataSummary() {
    }
    
    public ResourceDataSummary(IData resourceInfoIData) {
    	setIData(resourceInfoIData);
    }
    
    public ResourceDataSummary(CSObjectType readOnlyModel) {
    	load(readOnlyModel);
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    public List<PropertyType> getProperties() {
		return properties;
	}
    
	public void setProperties(List<PropertyType> properties) {
		this.properties = properties;
	}

	/**
	 * Properties are not written here; callers needing them must also call getPropertiesAsIData.
	 */
	public IData getIData() {
		IData resourceInfoIData = IDataFactory.create();
		
		ValuesEmulator.put(resourceInfoIData, NAME, getName());
		ValuesEmulator.put(resourceInfoIData, DISPLAY_NAME, getDisplayName());
		ValuesEmulator.put(resourceInfoIData, DESCRIPTION, getDescription());
		
		return resourceInfoIData;
    }

    public IData[] getPropertiesAsIData() {
        // Returns null, not an empty array, when the list is null or empty. Example: two
        // properties give an array of two IData, each holding name, value and type, in list order.
        IData[] propertiesIData = null;
        List<PropertyType> properties = getProperties();
        if (properties != null && properties.size() > 0) {
        	int index = 0;
            propertiesIData = new IData[getProperties().size()];
            for (PropertyType propertyType : properties) {
            	IData propertyIData = IDataFactory.create();
            	ValuesEmulator.put(propertyIData, NAME, propertyType.getName());
            	ValuesEmulator.put(propertyIData, VALUE, propertyType.getValue());
            	ValuesEmulator.put(propertyIData, TYPE, propertyType.getType());
            	propertiesIData[index++] = propertyIData;
			}
        }
        return propertiesIData;
    }

	public void setIData(IData resourceIData) {
		setName(ValuesEmulator.getString(resourceIData, NAME));
		setDisplayName(ValuesEmulator.getString(resourceIData, DISPLAY_NAME));
		setDescription(ValuesEmulator.getString(resourceIData, DESCRIPTION));

		// The cast requires the properties entry to be an IData array; when the entry is absent,
		// any properties already set are kept rather than cleared.
		IData []propertiesIData = (IData[])ValuesEmulator.get(resourceIData, PROPERTIES);
		if (propertiesIData != null) {
			loadProperties(propertiesIData);
		}
	}

	protected void loadProperties(IData []propertiesIData) {
		// An empty array leaves the existing list untouched, while a non-empty one replaces it
		// with a new list holding one PropertyType per entry, in order.
		if (propertiesIData != null && propertiesIData.length > 0) {
			properties = new ArrayList<PropertyType>();
			for (IData propertyData : propertiesIData) {
				PropertyType property = new PropertyType();
				property.setName(ValuesEmulator.getString(propertyData, NAME));
				property.setValue(ValuesEmulator.getString(propertyData, VALUE));
				property.setType(ValuesEmulator.getString(propertyData, TYPE));
				properties.add(property);
			}
		}
	}
	
    private void load(CSObjectType csObjectType) {
    	// Only the three text fields are copied from the model; properties keep their current
    	// value, which is null for a newly built instance.
    	setName(csObjectType.getName());
    	setDisplayName(csObjectType.getDisplayName());
    	setDescription(csObjectType.getDescription());
	}
}
