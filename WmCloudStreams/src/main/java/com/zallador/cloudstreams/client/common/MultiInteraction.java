package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.util.Set;

/**
 * A multi interaction holding {@link InteractionWrapper} objects per abstract object name.
 * 
 */
public class MultiInteraction extends MultiCommon<InteractionWrapper> implements ValuesCodable, IDataPortable, IDataCodable {

	/**
	 * Constructs a new interaction properties object.
	 */
	public MultiInteraction() {
		super();
	}

	/**
	 * Constructs a new interaction properties object.
	 */
	public MultiInteraction(InteractionConfiguration interactionConfiguration) {
		super(interactionConfiguration);
	}

	/**
	 * Sets the multi business object interaction from an IData object
	 * 
	 * @param pipeline
	 */
	@Override
	public void setIData(IData pipeline) {

		IDataMap map = new IDataMap(pipeline);
	    Set<String> keySet = map.keySet();
	           
	    // Properties are applied before the wrappers, so add() uses the loaded recordPrefix,
	    // allowDuplicate and link flags.
	    if(map.get(PROPERTIES) != null) {
	    	setProperties((IData) map.get(PROPERTIES));
	    }
	    
	    for(String key: keySet) {
	    	
	    	Object object = map.get(key);
	    	
	    	if(!PROPERTIES.equals(key)) {
	    		if(object != null) {
	    			// Only IData[] values are read. Null values and other types are skipped.
	    			if(object instanceof IData[]) {
	    				IData[] multiInteraction = (IData[]) object;
	    				
	    				for(IData subInteraction: multiInteraction) {
	    					// add() sets the prefix again from properties, so the constructor
	    					// argument is overwritten.
	    					InteractionWrapper interactionWrapper = new InteractionWrapper(ValuesEmulator.getString(getProperties(), RECORD_PREFIX));
	    					interactionWrapper.setIData(subInteraction);
	    					try {
								// Appended in array order, so generated reference ids follow that
								// order. Entries are added to any existing lists, not replacing
								// them.
								add(key, -1, interactionWrapper);
							} catch (ValidationException e) {
								throw new IllegalArgumentException(e);
							}
	    				}
	    			}
	    		}
	    	}
	    }
	}
}
