/*
 * Base type for lookup-capable objects, each reporting its object type enum and the lookups it
 * supports.
 */
package com.zallador.cloudstreams.metadata.lookup;

import com.zallador.cloudstreams.client.common.AbstractObjectTypeEnum;

import java.util.List;

public abstract class AbstractObject {
	public abstract AbstractObjectTypeEnum getType();
	public abstract List<Lookup> getSupportedLookups();
}
