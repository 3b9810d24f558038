/*
 * Renames references to a connector ID inside one connector's model. The constructor reads
 * providerName and connectorId from the context IData and checks both. refactor then accepts only
 * "rename", checks whether the connector is deployed unless force was set, and writes the changed
 * model back through ModelReaderWriter.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connector;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorException;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorOutput;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorType;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactoringHandler;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;

public class ConnectorReferencesRefactor extends RefactoringHandler {
  private String providerName;
  private String connectorId;
  /**
   * When true, refactor skips the deployed-connector check.
   */
  boolean forceRefactor;

  public  ConnectorReferencesRefactor(IData context, boolean force) throws RefactorException {
    forceRefactor = force;
    init(context);
  }

  /**
   * A missing providerName or connectorId fails before validateProvider and validateConnector run.
   * providerName is checked first, so a context missing both reports only providerName.
   */
  private void init(IData context) throws RefactorException {
    IDataMap contextMap = new IDataMap(context);
    providerName = contextMap.getAsString("providerName");
    if (providerName == null) { //NOSONAR
      throw RefactorException.createMissingRequiredInputException(getType(), "providerName", "context");
    }
    connectorId = contextMap.getAsString("connectorId");
    if (connectorId == null) {//NOSONAR
      throw RefactorException.createMissingRequiredInputException(getType(), "connectorId", "context");
    }

    validateProvider(providerName);
    validateConnector(connectorId, providerName);
  }

  @SuppressWarnings("unchecked")
  public <I, J> RefactorOutput refactor(String action, I oldValue, J newValue) throws RefactorException {
    String newConnectorId = (String) newValue;
    String oldConnectorId = (String) oldValue;
    // The deployment check comes before the action test, so it runs even for an action that is
    // then rejected.
    if(!forceRefactor){
       checkIfConnectordeployed(providerName, oldConnectorId);
    }

    RefactorOutput refOutput = new RefactorOutput();
    if ("rename".equalsIgnoreCase(action)) {
      refactorRename(oldConnectorId, newConnectorId, refOutput);
    } else {
      throw RefactorException.createNotSupportedActionException(getType(), action);
    }
    return refOutput;
  }

  private void refactorRename(String oldConnectorId, String newConnectorId, RefactorOutput refOutput) throws RefactorException {
    ICloudStreamsLogger.ctkLogger.trace("0550.0178", new Object[]{connectorId, newConnectorId});
    try {

      // The model opened and saved is the one named by the context's connectorId, while references
      // are rewritten from oldConnectorId to newConnectorId. save runs only if refactorReferences
      // returned without an exception.
      ModelReaderWriter modelRw = new ModelReaderWriter(providerName, connectorId, null);
      refactorReferences(modelRw.getWritableModel(), oldConnectorId, newConnectorId, refOutput);

      modelRw.save();
    } catch (ResourceException | MetadataHandlerException e) { //NOSONAR
      ICloudStreamsLogger.ctkLogger.error("0550.0163", connectorId, e);
      LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0163", new Object[]{connectorId});
      throw RefactorException.createException(getType(), msg.getMessage(), e.getLocalizedMessage());
    }
  }

  public RefactorType getType() {
    return RefactorType.CONNECTOR;
  }

  /**
   * @return the providerName
   */
  public String getProviderName() {
    return providerName;
  }

  /**
   * @return the connectorId
   */
  public String getConnectorId() {
    return connectorId;
  }

  /**
   * @return the forceRefactor
   */
  public boolean isForceRefactor() {
    return forceRefactor;
  }
}
