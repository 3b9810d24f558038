/*
 * Drives importing an OpenAPI definition into an existing REST connector. init copies provider,
 * connector id, project and namespace from the pipeline's "context", plus the uploaded bytes or
 * file path. parse then checks the path's extension, spills uploaded bytes into a temporary file,
 * confirms the provider exists and loads the connector's name, requiring a REST type.
 * handleConnectionInfo, handleServiceInfo, handleServiceNamespace and handleFileDeletion build on
 * that state: connectorName is normalized in place, serviceName feeds the default namespace, and
 * deleteTempFile decides whether fileLocation may be removed.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.openapi;

import com.zallador.cloudstreams.conn.api.ConfigField;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionConfig;
import com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.util.OpenAPIUtils;
import com.zallador.cloudstreams.ctk.dev.api.impl.ui.UIUtils;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public abstract class AbstractOpenAPIHandler implements OpenAPIHandler {

	protected String providerName;
	
	protected String connectorId;
	
	protected String connectorName;
	
	/**
	 * When non-null, handleStreamObject replaces fileLocation with the path of a temporary file
	 * holding these bytes.
	 */
	protected byte[] streamObject;
	
	protected String fileLocation;
	
	/**
	 * Set only when fileLocation points at a temporary file made from streamObject, so
	 * handleFileDeletion never removes a path the caller supplied.
	 */
	protected boolean deleteTempFile;
	
	protected String serviceName;
	
	protected String project;
	
	/**
	 * Read only by handleWarnings.
	 */
	List<String> warningMessages;
	
	protected IData pipeline;

	/**
	 * Comes from the context key "nsName"; when missing, handleServiceNamespace derives it.
	 */
	protected String serviceNamespace;
	
	protected boolean persistResources = true;
	
	@Override
	public void init(IData pipeline) {
		IDataCursor cursor	= pipeline.getCursor();
		IData context = (IData) IDataUtil.get(cursor, "context");
		// A pipeline without "context" makes this getCursor call throw a NullPointerException.
		IDataCursor contextCursor	= context.getCursor();
		providerName = IDataUtil.getString(contextCursor, "providerName");
		connectorId	= IDataUtil.getString(contextCursor, "connectorId");
		project	= IDataUtil.getString(contextCursor, "project");
		serviceNamespace = IDataUtil.getString(contextCursor, "nsName");
		// Both the bytes and the path are optional; when bytes are present they win over the path
		// during parse.
		streamObject =	(byte[]) IDataUtil.get(cursor, "fileContents");
		fileLocation = (String) IDataUtil.get(cursor, "fileLocation");
		this.pipeline = pipeline;
	}
	
	@Override
	public void parse() throws Exception {
		// The order matters: the extension check sees only a caller-given path, since
		// handleStreamObject overwrites fileLocation next, and the connector lookup sets
		// connectorName for the later handle methods.
		validateFilePath(fileLocation);
		handleStreamObject();
		handleProviderInfo();
		handleConnectorInfo();
	}
	
	private void validateFilePath(String fileLocation) throws Exception {
		if(fileLocation != null) {
			// Extensions compare ignoring case, so "spec.YML" passes while "spec.txt" throws with
			// "txt"; a path with no extension gives an empty string and also throws.
			String ext = FilenameUtils.getExtension(fileLocation);
			if (!ext.equalsIgnoreCase("json") && !ext.equalsIgnoreCase("yaml") && !ext.equalsIgnoreCase("yml")) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0280", new Object[] {ext});
				throw new Exception(msg.getMessage());
			}
		}
	}
	
	public void handleStreamObject() throws IOException {
		if(streamObject != null) {
			// the uploaded contents are written to a temporary file that is removed afterwards
			fileLocation = OpenAPIUtils.getFilePathForStream(streamObject);
			deleteTempFile = true;
		}
	}
	
	public void handleProviderInfo() throws Exception {
		// A missing provider stops the import with a ServiceException naming it.
		boolean providerExists = CTKServicesProxy.providerExists(providerName);
		if (!providerExists) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0108", new Object[] {providerName});
			throw new ServiceException(msg.getMessage());
		}
	}
	
	public void handleConnectorInfo() throws Exception {
		
		IData result = CTKServicesProxy.retrieveConnector(providerName, connectorId, project);  
		IDataMap resultMap = new IDataMap(result);
		// Boolean.valueOf is true only for "true" in any case; a missing or other value takes the
		// else branch, which names the connector and provider.
		if(Boolean.valueOf(resultMap.getAsString("success"))) {
			IData connectorInfo = resultMap.getAsIData("connectorInfo");
			IDataMap connectorInfoMap = new IDataMap(connectorInfo);
			
			String connectorType = connectorInfoMap.getAsString("type");
			// A missing type also fails this check, since null never equals "REST".
			if (!"REST".equalsIgnoreCase(connectorType)) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0261", new Object[] {connectorId});
				throw new Exception(msg.getMessage());
			}
			
			connectorName = connectorInfoMap.getAsString("name");
		} else {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0148", new Object[] {connectorId, providerName});
			throw new ServiceException(msg.getMessage());
		}
	}
		
	/**
	 * Creates a connection whose one group holds one field, the provider URL, defaulted to the
	 * given endpoint; a failure reported by createConnection becomes an exception carrying the
	 * returned error message.
	 */
	protected void handleConnectionInfo(String endpoint) throws Exception {
		
		IDataMap inputDataMap = new IDataMap();
		IDataMap contextDataMap = new IDataMap();
		contextDataMap.put("providerName", providerName);
		contextDataMap.put("connectorId", connectorId);
		contextDataMap.put("project", project);
		inputDataMap.put("context", contextDataMap.getIData());

		String connectionName = ConfigGroup.CONNECTION_GROUP.getAlias();
		String connectionDisplayName = ConfigGroup.CONNECTION_GROUP.getDisplayName();
		String connectionDescription = ConfigGroup.CONNECTION_GROUP.getDescription();
		
		// The stripped name is written back into connectorName, so later methods see it too; for
		// "Sales Api" the connection name becomes "SalesApi" followed by the group alias.
		connectorName = UIUtils.removeWhiteSpaces(connectorName);
		String connName = new StringBuffer(connectorName)
				.append(connectionName).toString();
		
		IDataMap connMap = new IDataMap();
		connMap.put("name", connName);
		connMap.put("displayName", connName);
		
		IDataMap connGrpMap = new IDataMap();
		connGrpMap.put("type", connectionName);
		connGrpMap.put("name", connectionName);
		connGrpMap.put("displayName", connectionDisplayName);
		connGrpMap.put("description", connectionDescription);
		
		IDataMap connFieldMap = new IDataMap();
		ConnectionConfig connConfig = new ConnectionConfig();
		Collection<ConfigField> configFields = connConfig.getConfigFields();
		// Only the "cn.providerUrl" field is copied; if ConnectionConfig has no such key the field
		// map is sent empty.
		for(ConfigField configField : configFields){ 
			if (configField.getKey().equals("cn.providerUrl")) {
				connFieldMap.put("name", configField.getKey());
				connFieldMap.put("displayName", configField.getDisplayName());
				connFieldMap.put("description", configField.getDescription());
				connFieldMap.put("defaultValue", endpoint);
			}
		}
		
		connGrpMap.put("fields", new IData[]{connFieldMap.getIData()});
		connMap.put("groups", new IData[]{connGrpMap.getIData()});
		inputDataMap.put("connectionInfo", connMap.getIData());		
		
		IData result = CTKServicesProxy.createConnection(inputDataMap.getIData());  
		IDataMap resultMap = new IDataMap(result);
		// Success is a "true" string in any case; anything else reads the message from the
		// result's "error" record.
		if ("true".equalsIgnoreCase((String) resultMap.get("success"))) {
			return;
		}
		
		IData errorData = resultMap.getAsIData("error");
		IDataMap errorDataMap = new IDataMap(errorData);
		LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0266",new Object[] {connName, errorDataMap.getAsString("message")});
		throw new Exception(msg.getMessage());
	}
		
	/**
	 * Creates the connector's service, named from connectorName; failures are reported like
	 * handleConnectionInfo's, with the service name in the message.
	 */
	public void handleServiceInfo() throws Exception {
		
		IDataMap inputMap = new IDataMap();
		IDataMap contextMap = new IDataMap();
		contextMap.put("providerName", providerName);
		contextMap.put("connectorId", connectorId);
		contextMap.put("project", project);
		inputMap.put("context", contextMap.getIData());
		
		IDataMap serviceInfoMap = new IDataMap();

		// Special characters and whitespace are removed, then "Service" is appended and the whole
		// lowercased: "Sales Api" gives "salesapiservice".
		connectorName = OpenAPIUtils.removeSpecialChars(connectorName);
		connectorName = UIUtils.removeWhiteSpaces(connectorName);
		serviceName = new StringBuffer(connectorName).append("Service").toString();
		serviceName = serviceName.toLowerCase();
		serviceInfoMap.put("name", serviceName);
		serviceInfoMap.put("displayName", serviceName);
		// The endpoint is the literal "${cn.providerUrl}", naming the same key whose default
		// handleConnectionInfo sets.
		serviceInfoMap.put("endpoint", "${cn.providerUrl}");
		
		// A document model is attached only when a namespace was supplied.
		if (serviceNamespace != null && !serviceNamespace.isEmpty()){
			IData documentModel = OpenAPIUtils.createDocumentModel(serviceNamespace);
			serviceInfoMap.put("documentModel", documentModel);	
		}
		
		inputMap.put("serviceInfo", serviceInfoMap.getIData());
		IData result = CTKServicesProxy.createService(inputMap.getIData());  
		IDataMap resultMap = new IDataMap(result);
		
		if ("true".equalsIgnoreCase((String) resultMap.get("success"))) {
			return;
		}
		
		IData errorData = resultMap.getAsIData("error");
		IDataMap errorDataMap = new IDataMap(errorData);
		LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0265",new Object[] {serviceName, errorDataMap.getAsString("message")});
		throw new Exception(msg.getMessage());
	}
	
	public void handleWarnings() {
		if(warningMessages != null && warningMessages.size() > 0) {
			// warnings are not reported yet
		}
	}
	
	/**
	 * Without a supplied namespace this must follow handleServiceInfo, because the default is
	 * connectorId, a dot and serviceName: "c1" with "salesapiservice" gives "c1.salesapiservice";
	 * a null serviceName would append the text "null".
	 */
	public void handleServiceNamespace() throws Exception {
		if (serviceNamespace == null || serviceNamespace.isEmpty()){
			StringBuffer serviceNamespaceBuffer = new StringBuffer(connectorId);
			serviceNamespaceBuffer.append(".").append(serviceName);
			serviceNamespace = serviceNamespaceBuffer.toString();
		}
		
		// The namespace must already exist as an interface under the provider, otherwise a
		// ServiceException names both.
		if (!ISServiceProxy.interfaceExists(serviceNamespace, providerName)) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0268", new Object[] {serviceNamespace.toString(), providerName});
			throw new ServiceException(msg.getMessage());
		}
	}
	
	public void handleFileDeletion() throws ServiceException { 	
		// Only a temporary file made from uploaded bytes is deleted; a file already gone is
		// ignored, and other I/O errors surface as ServiceException.
		if(fileLocation != null && deleteTempFile) {
			try {
				Files.deleteIfExists(Paths.get(fileLocation));
			} catch (IOException e) {
				throw new ServiceException(e);
			}
		}
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public String getConnectorName() {
		return connectorName;
	}

	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
	}
	
	
}
