/*
 * Handles connector-level refactoring: a rename rewrites the connector's model references through
 * the base class and then renames its namespace, a remove does nothing, and any other action is
 * rejected.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connector;

import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorException;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorOutput;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorType;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.data.IData;

public class ConnectorRefactor extends ConnectorReferencesRefactor {

  public ConnectorRefactor(IData context, boolean force) throws RefactorException {
    super(context, force);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <I, J> RefactorOutput refactor(String action, I oldValue, J newValue) throws RefactorException {
    String newConnectorId = (String) newValue;
    String oldConnectorId = (String) oldValue;
    RefactorOutput refOutput = new RefactorOutput();
    if ("rename".equalsIgnoreCase(action)) {
      // When validateConnectorNamespace returns false, nothing is changed and the empty
      // RefactorOutput is returned, just as for remove.
      boolean isOperationNamespace = validateConnectorNamespace(oldConnectorId, getProviderName());
      if (isOperationNamespace) {
        // The base class rewrites model references before the namespace is renamed.
        refOutput = super.refactor(action, oldValue, newValue);
        refactorRename(oldConnectorId, newConnectorId, refOutput);
      }
    }else if("remove".equalsIgnoreCase(action)) {
      //do nothing
    }else {
      // Actions are matched ignoring case, so "RENAME" and "Rename" both take the rename path.
      throw RefactorException.createNotSupportedActionException(getType(), action);
    }
    return refOutput;
  }

  /**
   * The log line names the connector from the context, while the namespace rename uses the old and
   * new IDs passed in.
   */
  private void refactorRename(String oldConnectorId, String newConnectorId, RefactorOutput refOutput) throws RefactorException {
    ICloudStreamsLogger.ctkLogger.trace("0550.0178", new Object[]{getConnectorId(), newConnectorId});
    refactorNamespace(getProviderName(), oldConnectorId, newConnectorId, refOutput);
  }

  @Override
  public RefactorType getType() {
    return RefactorType.CONNECTOR;
  }

  public boolean deleteNamespace() {
    return true;
  }
}
