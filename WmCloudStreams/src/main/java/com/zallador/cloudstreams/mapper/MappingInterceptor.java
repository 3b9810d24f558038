/*
 * Hook that receives the input and output MapValue pair.
 */
package com.zallador.cloudstreams.mapper;

import com.zallador.cloudstreams.vs.api.MapValue;

public interface MappingInterceptor {
	
	public void overridenMapValues(MapValue input, MapValue output);

}
