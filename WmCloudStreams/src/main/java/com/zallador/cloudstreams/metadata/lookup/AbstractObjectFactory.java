/*
 * Maps an object type enum to a new BusinessObject or SchemaObject built for the given connector
 * type.
 */
package com.zallador.cloudstreams.metadata.lookup;

import com.zallador.cloudstreams.client.common.AbstractObjectTypeEnum;

public class AbstractObjectFactory {
	@SuppressWarnings("incomplete-switch")
	public static AbstractObject getAbstractObjectForType(AbstractObjectTypeEnum abstractObject, String connectorType){
		switch(abstractObject){
		case BUSINESS_OBJECT:
			return new BusinessObject(connectorType);
		case SCHEMA_OBJECT:
			return new SchemaObject(connectorType);
		}
		// Any other enum value falls through the switch and yields null.
		return null;
	}
}
