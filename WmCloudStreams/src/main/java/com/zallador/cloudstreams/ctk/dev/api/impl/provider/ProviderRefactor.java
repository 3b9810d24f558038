/*
 * Renames a provider at the model level by rewriting the package name held in each service's
 * document model, for every connector of the provider. The constructor reads providerName from the
 * context and validates it, and unless forced it rejects a provider that has connectors. refactor
 * then dispatches on the action and accepts only rename. Failures at each stage become
 * RefactorExceptions with localized messages.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.provider;

import com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ModelReaderWriter;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorException;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorOutput;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorType;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactoringHandler;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.proxy.CloudstreamsServicesProxy;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;

import java.util.List;

/**
 * Refactor provider
 *
 */
public class ProviderRefactor extends RefactoringHandler {

	private String providerName;
	/**
	 * Output object created once per handler and returned by each successful refactor call.
	 */
	private RefactorOutput refOutput;

	public ProviderRefactor(IData context, boolean force) throws RefactorException {
		IDataMap contextMap = new IDataMap(context);
		refOutput = new RefactorOutput();

		// Check for required inputs. If unavailable throw exception
		providerName = contextMap.getAsString("providerName");

		// Only a null providerName is rejected here; any other value, including an empty string,
		// goes on to validateProvider.
		if (providerName == null) {
			throw RefactorException.createMissingRequiredInputException(getType(), "providerName", "context");
		}
		validateProvider(providerName);

		// With force false, any connector under the provider blocks the refactor; this exception
		// passes true as a final flag, unlike the listing failure above.
		if (!force) {

			// Can't refactor if a provider has dependents(Connector)
			IData[] connectors;
			try {
				connectors = CloudstreamsServicesProxy.listConnectors(providerName);

			} catch (Exception e) {

				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0152");
				throw RefactorException.createException(getType(), msg.getMessage(), e.getLocalizedMessage());
			}

			if (connectors != null && connectors.length > 0) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0164", new Object[]{providerName});
				throw RefactorException.createException(getType(), msg.getMessage(), null, true);
			}

		}

	}

	public <I, J> RefactorOutput refactor(String action, I oldValue, J newValue) throws RefactorException {
		// The new value is cast to String before the action is checked, so a non-String value
		// fails with a ClassCastException even for an unsupported action.
		String newProvName = (String) newValue;
		// The action match ignores case, so RENAME and rename both select the rename path.
		if ("rename".equalsIgnoreCase(action)) {
			refactorRename(newProvName, refOutput);
		} else {
			throw RefactorException.createNotSupportedActionException(getType(), action);
		}
		return refOutput;
	}

	private void refactorRename(String newProvName, RefactorOutput refOutput) throws RefactorException {
		try {
			IData[] connectors = CTKServicesProxy.listConnectors(providerName);
			// Each connector's services are updated in memory and its model is then saved once; a
			// failure partway leaves the connectors already saved carrying the new name.
			for (IData connectorData : connectors) {
				IDataMap connectorMap = new IDataMap(connectorData);
				String connectorId = connectorMap.getAsString("id");
				ModelReaderWriter modelRw = new ModelReaderWriter(providerName, connectorId, null);
				List<ServiceType> services = modelRw.getServices();

				for (ServiceType service : services) {
					ICloudStreamsLogger.ctkLogger.trace("0550.0179", new Object[]{newProvName, service.getName(), connectorId, providerName});
					service.getDocumentModel().setPackageName(newProvName);
				}
				modelRw.save();
			}

		} catch (Exception e) {
			// Logs the cause, then throws a new exception that carries a localized message and the
			// cause's localized text.
			ICloudStreamsLogger.ctkLogger.error("0550.0165", providerName, e);
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0165", new Object[]{providerName});
			throw RefactorException.createException(getType(), msg.getMessage(), e.getLocalizedMessage());
		}

	}


	public RefactorType getType() {
		return RefactorType.PROVIDER;
	}

}
