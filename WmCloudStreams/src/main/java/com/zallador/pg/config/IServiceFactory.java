/*
 * Creates a PGService either from an id or from a configuration element.
 */
package com.zallador.pg.config;

import org.apache.axiom.om.OMElement;

public interface IServiceFactory {
	public PGService createService(String id);

	public PGService createService(OMElement serviceConfigElm);
}
