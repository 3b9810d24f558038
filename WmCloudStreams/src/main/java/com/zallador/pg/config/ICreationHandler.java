package com.zallador.pg.config;

import com.zallador.pg.exceptions.DeploymentException;

import org.apache.axiom.om.OMElement;

/**
 * Handler invoked when a PGService is created from its definition element.
 */
public interface ICreationHandler {
	/**
	 * Receives both the definition element and the service built from it.
	 */
	public void handleCreate(OMElement serviceDefElm, PGService service) throws DeploymentException;
}
