/*
 * On deployment, reads the variable declarations inside the service's definition element and
 * registers each one with ContextVariableManager as a custom context variable keyed by the service
 * name. On undeployment, the same service name is used to remove them all. A declared name of the
 * form prefix:local is resolved against the namespace declarations in scope at the variable
 * element. A plain name becomes an unqualified QName.
 */
package com.zallador.pg.ctxvar;

import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;

import java.io.Serializable;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;

public class ContextVariableServiceDeploymentHandler implements IDeploymentHandler {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ContextVariableServiceDeploymentHandler.class, PGLoggingResources.LoggingFacility.CORE );
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	
	@Override
	public void handleDeploy(PGService pgService) throws DeploymentException {
		final OMElement vsdDefinition = pgService.getVSDElement();
		final OMElement definition = vsdDefinition.getFirstChildWithName(PGServiceFactory.Q_DEFINITION_ELEMENT);
		final OMElement variables = definition.getFirstChildWithName( PGServiceFactory.Q_VARIABLES_ELEMENT );

		// A definition without a variables element registers nothing and deploys normally.
		if( variables != null ){
			String serviceName = pgService.getName();
			boolean isReadonly = false;
			Serializable value = null;
			Iterator variablesIt = null;
			OMNode omNode = null;
			OMElement variable = null;
			String schemaType = null;
			OMAttribute name = null, type = null;
			QName varNameQ = null;

			variablesIt = variables.getChildren();
			while(variablesIt.hasNext()){
				omNode = (OMNode) variablesIt.next();
				// Text and comment children are skipped, and only elements whose QName equals the
				// variable element name are registered.
				if(omNode instanceof OMElement){
					variable = (OMElement) omNode;
					if(PGServiceFactory.Q_VARIABLE_ELEMENT.equals(variable.getQName())){
						// Reset for each variable so that one without a name attribute is
						// registered with a null name rather than inheriting the previous
						// variable's name.
						varNameQ = null;
						name = variable.getAttribute(PGServiceFactory.Q_NAME_ATTRIBUTE);
						if(name != null){
							// For example "ns:count" splits into prefix "ns" and local part
							// "count", while "count" yields an unqualified QName; for "a:b:c" only
							// "a" and "b" are used.
							String[] names = name.getAttributeValue().split(":");
							int sz = names == null ? 0 : names.length;
							if(sz > 1){
								String nsPrefix = names[0];
								String localPart = names[1];
								OMNamespace ctxVarNS = variable.findNamespaceURI(nsPrefix);
								// A prefix with no matching namespace declaration stops the whole
								// deployment after logging, so variables already registered from
								// earlier elements stay registered.
								if(ctxVarNS == null){
									LOG_RES.logger().error("0050.0327", new Object[]{serviceName,name}); //$NON-NLS-1$
									throw new DeploymentException(getClass(), "0050.0327", serviceName,name); //$NON-NLS-1$
								}
								varNameQ = new QName(ctxVarNS.getNamespaceURI(),localPart,nsPrefix);
							}
							else if( sz == 1) varNameQ = new QName(names[0]);
						}
						//type is string, int, ... 
						schemaType = null;
						type = variable.getAttribute(PGServiceFactory.Q_TYPE_ATTRIBUTE);
						if( type != null ) schemaType = type.getAttributeValue();
						// isReadonly and value are never changed above, so every declared variable
						// is created writable with a null initial value.
						ContextVariableManager.inst().createCustomContextVariable(serviceName, varNameQ, schemaType, isReadonly, value);
					}
				}
			}
		}
	}

	@Override
	public void handleUndeploy(PGService pgService, boolean shuttingDown) {
		// Removal is keyed only by service name, and shuttingDown does not change what is removed.
		String serviceName = pgService.getName();
		ContextVariableManager.inst().removeCustomContextVariables(serviceName);
	}

}
