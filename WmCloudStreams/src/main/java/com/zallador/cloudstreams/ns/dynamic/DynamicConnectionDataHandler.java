/*
 * Builds a dynamic connection data node for a cloudstreams service from connection input supplied
 * at call time, either from a connection IData checked against provider metadata or from custom
 * connection groups with an optional alias node as the base. Each build sorts every field into
 * inline values or default values, stores any non-empty encrypted value in the outbound password
 * manager, masks it in the caller's input, and records a handle in its place. Missing required
 * inputs are gathered across the whole pass and reported together once it ends, after the stored
 * passwords are removed. The merged properties and the handle list are then set on a new node,
 * which is enabled; if enabling fails, the handles are cleaned and the node disabled. The maps and
 * lists are per-instance state that each build only adds to, so one handler serves one build.
 */
package com.zallador.cloudstreams.ns.dynamic;

import com.zallador.cloudstreams.client.common.CustomConnectionGroup;
import com.zallador.cloudstreams.client.common.CustomField;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.ConnectionMetadataService;
import com.zallador.cloudstreams.metadata.GroupField;
import com.zallador.cloudstreams.metadata.WrapperConfigFieldValue;
import com.zallador.cloudstreams.metadata.WrapperCustomField;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamNodeUtil;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.CloudStreamsProvider;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.Namespace;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicConnectionDataHandler {

	private String connectorID;
	private String packageName;
	/**
	 * Values read from the input, keyed by field name; for encrypted fields the value is the
	 * password handle. The build methods also merge defaults into this same map, so after a build
	 * it can hold both.
	 */
	private IDataMap inlineData;
	/**
	 * Defaults for fields whose input was null or empty; a null default is stored as is.
	 */
	private IDataMap defaultData;
	/**
	 * Handles, without the "com.zallador.cloudstream." prefix, of every secret stored during this
	 * handler's builds; used for cleanup and set on the node.
	 */
	private List<String> passmanHandles;
	/**
	 * Field names that were required but had no value; a non-empty list aborts the build after the
	 * field pass.
	 */
	private List<String> missingInputs;
	private String serviceNodeName;
	private NSPackage nsPackage;
	private Namespace namespace;
	

	/**
	 * Copies the service node's identity into fields and starts with empty maps and lists, which
	 * the build methods then fill.
	 */
	public DynamicConnectionDataHandler(CloudstreamServiceNode cloudstreamServiceNode) {
		
		this.connectorID = cloudstreamServiceNode.getConnectorID();
		this.packageName = cloudstreamServiceNode.getPackageName();
		this.serviceNodeName = cloudstreamServiceNode.getServiceName();
		this.nsPackage = cloudstreamServiceNode.getPackage();
		this.namespace = cloudstreamServiceNode.getNamespace();
		this.inlineData = new IDataMap();
		this.defaultData = new IDataMap();
		this.passmanHandles = new ArrayList<String>();
		this.missingInputs = new ArrayList<String>();
	}
	
	/**
	 * Builds the node from connection metadata: the provider and connection type choose the
	 * expected fields, and each field's value is looked up at the top level of connectionIData by
	 * the field's key.
	 */
	public CloudstreamsDynamicConnectionDataNode builtioConnectionData(IData connectionIData) throws DetailedServiceException {
		
		ICloudStreamsLogger.cloudServiceLogger.trace("0504.0053", new Object[] {serviceNodeName,
				Thread.currentThread().getId(), Thread.currentThread().hashCode() });
		
		// An absent "$metadata" leaves the type null, which falls back to sagcloud.
		IData metadata = IDataUtil.getIData(connectionIData.getCursor(), "$metadata");
		String connectionType = metadata == null ? null : IDataUtil.getString(metadata.getCursor(), "type");
		// Created once before the loop so every password handle of this build shares the node name
		// the new node is given later.
		NSName nodeNSName = CloudstreamNodeUtil.createConnectionNSName();
		
		try {
			connectionType = verifyConnectionType(connectionType);
			
			// A connectorID with no registered provider is logged and rethrown as a service error
			// before any field is read.
			CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance().getProviderFromConnectorID(connectorID);
			if (provider == null) {
				ICloudStreamsLogger.cloudServiceLogger.error("0501.0010", connectorID);
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0501.0010", new String[]{connectorID}).getMessage(InvokeState.getCurrentLocale()));
			}

			ConnectionMetadataService connectionMetadataService = new CloudStreamsConnectionMetadataService(provider.getProviderName(), connectorID, connectionType, null);
			Map<String, GroupField> configFields =  connectionMetadataService.getConnectionFields();
			IDataCursor cursor = connectionIData.getCursor();
			
			for (GroupField groupField : configFields.values()) {
				
				String fieldName = groupField.getKey();
				// Read through a cursor made once before the loop; the masking write below uses a
				// fresh cursor on the same IData.
				String value = IDataUtil.getString(cursor, fieldName);
				String defaultVal = null;
				
				boolean isEncrypted = false;
				boolean isRequired = false;
				boolean isOverride = false;
				if (groupField instanceof WrapperCustomField) {
					
					WrapperCustomField customfield = (WrapperCustomField) groupField;
					defaultVal = customfield.getValue();
					isEncrypted = customfield.isEncrypted();
					isRequired = customfield.isRequired();
					isOverride = customfield.isOverride();
				}
				else if(groupField instanceof WrapperConfigFieldValue) {
					WrapperConfigFieldValue configField = (WrapperConfigFieldValue) groupField;
					defaultVal = configField.getDefaultValue();
					isEncrypted = configField.isEncrypted();
					isRequired = configField.isRequired();
					isOverride = configField.isOverride();
					
				}
				else {
					// Fields of any other GroupField type go into neither map and are never
					// checked for being required.
					continue;
				}

				if (isRequired) {
					// A required field counts as missing only if it is overridable and has no
					// usable default, either because the default is null or empty or because the
					// field is encrypted. Example: required, override, default "x", not encrypted,
					// empty input: not missing, so "x" goes to defaultData. A required field
					// without override is never reported here.
					if (isOverride && (defaultVal == null || defaultVal.isEmpty() || isEncrypted)) {
						
						if(value == null || value.isEmpty()) {
							missingInputs.add(fieldName);
							// Skips the rest of the loop body, so a missing field goes into
							// neither map.
							continue;
						}
					}
				}

				// Secrets go to the password manager; the input is masked and the handle kept instead
				if (isEncrypted && value != null && !value.isEmpty()) {
					String passmanHndle = null;
					// The handle is the node's full name plus "." plus the field name, so each
					// build stores its secret under its own handle.
					String handle = nodeNSName.getFullName() + "." + fieldName;
					try {
						passmanHndle = "com.zallador.cloudstream." + handle;
						OutboundPasswordManager.storePassword(packageName, passmanHndle, 
								new WmSecureString(value));
						// Overwrites the secret in the caller's IData, so the plain value stays
						// only in the password manager.
						IDataUtil.put(connectionIData.getCursor(), fieldName, "*********");
					} catch (PasswordManagerException e) {
						ICloudStreamsLogger.cloudServiceLogger.error("0502.0106");
						throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0502.0106", null).getMessage(InvokeState.getCurrentLocale()));
					}
					// From here on, the handle stands in for the secret. The inline data and the
					// handle list hold the handle, not the value.
					value = handle;
					passmanHandles.add(value);
				}

				// An encrypted field with an empty input takes this path too and gets its default,
				// since no secret was stored for it.
				if (value == null || value.isEmpty()) {
					defaultData.put(fieldName, defaultVal);
				}
				else {
					inlineData.put(fieldName, value);
				}
			}

		} catch (CloudStreamsConnectorException e) {
			// Metadata and connector failures become DetailedServiceException with the cause's
			// localized message.
			throw new DetailedServiceException(e.getLocalizedMessage());
		} catch (ConnectionMetadataException e) {
			throw new DetailedServiceException(e.getLocalizedMessage());
		}
		
		// This check runs after the loop. Secrets for fields handled earlier are already stored,
		// so they are removed before it throws.
		if (!missingInputs.isEmpty()) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0532",missingInputs.toArray(new String[missingInputs.size()]));
			DynamicConnectionNodeFactory.removeStoredPasswords(packageName, passmanHandles, serviceNodeName, "0504.0052");
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0532", missingInputs.toArray(new String[missingInputs.size()])).getMessage(InvokeState.getCurrentLocale()));
 		}
		
		CloudstreamsDynamicConnectionDataNode connectionNode = new CloudstreamsDynamicConnectionDataNode(namespace, nsPackage, nodeNSName);
		// Each field went into only one of the two maps. The merge writes into the handler's own
		// inlineData, so getInlineData afterwards returns the merged map.
		inlineData.putAll(defaultData);
		connectionNode.setConnectionGroupProperties(inlineData.getIData());
		connectionNode.initialize(connectorID);
		connectionNode.setConnectionType(connectionType);
		// The handles are set before enable, so the failure path below can call
		// cleanPassmanHandles on this node.
		connectionNode.setPassmanHandles(passmanHandles.toArray(new String[passmanHandles.size()]));

		try {
			connectionNode.enable();
		} catch (DetailedException e) {
			try {
				// Cleanup errors are logged only, so the original enable failure is still the one
				// thrown.
				connectionNode.cleanPassmanHandles();
				if(connectionNode.isEnabled()) {
					connectionNode.disable(false);
				}
			} catch (DetailedException | PasswordManagerException e1) {
				ICloudStreamsLogger.cloudServiceLogger.error("0504.0052", new Object[] { serviceNodeName, Thread.currentThread().getId(), Thread.currentThread().hashCode() }, e1);
			}
			ICloudStreamsLogger.cloudServiceLogger.error("0504.0052",
					new Object[] { serviceNodeName, Thread.currentThread().getId(), Thread.currentThread().hashCode() }, e);
			// The thrown text is the localized message followed directly by the cause's message.
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0504.0051", new String[] { serviceNodeName })
					.getMessage(InvokeState.getCurrentLocale()) + e.getLocalizedMessage());
		}
		
		connectionNode.setPassmanHandles(passmanHandles.toArray(new String[passmanHandles.size()]));
		return connectionNode;
	}

	/**
	 * Builds the node from custom connection groups in the pipeline's "$connection", optionally
	 * based on an existing connection node named by "$connectionAlias".
	 */
	public CloudstreamConnectionDataNode inlineConnectionData(IData pipeline, CustomConnectionGroup[] customConGrps) throws DetailedServiceException {

		ICloudStreamsLogger.cloudServiceLogger.trace("0504.0017", new Object[] { serviceNodeName, Thread.currentThread().getId(), Thread.currentThread().hashCode() });
		
		// Passing null always gives "sagcloud", so the alias check below compares against that.
		String connectionType = verifyConnectionType(null);
		
		String useConnectionAlias = IDataUtil.getString(pipeline.getCursor(), "$connectionAlias");
		IData connectionIData = IDataUtil.getIData(pipeline.getCursor(), "$connection");
		
		CloudstreamConnectionDataNode aliasNode = null;
		
		if (useConnectionAlias != null) {
			
			// The alias is resolved in the current server namespace; it must be an existing
			// CloudstreamConnectionDataNode or the call fails before any secret is stored.
			NSNode connectionDataAliasNode = com.wm.app.b2b.server.ns.Namespace.current().getNode(NSName.create(useConnectionAlias));
			String contextAwareConnectionAlias = CloudstreamNodeUtil.getContextAwareNodeName(useConnectionAlias);
			
			if(connectionDataAliasNode == null || (connectionDataAliasNode instanceof CloudstreamConnectionDataNode == false)) {
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0112", new String[] { serviceNodeName, useConnectionAlias });
				String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0141", new String[] {contextAwareConnectionAlias}).getMessage(); 
				throw new DetailedServiceException(errMsg);
			}
			
			aliasNode = (CloudstreamConnectionDataNode) connectionDataAliasNode;
		}
		
		NSName nodeNSName = CloudstreamNodeUtil.createConnectionNSName();
		for (CustomConnectionGroup grp : customConGrps) {

			// Each group is looked up under its display name. If it is absent, every field value
			// stays null, so encrypted fields are only checked for being required and other fields
			// get their defaults.
			IData grpIData = IDataUtil.getIData(connectionIData.getCursor(), grp.getGroupDisplayName());

			String grpType = null;

			CustomField[] fields = grp.getFields();
			for (CustomField field : fields) {
				
				String val = null;
				
				if (grpIData != null) {
					val = IDataUtil.getString(grpIData.getCursor(), field.getDisplayName());
					// The group type is only known when the group is present in the input.
					// Otherwise authType below is left as it is.
					grpType = grp.getGroupType();
				} 

					
					if (field.isEncrypted()) {

						// Every encrypted field of a group present in the input writes authType,
						// so a later such group overwrites the type from an earlier one.
						if (grpType != null)
							inlineData.put("authType", grpType);

						// Encrypted values are tested after trimming, so whitespace-only counts as
						// missing, unlike the plain isEmpty test used for other fields.
						if (val == null || val.trim().isEmpty()) {
							if (field.isRequired()) {
								missingInputs.add(field.getDisplayName());
							}
							// Skips the inline write at the end of the loop, so an empty encrypted
							// field gets neither an inline value nor a default.
							continue;

						} else {
							// Reached only when val is non-empty, which requires grpIData to be
							// non-null; masks the secret in the caller's group IData.
							IDataUtil.put(grpIData.getCursor(), field.getDisplayName(), "*********");
						}

						String passmanHndle = null;
						// The handle is the node's full name plus the internal field name, while
						// input lookup and masking use the display name.
						String handle = nodeNSName.getFullName() + "." + field.getName();
						try {
							passmanHndle = "com.zallador.cloudstream." + handle;
							OutboundPasswordManager.storePassword(this.packageName, passmanHndle, new WmSecureString(val));
						} catch (PasswordManagerException e) {
							ICloudStreamsLogger.cloudServiceLogger.error("0502.0106");
							throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0502.0106", null)
									.getMessage(InvokeState.getCurrentLocale()));
						}
						val = handle;
						passmanHandles.add(val);
					}
					else if (val == null || val.isEmpty()) {
						// Defaults are keyed by the internal field name, like inline values, and
						// not by the display name used for lookup.
						defaultData.put(field.getName(), field.getValue());
					}

				// A non-encrypted value made only of spaces is not empty, so it is kept as an
				// inline value.
				if(val != null && val.isEmpty() == false) {
					inlineData.put(field.getName(), val);
				}
			}
		}

		// The alias's connection type must equal the resolved type.
		if(aliasNode != null && connectionType.equals(aliasNode.getConnectionType()) == false) {
			// A mismatch is checked before missing inputs; both paths remove the secrets already
			// stored before throwing.
			DynamicConnectionNodeFactory.removeStoredPasswords(packageName, passmanHandles, serviceNodeName, "0504.0020");
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0504.0054", new String[]{connectionType, aliasNode.getConnectionType()}).getMessage(InvokeState.getCurrentLocale()));
		}
		
		if (!missingInputs.isEmpty()) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0532",missingInputs.toArray(new String[missingInputs.size()]));
			DynamicConnectionNodeFactory.removeStoredPasswords(packageName, passmanHandles, serviceNodeName, "0504.0020");
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0532", missingInputs.toArray(new String[missingInputs.size()])).getMessage(InvokeState.getCurrentLocale()));
 		}
		
		CloudstreamsDynamicConnectionDataNode connectionNode;
		if (aliasNode != null) {
			// The alias branch starts from the alias node, and only the other branch calls
			// initialize and setConnectionType here.
			connectionNode = new CloudstreamsDynamicConnectionDataNode(aliasNode, null);
			
			IData configData = null;
			
			try {
				// A deep copy, so overlaying new values below leaves the alias node's own
				// properties unchanged.
				configData = IDataUtil.deepClone(aliasNode.getConnectionGroupProperties());
			} catch (IOException e) {
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0504.0055", new String[] { aliasNode.getNodeName()}).getMessage(InvokeState.getCurrentLocale()) + e.getLocalizedMessage());
			}

			IDataMap map = new IDataMap(configData);
			IDataMap newInlineData = getInlineData();
			// New inline values replace the alias's values key by key; defaults are not merged in
			// this branch, so the alias's values stay for fields with no input.
			map.putAll(newInlineData);
			connectionNode.setConnectionGroupProperties(map.getIData());

		} else {
			connectionNode = new CloudstreamsDynamicConnectionDataNode(namespace, nsPackage, nodeNSName);
			IDataMap propertyMap = getInlineData();
			// getInlineData returns the field itself, so the defaults are merged into the
			// handler's inlineData.
			propertyMap.putAll(getDefaultData());
			connectionNode.setConnectionGroupProperties(propertyMap.getIData());
			connectionNode.initialize(connectorID);
			connectionNode.setConnectionType(connectionType);
		}
		
		connectionNode.setPassmanHandles(passmanHandles.toArray(new String[passmanHandles.size()]));

		try {
			// Same failure handling as the other build method, using this method's log and message
			// keys.
			connectionNode.enable();
		} catch (DetailedException e) {
			try {
				connectionNode.cleanPassmanHandles();
				if (connectionNode.isEnabled()) {
					connectionNode.disable(false);
				}
			} catch (DetailedException | PasswordManagerException e1) {
				ICloudStreamsLogger.cloudServiceLogger.error("0504.0020",
						new Object[] { serviceNodeName, Thread.currentThread().getId(), Thread.currentThread().hashCode() }, e1);
			}

			ICloudStreamsLogger.cloudServiceLogger.error("0504.0020",
					new Object[] { serviceNodeName, Thread.currentThread().getId(), Thread.currentThread().hashCode() }, e);
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0504.0019", new String[] { serviceNodeName })
					.getMessage(InvokeState.getCurrentLocale()) + e.getLocalizedMessage());
		}

		return connectionNode;
	}

	/**
	 * Returns the live map, not a copy; changes made by the caller affect later builds on this
	 * handler.
	 */
	public IDataMap getInlineData() {
		return inlineData;
	}

	public IDataMap getDefaultData() {
		return defaultData;
	}
	
	/**
	 * The live list of unprefixed handles stored so far.
	 */
	public List<String> getPassmanHandles() {
		return passmanHandles;
	}
	
	/**
	 * The live list of missing field names; a build throws while it is non-empty, so callers see
	 * it filled only after a failure.
	 */
	public List<String> getMissingInput(){
		return missingInputs;
	}
	
	/**
	 * Null or empty becomes "sagcloud"; any other value, including whitespace, is returned
	 * unchanged.
	 */
	private String verifyConnectionType(String connectionType) {
		
		if (connectionType == null || connectionType.isEmpty()) {
			connectionType = "sagcloud";
		} 
		return connectionType;
	}

	/**
	 * Each call returns a new handler with empty state, which keeps maps and lists from one build
	 * out of the next.
	 */
	public static DynamicConnectionDataHandler getInstance(CloudstreamServiceNode cloudstreamServiceNode) {
		return new DynamicConnectionDataHandler(cloudstreamServiceNode);
	}

}
