/*
 * Checks each mapping's target type against the descriptor of its source type, counts unsupported
 * pairs as errors only when the mapping is required, and keeps those messages for the caller.
 * MappingManager builds it over its mapping set and reads the errors when validate returns false.
 */
package com.zallador.cloudstreams.mapper;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.MapType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MappingValidator {
	private Set<MapType> mapping;
	
	private List<String> invalidMappingErrors = null;

	protected MappingValidator(Set<MapType> mapping) {
		this.mapping = mapping;
	}

	/**
	 * Validate mapping metadata.
	 * <p>
	 * 
	 * @return returns false if invalid required mapping exist
	 */
	boolean validate() {
		boolean isError = false;
		// The list is replaced on every call, so it holds only the latest run's errors.
		invalidMappingErrors = new ArrayList<String>();
		// A null set is treated as empty and validates as true.
		for (MapType mapType : notNull(mapping)) {
			// validate source and target pairs
			MapDescriptor sourceDescriptor = MapDescriptorHelper.getMapDescriptor(mapType.getSourceType());
			// sourceDescriptor can be null
			if (sourceDescriptor != null && !sourceDescriptor.isSupportedMapping(mapType.getTargetType())) {
				// Required mappings make validate return false and add their message; optional
				// ones are only logged as warnings.
				boolean required = mapType.isRequired();
				String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0501.0262", new Object[] {
						mapType.getName(), mapType.getSource().getType(), mapType.getTarget().getType() }).getMessage();
				if (required) {
					isError = true;
					ICloudStreamsLogger.connectionLogger.error(msg);
					invalidMappingErrors.add(msg);
				} else {
					ICloudStreamsLogger.connectionLogger.warn(msg);
				}
			}
		}
		return !isError;
	}

	private static Set<MapType> notNull(Set<MapType> setObject) {
		return setObject == null ? new HashSet<MapType>() : setObject;
	}
	
	boolean hasInvalidMappingErrors()
	{
        // Returns false before validate has run, because the list is still null.
        return invalidMappingErrors != null && invalidMappingErrors.size() > 0;
	}
	
	/**
	 * Returns null before validate has run.
	 */
	List<String> getInvalidMappingErrors() {
		return invalidMappingErrors;
	}
}
