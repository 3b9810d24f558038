/*
 * Rebuilds a keyed collection of business-object wrappers from an IData pipeline. setIData reads
 * the properties entry, then turns each element of every other IData[] value into a wrapper. It
 * fills that wrapper from the element and adds it, through the inherited add, to the group named
 * by its key.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.util.Set;

public class MultiBusinessObject extends MultiCommon<BusinessObjectWrapper> implements ValuesCodable, IDataPortable, IDataCodable {

	public MultiBusinessObject() {
		super();
	}

	public MultiBusinessObject(InteractionConfiguration interactionConfiguration) {
		super(interactionConfiguration);
	}

	@Override
	public void setIData(IData pipeline) {
		IDataMap map = new IDataMap(pipeline);
		Set<String> keySet = map.keySet();
		// Properties are applied first because each wrapper takes its recordPrefix from them.
		if (map.get(PROPERTIES) != null) {
			setProperties((IData) map.get(PROPERTIES));
		}
		for (String key : keySet) {
			Object object = map.get(key);
			if (!PROPERTIES.equals(key) && object != null) {
				// Only IData[] values become groups under their key; other values are ignored.
				if (object instanceof IData[]) {
					IData[] multiObjectIData = (IData[]) object;
					for (IData subInteraction : multiObjectIData) {
						// Every wrapper gets the same prefix, read from the properties that are
						// current when the loop runs.
						BusinessObjectWrapper subReq = new BusinessObjectWrapper(ValuesEmulator.getString(getProperties(), RECORD_PREFIX));
						subReq.setIData(subInteraction);
						try {
							add(key, -1, subReq);
						} catch (ValidationException e) {
							// A ValidationException from add stops the load as an unchecked
							// exception, and wrappers added before it stay in place.
							throw new IllegalArgumentException(e);
						}
					}
				}
			}
		}
	}
}
