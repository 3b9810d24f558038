/*
 * Turns a WSDL into document types and fills the connector's service model from them, reading
 * every argument from the pipeline and putting the resulting service interactions back under
 * "service". createAndGetOperation requires a service name, then resolves the connector info, the
 * connector model and the one service with that name. It then calls generateInteractionDocTypes,
 * which creates and hides the target package if needed and builds the folder chain. That method
 * then derives a schema domain name and asks the server proxy to generate document types. The
 * decoded result is filtered by connection type before it reaches the pipeline.
 */
package com.zallador.cloudstreams.metadata;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.InteractionTypeFilter;
import com.zallador.cloudstreams.metadata.handler.RelationTypeFilter;
import com.zallador.cloudstreams.metadata.handler.config.ConfigurationManager;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.handler.wsdl11.SOAPConnectorImpl;
import com.zallador.cloudstreams.metadata.handler.wsdl11.SOAPServiceConfiguration;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.cloudstreams.util.StreamUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class SOAPOperationMetadata {

    /**
     * Project name used in the schema domain when the folder path does not contain a "projects"
     * segment with at least three segments.
     */
    private static final String DEFAULT_PROJECT = "default";
    private static final String PROJECTS = "projects";
    public static final String WSDL_URL = "wsdlUrl";
    public static final String WSDL_STR = "wsdlString";
    public static final String OPERATIONS = "operations";
    public static final String PACKAGE = "packageName";
    public static final String FOLDER = "folderName";
    public static final String DYNAMIC_LIST = "isDynamicList";
    public static final String PROJECT_ID = "projectId";
    
    /**
     * Reads the pipeline keys named by the constants above, plus providerName, connectorID,
     * serviceName and connectionType; only serviceName is checked for emptiness here.
     */
    public static final void createAndGetOperation(IData pipeline) throws ServiceException, Exception {

    	// The WSDL URL wins: the inline WSDL string is read only when the URL is empty, otherwise
    	// an empty string is passed on with the URL.
    	String wsdlAsStr = "";
        String wsdlUrl = ValuesEmulator.getString(pipeline, WSDL_URL);
        if (StringUtil.isEmpty(wsdlUrl)) {
        	wsdlAsStr = ValuesEmulator.getString(pipeline, WSDL_STR);
        }
    	
        String providerName = ValuesEmulator.getString(pipeline, "providerName");
        String connectorID = ValuesEmulator.getString(pipeline, "connectorID");
        String serviceName = ValuesEmulator.getString(pipeline, "serviceName");
        String connectionType = ValuesEmulator.getString(pipeline, "connectionType");
        String[] operations = ValuesEmulator.getStringArray(pipeline, OPERATIONS);
        String packageName = ValuesEmulator.getString(pipeline, PACKAGE);
        String folderName = ValuesEmulator.getString(pipeline, FOLDER);
        
        ICloudStreamsLogger.connectionLogger.trace("0502.0229", "Inside createAndGetOperation got arguments as " +
                "providerName: " + providerName + " " + "connectorID: " + connectorID + " " + "serviceName: " + serviceName + " " + "connectionType: " + connectionType + " " + "operations: " + Arrays.toString(operations) + " " + "packageName: "
                + packageName + " " + "folderName: " + folderName);

        if (StringUtil.isEmpty(serviceName)) {
            throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0103", new String [] {"serviceName"}).getMessage());
        }

        //now validate the connector
        ConnectorInfo connectorInfo = null;
        try{
            // A missing provider or connector can surface either as a
            // CloudStreamsConnectorException, which propagates unchanged, or as a null result
            // handled below.
            connectorInfo = CloudStreamsProviderManager.getInstance().getConnectorInfo(providerName, connectorID);
        } catch (CloudStreamsConnectorException e) {
            throw e;
        }
        if (connectorInfo == null) {
            throw new Exception("Could not retrieve the connector info for this connector Id: " + connectorID);
        }
        
        CloudStreamsConnectorType connectorModel = null;
        try {
            connectorModel = CloudStreamsProviderManager.getInstance().getConnectorModel(connectorInfo);
        } catch (CloudStreamsConnectorException e) {
            throw e;
        }
        if (connectorModel == null) {
            throw new Exception("Could not retrieve the connector model for this connector Id: " + connectorID);
        }
        
        ConnectorResourceType connectorResourceType  = CloudStreamsProviderManager.getInstance().getConnectorResourceType(connectorInfo.getKey());
        // The cast requires the connector's resource type to be a SOAPConnectorImpl; any other
        // type fails here with a ClassCastException.
        SOAPConnectorImpl soapImpl = (SOAPConnectorImpl)connectorResourceType;
	    ConfigurationManager configurationManager = connectorResourceType.getConfigurationManager();
	    
	    // Matches on exact, case-sensitive service name; the collector receives the message to use
	    // when no single match is found.
	    ServiceType serviceType = connectorModel.getServices().stream()
                .filter(service -> service.getName().equals(serviceName))
                .collect(StreamUtil.getOnlyOne("There is no service found by name: "+ serviceName));
	    
            
       try {
            IData wsdlIData = generateInteractionDocTypes(configurationManager, connectorInfo, operations, packageName, folderName, wsdlUrl, wsdlAsStr, serviceName);
            IData serviceModel = null;
            
            // "service" is set to null first, so the key exists even when generation yields
            // nothing, and it is replaced only after a successful decode.
            ValuesEmulator.put(pipeline, "service", serviceModel);
            
            // Compared against a freshly created IData, so a result equal to an empty one skips
            // decoding and leaves "service" null.
            if ((wsdlIData != null) && (!IDataFactory.create().equals(wsdlIData))) {
	        	// Decoding into serviceType comes before getServiceInteractions so that the
	        	// interactions are read after the WSDL result has been applied.
	        	soapImpl.decodeModel(serviceType, connectorInfo, wsdlIData);
	            InteractionTypeFilter interactionFilter = new InteractionTypeFilter (null);
	            interactionFilter.addRelationFilter(RelationTypeFilter.createMapFilter(connectionType));
	            serviceModel = CloudStreamsProviderManager.getInstance().getServiceInteractions(providerName, connectorID, serviceName, interactionFilter);
	            ValuesEmulator.put(pipeline, "service", serviceModel);
        	}
        } catch (IOException ioe) {
            String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0255").getMessage();
            throw new MetadataHandlerException(msg, ioe);
        }
    }
	
	
	/**
	 * Returns the IData produced by WSDL document type generation, after ensuring the package and
	 * folder chain exist; a null result is turned into an exception, while an empty one is
	 * returned for the caller to skip.
	 */
	private static IData generateInteractionDocTypes(ConfigurationManager configurationManager, ConnectorInfo connectorInfo, String[] operations, 
												String packageName, String folderName, String wsdlUrl, String wsdlString, String serviceName) throws Exception {
		
		String docTypePackage = packageName;
   		String docTypeNS = folderName;
   		boolean validateSchema = configurationManager.getConnectorConfiguration().isSchemaValidate();
   		
   		//check or init doctype folders
        if (!isPackageExists(packageName)) {
        	ISServiceProxy.packageCreate(docTypePackage);
            ISServiceProxy.packageActivate(docTypePackage);
            PackageManager.hidePackage(docTypePackage, true);
        }
        // Folder creation must succeed before generation, since the document types are written
        // under docTypeNS; a failure raises message 0501.0013 naming the service, package and
        // folder.
        if (!initDocTypeFolders(docTypeNS, docTypePackage)) {
        	String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0013", new Object[]{serviceName, docTypePackage, docTypeNS}).getMessage();
        	throw new Exception(msg);
        } else if (!StringUtil.isEmpty(wsdlUrl)) {
   			ICloudStreamsLogger.connectorLogger.debug("0501.0115", new Object[]{wsdlUrl, docTypePackage, docTypeNS});
   		}
   		else if (wsdlString != null) {
   			ICloudStreamsLogger.connectionLogger.trace("0502.0229", "wsdl content as string: "+wsdlString);
   		}
   		// The per-service configuration must be a SOAPServiceConfiguration; its SOAP model
   		// compliance setting is passed to the generator.
   		SOAPServiceConfiguration configuration = (SOAPServiceConfiguration)configurationManager.getConnectorConfiguration().getServiceConfiguration(serviceName);
   		String modelCompliance = configuration.getSoapModelCompliance();

            
            IData wsdlIData = IDataFactory.create();
            // The project is the third dot-separated folder segment whenever there are at least
            // three segments and any segment is "projects". For example, "root.projects.p1.docs"
            // gives "p1", and "root.docs" gives
            // "default".
            Function<String, String> projectResolver = folder -> {
                String project = DEFAULT_PROJECT;
                String[] tokens = folder.split("\\.");
                List<String> tokenList = Arrays.asList(tokens);
                if (tokenList.contains(PROJECTS) && tokenList.size() > 2) {
                    project = tokenList.get(2);
                }
                return project;
            };
            
            
             String schemaDomainName = schemaDomainName(serviceName, connectorInfo, projectResolver, folderName);  
             ICloudStreamsLogger.connectionLogger.trace("0502.0229", "Log schema domain : "+schemaDomainName);
             
             try {
            // Schema validation is passed as the string "true" or "false" taken from the connector
            // configuration.
            wsdlIData = ISServiceProxy.generateDocumentTypesFromWSDL(wsdlUrl, docTypePackage, docTypeNS, schemaDomainName, String.valueOf(validateSchema), modelCompliance, operations, wsdlString);
             } catch (Exception e) {
            	 throw e;
             }
         
            
            if (wsdlIData==null) {
            	String msg = ICloudStreamsLogger.CONNECTOR_LOG_RES.newMessage("0501.0014", new Object[]{serviceName}).getMessage();
        		throw new Exception(msg);
            }
            
            return wsdlIData;
	}

	/**
	 * Outside ILive the name is connectorKey#service, for example "k1#Orders"; inside ILive it is
	 * tenant#project#connectorKey#service, for example "t1#p1#k1#Orders", with the project taken
	 * from folderName through projectResolver.
	 */
	private static String schemaDomainName(String serviceName, ConnectorInfo connectorInfo, Function<String, String> projectResolver, String folderName) throws Exception {
		String tenantID;
		String schemaDomainName;
		
		if (!Server.inILive()) {
            schemaDomainName = connectorInfo.getKey() + "#" + serviceName;
            return schemaDomainName;
        }
		tenantID = InvokeState.getCurrentState().getTenantID();
		// A tenant ID is mandatory in ILive, so an empty one stops generation before any document
		// type is created.
		if (StringUtil.isEmpty(tenantID)) {
			throw new Exception("TenantID can not be null or empty");
        }
		String projectId = projectResolver.apply(folderName);
		schemaDomainName = tenantID + "#" + projectId + "#"
        + connectorInfo.getKey() + "#" + serviceName;
		
		return schemaDomainName;
	}
	
	/**
	 * Creates each namespace prefix in turn, so "a.b.c" creates "a", then "a.b", then "a.b.c" in
	 * the package, stopping and returning false at the first element that cannot be created; an
	 * invalid name throws IllegalArgumentException with the validator's message.
	 */
	private static boolean initDocTypeFolders(String ifcName, String packageName) {
		// check if namespace is valid
        String err = NSName.validateName(ifcName);
        if (err != null) {
            throw new IllegalArgumentException(err);
        }
        String[] splits = ifcName.split("\\.");
        
        if (splits != null) {
            String prefix = "";
            for (int i=0; i<splits.length; i++) {
                String newNamespace = prefix + splits[i];
                NSName nsName = NSName.create(newNamespace);
                boolean success = ISServiceProxy.createNSElement(nsName,packageName);
                if (!success) {
                    return false;
                }
                prefix = newNamespace + ".";
            }
        }
        return true;
	}
	
	private static boolean isPackageExists(String packageName) {
        com.wm.app.b2b.server.Package isPackage = PackageManager.getPackage(packageName);
        return (isPackage!=null) ;
    }
}
