/*
 * Builds a BusinessObject from an IData through its setIData and returns it typed as
 * BusinessObjectMetadata.
 */
package com.zallador.cloudstreams.client.custom;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.custom.api.BusinessObjectMetadata;
import com.wm.data.IData;

public class BusinessObjectFactory {
	
	public static BusinessObjectMetadata createBusinessObjectMetadata(
			IData businessObjectIData) {
		BusinessObject businessObject = new BusinessObject();
		businessObject.setIData(businessObjectIData);
		return businessObject;
	}
}
