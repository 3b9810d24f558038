/*
 * On deployment, reads the Variables element of the service's definition and registers each
 * Variable child as a custom context variable of that service with ContextVariableManager;
 * undeployment drops all of them by service name. A name of the form prefix:local is resolved
 * against the namespaces in scope on the Variable element, and an unbound prefix aborts deployment
 * with a DeploymentException.
 */
package com.zallador.cloudstreams.ctxvar;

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

public class ContextVariableServiceDeploymentHandler implements IDeploymentHandler
{

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ContextVariableServiceDeploymentHandler.class, PGLoggingResources.LoggingFacility.CORE);
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();



	public void handleDeploy(PGService svc) throws DeploymentException
	{
		OMElement vsdDefinition = svc.getVSDElement();
		OMElement definition = vsdDefinition.getFirstChildWithName(PGServiceFactory.Q_DEFINITION_ELEMENT);
		OMElement variables = definition.getFirstChildWithName(PGServiceFactory.Q_VARIABLES_ELEMENT);

		// 'Variables' is optional
		if (variables != null) 
		{
			String serviceName = svc.getName();
			Serializable value = null;
			OMNode omNode = null;
			OMElement variable = null;
			String schemaType = null;
			OMAttribute name = null;
			OMAttribute type = null;
			QName varNameQ = null;
			// Neither isReadonly nor value is changed below, so every variable is registered as
			// writable with a null value.
			boolean isReadonly = false;
			
			for (Iterator variablesIt = variables.getChildren(); variablesIt.hasNext();) 
			{
				omNode = (OMNode)variablesIt.next();
				if ( omNode instanceof OMElement) 
				{
					variable = (OMElement)omNode;
					// Text, comments and elements with other names under Variables are skipped.
					if (PGServiceFactory.Q_VARIABLE_ELEMENT.equals(variable.getQName()))
					{
						name = variable.getAttribute(PGServiceFactory.Q_NAME_ATTRIBUTE);
						// Reset for each Variable so that a missing name or type attribute is
						// passed as null rather than as the previous variable's value.
						varNameQ = null;
						schemaType = null;
						if (name != null)
						{
							// Example: "tns:count" splits into tns and count, giving a QName in
							// the namespace bound to tns. A name without a colon becomes a QName
							// with no namespace, and parts after a second colon are dropped.
							String[] names = name.getAttributeValue().split(":");
							int sz = names == null ? 0 : names.length;
							if (sz > 1)
							{
								String nsPrefix = names[0];
								String localPart = names[1];
								OMNamespace ctxVarNS = variable.findNamespaceURI(nsPrefix);
								if (ctxVarNS == null)
								{
									// Namespace of context variable not found 
									LOG_RES.logger().error("0050.0327", new Object[]{serviceName, name});
									throw new DeploymentException(this.getClass(), "0050.0327", serviceName, name);
								}
								varNameQ = new QName(ctxVarNS.getNamespaceURI(), localPart, nsPrefix);
							}
							else if (sz == 1)
							{
								varNameQ = new QName(names[0]);
							}
						}
						type = variable.getAttribute(PGServiceFactory.Q_TYPE_ATTRIBUTE);
						if (type != null)
						{
							schemaType = type.getAttributeValue();
						}
						// Register the custom CV
						ContextVariableManager.inst().createCustomContextVariable(serviceName, varNameQ, schemaType, isReadonly, value);	
					}
				}
			}
		}
	}



	public void handleUndeploy(PGService svc, boolean shuttingDown) 
	{
		String serviceName = svc.getName();
		ContextVariableManager.inst().removeCustomContextVariables(serviceName);
	}

}
