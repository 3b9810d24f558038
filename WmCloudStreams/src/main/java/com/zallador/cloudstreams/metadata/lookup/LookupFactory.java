/*
 * Builds the list of lookups that an object type supports for a connector type, matching connector
 * names without regard to case.
 */
package com.zallador.cloudstreams.metadata.lookup;

import com.zallador.cloudstreams.client.common.AbstractObjectTypeEnum;
import com.zallador.cloudstreams.client.common.LookupTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class LookupFactory {


	public static List<Lookup> getLookupForType(AbstractObjectTypeEnum absObjectType, String connectorType){
		ArrayList<Lookup> supportedLookups = null;
		if (AbstractObjectTypeEnum.BUSINESS_OBJECT.equals(absObjectType))
		{
			supportedLookups = new ArrayList<Lookup>();
			// A "soap" or "SOAP" connector gets BO_LIST_SOAP, BO_DESC_SOAP and BO_DESCX_SOAP in
			// that order; REST gets the two BO_*_REST lookups.
			if ("SOAP".equalsIgnoreCase(connectorType)){
				supportedLookups.add(new Lookup(LookupTypeEnum.BO_LIST_SOAP));
				supportedLookups.add(new Lookup(LookupTypeEnum.BO_DESC_SOAP));
				supportedLookups.add(new Lookup(LookupTypeEnum.BO_DESCX_SOAP));
			}else if ("REST".equalsIgnoreCase(connectorType)){
				supportedLookups.add(new Lookup(LookupTypeEnum.BO_LIST_REST));
				supportedLookups.add(new Lookup(LookupTypeEnum.BO_DESC_REST));
			}
		}else if (AbstractObjectTypeEnum.SCHEMA_OBJECT.equals(absObjectType))
		{
			supportedLookups = new ArrayList<Lookup>();
			// Schema objects have a lookup only for REST connectors.
			if ("REST".equalsIgnoreCase(connectorType)){
				supportedLookups.add(new Lookup(LookupTypeEnum.SO_LIST_REST));
			}
		}
		
		// An unrecognized connector type, including null, gives an empty list; an object type
		// other than the two handled gives null.
		return supportedLookups;
	}
}
