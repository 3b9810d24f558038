/*
 * Models one step of a business object navigation as a singly linked chain: each node holds a
 * name, an optional display name, a type, key lookup parameters and attributes, plus an optional
 * nested node. setIData reads the keys "name", "displayName", "type", "attributes",
 * "keyLookupParams" and "record", recursing into "record" to rebuild the chain, and getIData
 * writes the same keys back, with setValues and getValues wrapping both through Values. getPath
 * and getPathByName walk the chain joining levels with "/". getAsNSRecord turns the chain into
 * nested NSRecords whose fields come from the key parameters via SignatureHelper.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.controller.SignatureHelper;
import com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures the Navigation information of a Business Object 
 */
public class BusinessObjectNavigation implements ValuesCodable, IDataCodable {

	private String name;
	private String displayName;
	private String type;

	private List<BusinessParameterData> keyParameters; 
	private List<BusinessObjectAttribute> businessObjectAttributes;
	/**
	 * Next step in the chain; null marks the last node.
	 */
	private BusinessObjectNavigation navigationRecord;
		

	public BusinessObjectNavigation() {
		//Do Nothing
	}

	public BusinessObjectNavigation(IData pipeline) {
		setIData(pipeline);
	}

	/**
	 * Uses the display name at each level and falls back to the name, recursing once per nested
	 * node; for example, a node named "Account" with no display name and a child displayed as
	 * "Contacts" gives "Account/Contacts".
	 */
	public String getPath() {
		if(navigationRecord != null) {
			return (((displayName == null)?name:displayName) 
					+ "/" + navigationRecord.getPath());
		}
		
		return (displayName == null)?name:displayName;
	}

	/**
	 * Same walk as getPath but always uses name, so a null name appears as the text "null" through
	 * string concatenation.
	 */
	public String getPathByName() {
		if(navigationRecord != null) {
			return (name + "/" + navigationRecord.getPathByName());
		}
		
		return name;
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
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public List<BusinessObjectAttribute> getBusinessObjectAttributes() {
		return businessObjectAttributes;
	}

	public void setBusinessObjectAttributes(
			List<BusinessObjectAttribute> businessObjectAttributes) {
		this.businessObjectAttributes = businessObjectAttributes;
	}

	public BusinessObjectNavigation getBusinessObjectNavigation() {
		return navigationRecord;
	}

	public List<BusinessParameterData> getKeyParameters() {
		return keyParameters;
	}

	public void setKeyParameters(List<BusinessParameterData> keyParameters) {
		this.keyParameters = keyParameters;
	}

	public void setBusinessObjectNavigation(BusinessObjectNavigation businessObjectNavigation) {
		this.navigationRecord = businessObjectNavigation;
	}

	
	@Override
	public void setValues(Values values) {
		// A null Values leaves every field as it was.
		if(values == null) {
			return;
		}
		
		IData data = values.getIData();
		setIData(data);
	}

	@Override
	public Values getValues() {
		IData data = getIData();
		return Values.use(data);
	}

	@Override
	public void setIData(IData pipeline) {
		//Extract and populate values
		
		IDataMap map = new IDataMap(pipeline);
		
		this.name = map.getAsString("name");
		this.displayName = map.getAsString("displayName");
		this.type = map.getAsString("type");
		
		//Populate
		IData[] attributesIDataArr = map.getAsIDataArray("attributes");
		// The list is replaced only when the key is present, so an earlier list survives a
		// pipeline without "attributes"; the same holds for key parameters below.
		if(attributesIDataArr != null) {
			this.businessObjectAttributes = new ArrayList<BusinessObjectAttribute>();
			for (IData attributesIData : attributesIDataArr) {
				BusinessObjectAttribute attribute = new BusinessObjectAttribute(attributesIData);
				this.businessObjectAttributes.add(attribute);
			}
		}
		IData[] keyLookupBusinessParameters = map.getAsIDataArray("keyLookupParams");
		if(keyLookupBusinessParameters != null) {
			this.keyParameters = new ArrayList<BusinessParameterData>();
			for (IData iData : keyLookupBusinessParameters) {
				BusinessParameterData param = new BusinessParameterData(iData);
				this.keyParameters.add(param);
			}
		}
		
		// The nested node is built by the same method, so a deep "record" nesting becomes an
		// equally deep chain.
		IData recordIData = map.getAsIData("record");
			if (recordIData != null) {
				BusinessObjectNavigation boNavigation = new BusinessObjectNavigation();
				boNavigation.setIData(recordIData);
				this.setBusinessObjectNavigation(boNavigation);
			}
		}
	
	
	@Override
	public IData getIData() {
		IDataMap map = new IDataMap();
		
		// Name is written even when null, while display name and type are written only when set.
		map.put("name", name);
		if(this.displayName != null) {
			map.put("displayName", displayName);
		}
		if(this.type != null) {
			map.put("type", type);
		}
		
		IData[] attributeVals = null;
		if(this.businessObjectAttributes != null) {
			attributeVals = new IData[this.businessObjectAttributes.size()];
			for(int i=0; i < businessObjectAttributes.size(); i++) {
				attributeVals[i] = businessObjectAttributes.get(i).getIData();
			}
			map.put("attributes", attributeVals);
		}
		
		// Key parameters are stored as a Values array, unlike attributes, which are stored as
		// IData.
		Values businessParamVals[] = null;
		if(this.keyParameters != null) {
			businessParamVals = new Values[this.keyParameters.size()];
			for(int i=0; i < keyParameters.size(); i++) {
				businessParamVals[i] = CloudstreamNodeUtils.iDataToValues(keyParameters.get(i).getIData());
			}
			map.put("keyLookupParams", businessParamVals);
		}
		
		// Serialises the nested node recursively under "record", the key setIData reads it back
		// from.
		if(this.navigationRecord != null) {
			map.put("record", this.navigationRecord.getIData());
		}
		
		return map.getIData();
	}

	
	/**
	 * The display name becomes the record's comment; type and attributes are not carried into the
	 * NSRecord.
	 */
	public NSRecord getAsNSRecord(Namespace namespace) {
		NSRecord boNavigationRecord = new NSRecord(namespace);
		
		boNavigationRecord.setName(getName());
		boNavigationRecord.setComment(getDisplayName());
		
		SignatureHelper.getAsNSRecord(boNavigationRecord, getKeyParameters());
		
		if(this.navigationRecord != null) {
			//Handle contained navigation record
			handleChildNavigation(boNavigationRecord, this.navigationRecord);
		}
		
		return boNavigationRecord;
		
	}

	
	/**
	 * When the child has its own child, recursion goes through the child's getAsNSRecord, which
	 * handles the grandchild; otherwise a leaf record with the same name, comment and key
	 * parameters is built inline. The parent passed in is returned.
	 */
	private NSRecord handleChildNavigation(NSRecord boNavigationRecord,	BusinessObjectNavigation childBONavigation) {
		if(childBONavigation.getBusinessObjectNavigation() != null) {
			NSRecord asNSRecord = childBONavigation.getAsNSRecord(boNavigationRecord.getNamespace());
			boNavigationRecord.addField(asNSRecord);
		} else {
			NSRecord childBONavigationRecord = new NSRecord(boNavigationRecord.getNamespace());
			childBONavigationRecord.setName(childBONavigation.getName());
			childBONavigationRecord.setComment(childBONavigation.getDisplayName());
			
			NSRecord asNSRecord = SignatureHelper.getAsNSRecord(childBONavigationRecord, childBONavigation.getKeyParameters());
			boNavigationRecord.addField(asNSRecord);
		}
		return boNavigationRecord;
	}

}
