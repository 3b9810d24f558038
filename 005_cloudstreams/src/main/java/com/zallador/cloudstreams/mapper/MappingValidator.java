package com.zallador.cloudstreams.mapper;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.MapType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * MappingValidator used to validate client interaction mapping type, it verifies if service developer has used right mapping types
 */
public class MappingValidator {
	private Set<MapType> mapping;
	private List<String> invalidMappingErrors = null;
	/**
	 * Constructor used to initialised MappingValidator for given mapping
	 * @param mapping
	 */
	protected MappingValidator(Set<MapType> mapping) {
		this.mapping = mapping;
	}
	/**
	 * validate mapping
	 * @return true is all maps are valid
	 */
	boolean validate() {
		boolean isError = false;
		// The list is rebuilt on every call. Before the first call, getInvalidMappingErrors
		// returns null.
		invalidMappingErrors = new ArrayList<String>();
		for(MapType mapType : mapping) {
			MapDescriptor sourceDescriptor = MapDescriptorHelper.getMapDescriptor(mapType.getSourceType());
			//only source types with a descriptor are checked
			if(sourceDescriptor != null) {
				if(!sourceDescriptor.isSupportedMapping(mapType.getTargetType()) ) {
				   String msg = ICloudStreamsLogger.CONNECTION_LOG_RES
									.newMessage("0501.0262", new Object[] {mapType.getName(), mapType.getSource().getType(), mapType.getTarget().getType()}).getMessage();
				   // Only required maps fail validation and are recorded. Unsupported optional
				   // maps are just logged as warnings.
				   if(mapType.isRequired()) {
					 isError = true;
					 ICloudStreamsLogger.connectionLogger.error(msg);
					 invalidMappingErrors.add(msg);
				   }else {
					 ICloudStreamsLogger.connectionLogger.warn(msg); 
				   }
				 }
			}
		}
		return !isError;
		
	}
	/**
	 * check whether invalid mapping errors were recorded
	 * @return true if invalid mapping errors exist
	 */
	boolean hasInvalidMappingErrors() {
		// Returns true only when the last validate recorded at least one error, and false before
		// validate has run.
		return invalidMappingErrors != null && invalidMappingErrors.size() > 0;
	}
	
	/**
	 * Query to get all created invalid mapping errors
	 * @return list of invalid mapping errors
	 */
	List<String> getInvalidMappingErrors() {
		return invalidMappingErrors;
	}
}
