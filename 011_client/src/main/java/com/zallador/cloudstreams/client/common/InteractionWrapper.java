/*
 * Adds an interaction name to the business-object wrapper and carries it through the IData, Values
 * and codable interfaces, all of which delegate to getIData and setIData. equals compares the
 * interaction name, the business object's name and display name, and the navigation. hashCode
 * mixes those same parts.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

public class InteractionWrapper extends BusinessObjectWrapper implements ValuesCodable,IDataPortable, IDataCodable {
	
	private static final String  INTERACTION_NAME ="interactionName";	
	private String interactionName = null;

	public InteractionWrapper(String prefix) {
		super(prefix);
	}
	
	@Override
	public IData getIData() {
		// Starts from the base class's internal IData and adds the interaction name, so the result
		// holds the inherited keys plus this one.
		IDataMap map  = new IDataMap(super.getInternalIData());
		map.put(INTERACTION_NAME, interactionName);
		return map.getIData();
	}

	@Override
	public void setIData(IData pipeline) {
		// The base class reads its own keys first. The interaction name is then read from the same
		// pipeline and becomes null when the key is absent.
		super.setIData(pipeline);
		IDataMap map  = new IDataMap(pipeline);
		this.interactionName = map.getAsString(INTERACTION_NAME);
	}

	@Override
	public IData getAsData() {
		return getIData();
	}

	@Override
	public void setFromData(IData data) {
		setIData(data);
	}

	@Override
	public Values getValues() {
		IData data = getIData();
		return Values.use( data );
	}

	@Override
	public void setValues(Values values) {
		// A null Values leaves the wrapper unchanged instead of clearing it.
		if ( values == null ){
			return;
		}
		IData data = values.getIData();
		setIData(data);
	}
	
	public String getInteractionName() {
		return interactionName;
	}

	public void setInteractionName(String interactionName) {
		this.interactionName = interactionName;
	}

	@Override
	public boolean equals(Object object){
		if (object == null){
			return false;
		}
		// Uses an exact class match, so a subclass instance never equals an InteractionWrapper,
		// even with the same values.
		if (object.getClass() == InteractionWrapper.class){
			InteractionWrapper tmpBOWrapper = (InteractionWrapper)object;
			BusinessObject tmpBO = tmpBOWrapper.getBusinessObject();
			if (!equalsInteractionName(tmpBOWrapper.getInteractionName())){
				return false;
			}
			// If either business object is null, both must be null to match. Names are compared
			// only when both exist.
			if (tmpBO == null || getBusinessObject() == null){
				if (tmpBO != getBusinessObject()){
					return false;
				}
			} else {
				if (!equalsBOName(tmpBO.getName())){
					return false;
				}
				if (!equalsBODisplayName(tmpBO.getDisplayName())){
					return false;
				}
			}
			if (!equalsBusinessObjectNavigation(tmpBOWrapper.getBusinessObjectNavigation())){
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// interactionName may be null, so start from the class hash
		int hashcode = InteractionWrapper.class.hashCode();
		if (interactionName != null){
			// A present name replaces the class hash instead of being added to it. Each later part
			// is summed in.
			hashcode = interactionName.hashCode();
		}
		if (getBusinessObject() != null){
			hashcode += getBusinessObject().getName().hashCode();
		}		
		if (getBusinessObject() != null && getBusinessObject().getDisplayName() != null){
			hashcode += getBusinessObject().getDisplayName().hashCode();
		}
		if (getBusinessObjectNavigation() != null){
			hashcode += getBusinessObjectNavigation().getPath().hashCode();
		}
		return hashcode;
	}

	/**
	 * Matches when both names are null or this name equals the argument.
	 */
	private boolean equalsInteractionName(String interactionName) {
		if (this.interactionName == null){
			return interactionName == null;
		} else {
			if (this.interactionName.equals(interactionName)) {
				return true;
			} else {
				return false;
			}
		}
	}
	

}
