/*
 * Renames one service of a connector in the provider's stored model and records the changes in a
 * RefactorOutput. The constructor reads providerName, connectorId and serviceName from the context
 * and runs the inherited checks on each, so they are set before any refactor call. refactor checks
 * deployment unless forced, confirms the old name's namespace, and hands a rename to
 * refactorRename. refactorRename loads the services through ModelReaderWriter, rewrites the
 * references and the connectorId-prefixed namespace of the matching service, and saves the model.
 * Read, write or metadata failures are logged and rethrown as a RefactorException.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.service;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ModelReaderWriter;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorException;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorOutput;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorType;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactoringHandler;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;

import java.io.IOException;
import java.util.List;

/**
 * This class affects only one service name at a time. 1. Find and replace the
 * service originalName in referenced abstractObjects. 2. Find and replace the
 * service originalName in referenced interactions. Only the renaming of the
 * service will affect the namespace of referenced items.
 */
public class ServiceRefactor extends RefactoringHandler {

	private String providerName;
	private String connectorId;
	private String serviceName;
	/**
	 * When true, refactor skips the deployment check on the connector; it is set once in the
	 * constructor.
	 */
	boolean forceRefactor;

	public ServiceRefactor(IData context, boolean force) throws RefactorException {
		this.forceRefactor = force;
		// init runs here so all three fields are set and checked before refactor can use them; a
		// missing key throws at construction.
		this.init(context);
	}

	private void init(IData context) throws RefactorException {
		IDataMap contextMap = new IDataMap(context);
		providerName = contextMap.getAsString("providerName");
		if (providerName == null)
			throw RefactorException.createMissingRequiredInputException(this.getType(), "providerName", "context");
		// Each value is checked as soon as it is read, so a missing or invalid providerName stops
		// construction before connectorId is looked at, and the later checks take the earlier
		// values as their scope.
		validateProvider(providerName);
		connectorId = contextMap.getAsString("connectorId");
		if (connectorId == null)
			throw RefactorException.createMissingRequiredInputException(this.getType(), "connectorId", "context");

		validateConnector(connectorId, providerName);
		serviceName = contextMap.getAsString("serviceName");
		if (serviceName == null)
			throw RefactorException.createMissingRequiredInputException(this.getType(), "serviceName", "context");
		validateService(connectorId, providerName, serviceName);
	}

	@Override
	public <I, J> RefactorOutput refactor(String action, I oldValue, J newValue) throws RefactorException {
		// Both values must be Strings; any other type fails the cast with a ClassCastException
		// before any check runs.
		String newServiceName = (String) newValue;
		String oldServiceName = (String) oldValue;
		if (!forceRefactor)
			this.checkIfConnectordeployed(providerName, connectorId);

		RefactorOutput refOutput = new RefactorOutput();

		// When the namespace check returns false, the action is never examined, even an
		// unsupported one, and the empty output is returned.
		if (this.validateServiceNamespace(this.connectorId, oldServiceName, this.providerName)) {
			// The match ignores case, so "Rename" and "RENAME" are accepted too.
			if ("rename".equalsIgnoreCase(action)) {
				refactorRename(oldServiceName, newServiceName, connectorId, refOutput);
			} else
				throw RefactorException.createNotSupportedActionException(this.getType(), action);
		}

		return refOutput;
	}

	/**
	 * Renames the service in the references of its abstractObjects and
	 * interactions and in the namespace of its referenced items, then saves the
	 * model.
	 * 
	 * @param oldServiceName current service name
	 * @param newServiceName new service name
	 * @param connectorId    connector namespace for this provider
	 * @param refOutput      collects the changes
	 */
	private void refactorRename(String oldServiceName, String newServiceName, String connectorId,
			RefactorOutput refOutput) throws RefactorException {
		try {
			ModelReaderWriter modelRw = new ModelReaderWriter(this.providerName, this.connectorId, null);
			List<ServiceType> services = modelRw.getServices();
			if (services != null) {
				for (ServiceType svc : services) {
					// Matching uses the serviceName from the context, not oldServiceName, so the
					// service touched is the one this refactor was built for.
					if (svc.getName().equals(this.serviceName)) {
						// Namespaces are the connectorId and service name joined by a dot:
						// connectorId "crm" with old name "getUser" and new name "fetchUser" gives
						// "crm.getUser" and "crm.fetchUser".
						StringBuffer oldNsBuff = new StringBuffer(connectorId);
						oldNsBuff.append(".");
						oldNsBuff.append(oldServiceName);
						StringBuffer newNsBuff = new StringBuffer(connectorId);
						newNsBuff.append(".");
						newNsBuff.append(newServiceName);
						// Abstract-object references are rewritten before interaction references
						// and before the namespace change, and all three collect into the same
						// refOutput.
						refactorReferences(svc.getDocumentModel().getAbstractObject(), oldServiceName, newServiceName,
								refOutput);
						refactorReferences(svc.getInteractions(), oldServiceName, newServiceName, refOutput);
						refactorNamespace(this.providerName, oldNsBuff.toString(), newNsBuff.toString(), refOutput);
					}
				}
			}
			// Saving runs once after the loop, even when no service matched or the service list
			// was null.
			modelRw.save();
		} catch (ResourceException | MetadataHandlerException | IOException e) {
			// The same message key is used for the log entry and the exception text, with the
			// service name as its argument; the cause's localized message is passed on as the
			// detail.
			ICloudStreamsLogger.ctkLogger.error("0550.0166", this.serviceName, e);
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0166", new Object[] { serviceName });
			throw RefactorException.createException(this.getType(), msg.getMessage(), e.getLocalizedMessage());
		}
	}

	@Override
	public RefactorType getType() {
		return RefactorType.SERVICE;
	}

}
