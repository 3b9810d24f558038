/*
 * Base for the metadata handlers. getInstance picks a concrete handler by area, and getMetadata
 * then takes a MetadataType and writes its answer into the given IData.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

public abstract class MetadataManager {

	public static enum Type {
		COMMON,
		CONNECTION,
		MAPPING,
		RESOURCE,
		SERVICE
		
	}
	
	/**
	 * Returns a new handler on each call. Every Type constant has a case, so the trailing null is
	 * reached only if a constant lacks one.
	 */
	public static MetadataManager getInstance(Type type) {
		switch(type)
		{
			case COMMON:
				return new CommonMetadata();
			case CONNECTION:
				return new ConnectionMetadata();
			case MAPPING:
				return new MappingMetadata();
			case RESOURCE:
				return new ResourceMetadata();
			case SERVICE:
				return new ServiceMetadata();
		}
		return null;
	}
	
	public abstract void getMetadata(MetadataType type, IData input) throws ServiceException;
	
}
