/*
 * Business-object lookup holder whose supported lookups are fetched once from LookupFactory at
 * construction and returned as the same stored list on each call.
 */
package com.zallador.cloudstreams.metadata.lookup;

import com.zallador.cloudstreams.client.common.AbstractObjectTypeEnum;

import java.util.List;

public class BusinessObject extends AbstractObject {

	String connectorType;
	
	private List<Lookup> supportedLookups;
	
	public BusinessObject(String connType){
		this.connectorType = connType;
		// init runs after connectorType is set, because LookupFactory picks lookups by it.
		init();
	}
	private void init(){
		supportedLookups = LookupFactory.getLookupForType(getType() ,connectorType );
	}
	@Override
	public AbstractObjectTypeEnum getType() {
		return AbstractObjectTypeEnum.BUSINESS_OBJECT;
	}
	@Override
	public List<Lookup> getSupportedLookups()
	{
		return supportedLookups;
	}
	

}
