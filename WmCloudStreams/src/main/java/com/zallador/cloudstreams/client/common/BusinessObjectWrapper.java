/*
 * Pairs a BusinessObject with its BusinessObjectNavigation and carries two string tags,
 * referenceId and requires, each built as a prefix followed by a number. getIData and setIData,
 * along with the getAsData, setFromData and Values methods that delegate to them, map the fields
 * to the keys "referenceId", "businessObjectNavigation", "businessObject" and "requires", and
 * getIData omits null fields. The index getters strip the prefix and parse the rest, returning -1
 * when the tag is absent or unparsable. equals and hashCode identify a wrapper by business object
 * name, display name and navigation, ignoring both tags.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

public class BusinessObjectWrapper implements ValuesCodable, IDataPortable, IDataCodable {

	private static final String REQUIRES_ = "requires";
	private static final String REFERENCE_ID = "referenceId";

	/**
	 * Stays "" unless a non-blank prefix is given; the constructor and setPrefix both ignore blank
	 * input.
	 */
	private String referenceIdPrefix = ""; //Default Prefix to be set to ""
	private String referenceId = null;  //Prefix + Number
	
	private BusinessObjectNavigation businessObjectNavigation;
	private BusinessObject businessObject;
	/**
	 * Uses the same prefix-plus-number form as referenceId.
	 */
	private String requires = null;
	
	
	public BusinessObjectWrapper(String prefix) {
		if(!StringUtil.isNullEmptyOrBlankString(prefix)) {
			this.referenceIdPrefix = prefix;
		}
	}
	
	
	public BusinessObject getBusinessObject() {
		return businessObject;
	}

	public void setBusinessObject(BusinessObject businessObject) {
		this.businessObject = businessObject;
	}

	public BusinessObjectNavigation getBusinessObjectNavigation() {
		return businessObjectNavigation;
	}

	public void setBusinessObjectNavigation(BusinessObjectNavigation businessObjectNavigation) {
		this.businessObjectNavigation = businessObjectNavigation;
	}
	
	@Override
	public IData getIData() {
		return getCommonIData();
	}

	private IData getCommonIData() {
		IDataMap map = new IDataMap();
		
		if(this.referenceId != null) {
			map.put(REFERENCE_ID, this.referenceId);
		}
		if (this.businessObjectNavigation != null) {
			map.put("businessObjectNavigation", this.businessObjectNavigation.getIData());
		}
		if (this.businessObject != null) {
			map.put("businessObject", this.businessObject.getIData());
		}
		if (this.requires != null) {
			map.put(REQUIRES_, this.requires);
		}
		
		return map.getIData();
	}
	
	/**
	 * Returns the same IData as getIData(), for internal use.
	 * @return a newly built IData, cannot return null.
	 */
	protected IData getInternalIData() {

		return getCommonIData();
	}

	@Override
	public void setIData(IData pipeline) {
		
		IDataMap map = new IDataMap(pipeline);
		
		// referenceId and requires are overwritten on every call, but navigation and business
		// object are replaced only when their keys are present.
		this.referenceId = map.getAsString(REFERENCE_ID);
		
		IData boNavigationAsIData = map.getAsIData("businessObjectNavigation");
		if (boNavigationAsIData != null) {
			this.businessObjectNavigation = new BusinessObjectNavigation(boNavigationAsIData);
		}
		IData businessObjectAsIData = map.getAsIData("businessObject");
		if (businessObjectAsIData != null) {
			this.businessObject  = new BusinessObject();
			this.businessObject.setIData(businessObjectAsIData);
		}
		this.requires = map.getAsString(REQUIRES_);
	}

	public IData getAsData() {
		return (getIData());
	}

	public void setFromData(IData data) {
		setIData(data);
	}
	
	
	@Override
	public Values getValues() {
		IData data = getIData();
		return Values.use(data);
	}


	@Override
	public void setValues(Values values) {
		if(values == null) {
			return;
		}
		
		IData data = values.getIData();
		setIData(data);
	}


	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	
	public int getReferenceIndex() {
		if(this.referenceId != null) {
			try {
				// With prefix "BO", "BO12" gives substring "12" and returns 12, while "BOx" throws
				// and returns -1. A tag shorter than the prefix also throws and yields -1. The
				// prefix text itself is not checked, so "XY12" also gives 12.
				return Integer.parseInt(this.referenceId.substring(referenceIdPrefix.length()));
			} catch (Throwable e) {
				return -1;
			}			
		}
		return -1;
	}
	
	
	public void setReferenceIndex(int index) {
		// Index 3 with prefix "BO" gives "BO3"; with the default prefix it gives just "3".
		this.referenceId = getPrefix() + index;
	}

	
	public String getRequires() {
		return requires;
	}


	public void setRequires(String requires) {
		this.requires = requires;
	}
	
	
	public int getRequiresIndex() {
		if (this.requires != null) {
			try {
				return Integer.parseInt(this.requires.substring(referenceIdPrefix.length()));
			} catch (Throwable e) {
				return -1;
			}	
		}
		return -1;
	}
	
	
	public void setRequiresIndex(int index) {
		// Only positive indexes are stored; 0 or a negative index leaves requires unchanged, so it
		// cannot be cleared this way.
		if (index > 0) {
			this.requires = getPrefix() + index;
		}
	}

	
	public void setPrefix(String prefix) {
		if(!StringUtil.isNullEmptyOrBlankString(prefix)){
			this.referenceIdPrefix = prefix;
		}
	}


	public String getPrefix() {
		return this.referenceIdPrefix;
	}
	
	
	@Override
	public int hashCode() {
		// Starts from the class object's hash and adds the name, display name and navigation path
		// hashes when present.
		int hashcode = BusinessObjectWrapper.class.hashCode();
		if(getBusinessObject() != null) {
			hashcode += getBusinessObject().getName().hashCode();
		}
		if(getBusinessObject() != null && getBusinessObject().getDisplayName() != null) {
			hashcode += getBusinessObject().getDisplayName().hashCode();
		}
		if(getBusinessObjectNavigation() != null) {
			hashcode += getBusinessObjectNavigation().getPath().hashCode();
		}
		
		return hashcode;
	}
	
	
	@Override
	public boolean equals(Object object) {
		
		// Requires the exact class, so instances of a subclass never compare equal here.
		if(object == null || object.getClass() != BusinessObjectWrapper.class) {
			return false;
		}
		
		BusinessObjectWrapper tmpBOWrapper = (BusinessObjectWrapper) object; 
		BusinessObject tmpBO = tmpBOWrapper.getBusinessObject();
		// The result is false whenever the other wrapper has no business object.
		if(tmpBO == null) {
			return false;
		}
		
		// The helper methods compare against this wrapper's own values and return false when those
		// are null, so two wrappers whose display names are both null do not match.
		if(!equalsBOName(tmpBO.getName()) 
				|| !equalsBODisplayName(tmpBO.getDisplayName())
				|| !equalsBusinessObjectNavigation(tmpBOWrapper.getBusinessObjectNavigation())) 
		{
			return false;
		}
		return true;
	}


	protected boolean equalsBOName(String boName) {
		String businessObjectName = (businessObject != null)?businessObject.getName():null;
		
		if(businessObjectName != null && businessObjectName.equals(boName)) {
			return true;
		}
		return false;
	}


	protected boolean equalsBODisplayName(String boDisplayName) {
		String businessObjectDisplayName = (businessObject != null)?businessObject.getDisplayName():null;
		
		if(businessObjectDisplayName != null && businessObjectDisplayName.equals(boDisplayName)) {
			return true;
		}
		return false;
	}


	protected boolean equalsBusinessObjectNavigation(BusinessObjectNavigation tmpBONavigation) {
		// Compares the navigations through their serialised IData, so nested nodes, attributes and
		// key parameters all take part in the comparison.
		return IDataUtil.equals((businessObjectNavigation != null)?businessObjectNavigation.getIData():null
				, (tmpBONavigation != null)?tmpBONavigation.getIData():null);
	}
	
}
