/*
 * Returns the MapDescriptor for a map type name, taken from the connection-side or service-side
 * mapper according to the category.
 */
package com.zallador.cloudstreams.mapper;

import com.zallador.cloudstreams.mapper.impl.ConnectionValueMapper;
import com.zallador.cloudstreams.mapper.impl.ServiceValueMapper;

/**
 * Helper class to provide abstraction for implementation specific handling of {@link MapDescriptor}s.
 *
 */
public class MapDescriptorHelper {

	public static MapDescriptor getMapDescriptor(String mapType, MapDescriptor.Category category) {
		switch (category) {
		case CONNECTION:
			return ConnectionValueMapper.getMapDescriptor(mapType);
		case SERVICE:
			return ServiceValueMapper.getMapDescriptor(mapType);
		default:
			return ServiceValueMapper.getMapDescriptor(mapType);

		}
	}

	/**
	 * With no category given, the service mapper is used, as in the switch's default branch.
	 */
	public static MapDescriptor getMapDescriptor(String mapType) {
		return ServiceValueMapper.getMapDescriptor(mapType);
	}
}
