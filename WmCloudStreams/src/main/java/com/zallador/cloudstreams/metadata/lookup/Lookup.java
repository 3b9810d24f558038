package com.zallador.cloudstreams.metadata.lookup;

import com.zallador.cloudstreams.client.common.LookupTypeEnum;

/**
 * A lookup that an abstract object supports for one connector type: its lookup type, the
 * connector type and the specification that a lookup service made for it implements.
 */
public class Lookup {

	private final LookupTypeEnum lookupType;

	public Lookup(LookupTypeEnum lookupType) {
		this.lookupType = lookupType;
	}

	public String getType() {
		return lookupType.getType();
	}

	public String getConnectorType() {
		return lookupType.getConnectorType();
	}

	public String getSpec() {
		return lookupType.getSpec();
	}
}
