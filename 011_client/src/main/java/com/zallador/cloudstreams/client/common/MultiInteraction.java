package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.util.Set;

public class MultiInteraction extends MultiCommon<InteractionWrapper> implements ValuesCodable, IDataPortable, IDataCodable{

	public MultiInteraction(){
		super();
	}
	
	public MultiInteraction(InteractionConfiguration interactionConfiguration)
	{
		super(interactionConfiguration);
	}
	
	/**
	 * Properties are applied first so new wrappers take the incoming record prefix. Entries are
	 * appended to any existing ones, and a wrapper rejected by add, such as a duplicate, fails the
	 * call.
	 */
	public void setIData(IData pipeline) {
		
		IDataMap map = new IDataMap(pipeline);
		Set<String> keySet = map.keySet();
		
		if(map.get(PROPERTIES) != null){
			this.setProperties((IData)map.get(PROPERTIES));
		}
		
		for (String key : keySet) {
			Object object = map.get(key);
			if(!PROPERTIES.equals(key)){
				if(object != null && object instanceof IData[]){
					IData[] multiInteraction = (IData[]) object;
					for (IData subInteraction : multiInteraction) {
						InteractionWrapper interactionWrapper = new InteractionWrapper(ValuesEmulator.getString(this.getProperties(), RECORD_PREFIX));
						interactionWrapper.setIData(subInteraction);
						try {
							this.add(key, -1, interactionWrapper);
						} catch (ValidationException e) {
							throw new IllegalArgumentException(e);
						}
					}
					}
			}
			
		}

	}

}
