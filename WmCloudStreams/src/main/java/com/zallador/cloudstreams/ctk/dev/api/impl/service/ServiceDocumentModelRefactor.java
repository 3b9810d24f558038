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
 * <p>
 * This class refactors the document models and the mappings of a particular
 * service to reflect the new location/name of any document. This class
 * extends the abstract class <code>RefactoringHandler</code> and defines the
 * refactoring functionality to be provided
 * </p>
 * 
 */
public class ServiceDocumentModelRefactor extends RefactoringHandler {

  /**
   * Set only from the context in init; none have setters.
   */
  private String providerName;
  private String connectorId;
  private String project;
  private boolean forceRefactor;
  private String serviceName;

  /**
   * Constructor to initialize the Service refactor object
   * 
   * @param context
   *          IData representing context parameters
   * @param force
   *          if true, the deployment check is skipped during refactoring
   * @throws RefactorException
   *           if the context does not contain all required parameters
   */
  public ServiceDocumentModelRefactor(IData context, boolean force)
      throws RefactorException {
    this.forceRefactor = force;
    this.init(context);
  }

  /**
   * Method to initialize the Service refactor object
   * 
   * @param context
   *          IData representing context parameters
   * @throws RefactorException
   *           if the context does not contain all required parameters
   */
  private void init(IData context) throws RefactorException {
    // The checks run in order because each validation uses the values read before it. The provider
    // is checked before the connector, and the connector before the service. project may be null
    // and is passed on as it is.
    IDataMap contextMap = new IDataMap(context);
    this.providerName = contextMap.getAsString("providerName");

    if (providerName == null) {
      throw RefactorException.createMissingRequiredInputException(
          this.getType(), "providerName", "context");
    }
    
    validateProvider(providerName);
    // Get Connector name and Project
    this.connectorId = contextMap.getAsString("connectorId");
    this.project = contextMap.getAsString("project");

    if (connectorId == null) {
      throw RefactorException.createMissingRequiredInputException(
          this.getType(), "connectorId", "context");
    }
    
    validateConnector(connectorId, providerName, project);

    // Get Service Name
    this.serviceName = contextMap.getAsString("serviceName");

    if (serviceName == null) {
      throw RefactorException.createMissingRequiredInputException(
          this.getType(), "serviceName", "context");
    }
    
    validateService(connectorId, providerName, serviceName, project);

  }

  /**
   * Method that performs the actual refactoring of the documentModel and the
   * mappings defined for the specified connector/service
   * 
   * @param action
   *          Requested refactoring action; not evaluated
   * @param oldValue
   *          Old Namespace of the document to be refactored
   * @param newValue
   *          New Namespace of the document
   * @return the method returns a <code>RefactorOutput</code> which contains the
   *         list of nsNames refactored
   * 
   * @see ModelReaderWriter
   * 
   */
  public <I,J> RefactorOutput refactor(String action, I oldValue,
      J newValue) throws RefactorException {
    // Both values must be Strings; any other type fails the cast.
    String newServiceNS = (String)newValue;
    String oldServiceNS = (String)oldValue;
    ICloudStreamsLogger.ctkLogger.trace("0550.0178",
        new Object[] { oldServiceNS, newServiceNS });
    
    // With force set, the deployment check is skipped and a deployed connector can be changed.
    if(!forceRefactor) {    
    this.checkIfConnectordeployed(providerName, connectorId);
    }
    
    RefactorOutput refOutput = new RefactorOutput();

    try {
      ModelReaderWriter modelRw = new ModelReaderWriter(providerName,
          connectorId, this.project);

      // Get the specified Service. Refactor : input documentModel namespace and
      // mappings
      List<ServiceType> services = modelRw.getServices();
      ServiceType serviceType = null;

      // When the model has no services, nothing is changed or saved, and an empty output is
      // returned without error.
      if (services != null) {
        // retrieve the Service based on serviceName
        for (ServiceType svc : services) {
          // Takes the first service whose name matches exactly, including case.
          if (svc.getName().equals(this.serviceName)) {
            serviceType = svc;
            break;
          }
        }

        if (serviceType != null) {

          // refactor the documentModel with new nsname
          serviceType.getDocumentModel().setNsName(newServiceNS);

          // refactor the service abstract objects
          refactorReferences(serviceType.getDocumentModel()
              .getAbstractObject(), oldServiceNS, newServiceNS, refOutput);

          // refactor the service mappings
          refactorReferences(serviceType.getInteractions(), oldServiceNS,
              newServiceNS, refOutput);

          // Save the modified objects
          modelRw.save();

        } else { 
          		// serviceType == null
              LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES
                  .newMessage("0550.0160",
                      new Object[] { this.serviceName });
              // RefactorException is not among the caught types, so it reaches the caller
              // unwrapped.
              throw RefactorException.createException(this.getType(),
                  msg.getMessage(), null);

        }

      } // if (services)
    } catch (ResourceException | MetadataHandlerException | IOException e) {
      // The cause is logged with the service name. The caller receives only its localized message
      // inside a RefactorException.
      ICloudStreamsLogger.ctkLogger.error("0550.0166", this.serviceName, e);
      LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0166",
          new Object[] { this.serviceName });
      throw RefactorException.createException(this.getType(),
          msg.getMessage(), e.getLocalizedMessage());
    }
    return refOutput;
  }

  public RefactorType getType() {
    return RefactorType.DOCUMENT_MODEL;
  }

  /**
   * Getter for the Provider Name
   */
  public String getProviderName() {
    return this.providerName;
  }

  /**
   * Getter for the Connector Id
   */
  public String getConnectorId() {
    return this.connectorId;
  }
  
  /**
   * Getter for the force refactor flag
   */
  public boolean isForceRefactor() {
    return this.forceRefactor;
  }
}
