/*
 * Brings a stored CloudStreams SOAP or REST service node up to date with the interaction metadata
 * its connector now describes. migrateService loads the node's ServiceMetadata and deep-clones the
 * model data as a baseline. When isMigrationPossible allows, it rewrites legacy parameter types
 * and header defaults, then merges headers, parameters, multipart parts and connection groups
 * through the rectify helpers, all of which change the model in place. It then patches the service
 * signature and, if present, the native signature: it adds missing header, parameter, part and
 * inline connection records, copies schema domains from document types, and turns mapping hints
 * into defaults and fixed flags. A per-signature AtomicInteger counts each change, and the node is
 * written to node.ndf and put back into the namespace only if the model data differs from the
 * baseline or a counter ended above zero.
 */
package com.zallador.cloudstreams.migration;

import com.zallador.cloudstreams.client.common.AbstractInteractionMetadata;
import com.zallador.cloudstreams.client.common.CustomConnectionGroup;
import com.zallador.cloudstreams.client.common.CustomDocType;
import com.zallador.cloudstreams.client.common.CustomField;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.DocumentPart;
import com.zallador.cloudstreams.client.common.FilePart;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InternalType;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.Part;
import com.zallador.cloudstreams.client.common.PartContainer;
import com.zallador.cloudstreams.client.common.PartEntry;
import com.zallador.cloudstreams.client.common.RESTInteractionMetaData;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.ResourceSignatureInfo;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.TextPart;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.common.model.DocTypeInfo;
import com.zallador.cloudstreams.common.model.ServiceMetadata;
import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;
import com.zallador.cloudstreams.metadata.handler.model.RESTRequestType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResponseType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.ns.CloudstreamNodeUtil;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceManager;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.datatype.InterDatatype;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Migrates one stored CloudStreams service node at a time. It merges the node's model with current
 * interaction metadata, fills missing parts of the signatures, and saves the node only if
 * something changed. The doc type caches below live as long as the instance; all but the REST
 * cache are shared across all migrateService calls on it.
 */
public class ServiceMigrator {
	
	
	/**
	 * Shared by every instance; it is used only to look up the stored service node by name at the
	 * start of migrateService.
	 */
	private static final CloudstreamServiceManager csServiceManager = CloudstreamServiceManager.getInstance();
	
	/**
	 * Set to true by migrateService after a node with changes has been saved. Nothing in this
	 * class sets it back to false, so after several calls on one instance it tells whether any of
	 * them saved a change.
	 */
	boolean success = false;
	
	/**
	 * Package-private, so instances are only created from code in this package.
	 */
	ServiceMigrator() {
	}
	
	/**
	 * Keyed by request or response name, not by document reference. It is cleared for each REST
	 * service, so it only holds the names of the service being migrated.
	 */
	private Map<String, DocTypeInfo> restDocTypeInfos = new HashMap<String, DocTypeInfo>();
	/**
	 * Header document types keyed by the header's namespace name, filled on demand by
	 * isActiveHeaderIncluded and includeHeader. A name whose DocTypeInfo.create fails is not
	 * stored, so it is tried again, and a warning is logged again, each time that header is
	 * checked.
	 */
	private Map<String, DocTypeInfo> soapDocTypeInfos = new HashMap<String, DocTypeInfo>();
	/**
	 * Parameter document types keyed by document reference, filled by isActiveParameterIncluded
	 * and includeParameter. Failed creations are not stored and are retried, as in the header
	 * cache.
	 */
	private Map<String, DocTypeInfo> parameterDocTypeInfos = new HashMap<String, DocTypeInfo>();
	
	/**
	 * Migrates the node nodeName in package packageName. Any exception inside is caught at the end
	 * and becomes one localized message, with the node name, added to errors, so a failing node
	 * never stops the caller's loop. A node that needs no change adds one message to info instead,
	 * and the message depends on whether migration was possible.
	 */
	void migrateService(String nodeName, String packageName, List<String> info, List<String> warnings, List<String> errors)  {
		
		try {
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0259",new Object[]{nodeName});
			CloudstreamServiceNode serviceNode = csServiceManager.getCloudstreamServiceNode(nodeName);
			ServiceMetadata metadata = null;
			// Any failure while building the metadata, checked or not, is wrapped in a
			// DetailedServiceException so that the outer handler reports it with the node name.
			try {
				metadata = new ServiceMetadata(serviceNode);
			}catch(Exception e) {
				throw new DetailedServiceException(e.getLocalizedMessage());
			}
			ServiceNodeModel serviceNodeModel = metadata.getServiceNodeModel();
			// Cloned before any change because the steps below modify the model objects in place.
			// Comparing against this snapshot is the only way updateServiceNodeModel can detect
			// that a merge changed something.
			IData oldServiceNodeModelData = IDataUtil.deepClone(metadata.getServiceNodeModel().getModelIData());
			// When this is false, the model merges and both signature patches are skipped, but the
			// comparison and the info message below still run. Such a node then normally ends with
			// the not-migratable info message.
			boolean migrationPossible = isMigrationPossible(metadata);
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0284");
			if (migrationPossible) {
				if (serviceNode instanceof CloudstreamRESTServiceNode) {
					CustomParameter[] customParameters = serviceNodeModel.getCustomParameters();
					if (customParameters != null) {
						for (CustomParameter parameter : customParameters) {
							if (parameter != null) {
								ICloudStreamsLogger.cloudServiceLogger.
								debug("0503.0285",new String[]{parameter.getIData().toString()});
								String type = parameter.getType();
								// A parameter stored with no type or with the type REST is
								// rewritten to URI_CONTEXT. Other types, such as CUSTOM, keep
								// their value, and rectifyParameters later keeps only stored
								// parameters of type CUSTOM.
								if(type == null || type.equals("REST")) {
									parameter.setType("URI_CONTEXT");
								}
							}
						}
					}
					CustomHeader[] customInputHeaders = serviceNodeModel.getCustomInputHeaders();
					if (customInputHeaders != null) {
						for (CustomHeader header : customInputHeaders) {
							if (header != null) {
								ICloudStreamsLogger.cloudServiceLogger.
								debug("0503.0286",new String[]{header.getIData().toString()});
								// A default stored as a Values document is replaced by that
								// document's defaultValue string. For example, a Values holding
								// defaultValue=json becomes the plain string json, while a default
								// that is already a string is left as it is.
								Object o = header.getDefaultValue();
								if (o instanceof Values) {
									String defaultValue = ((Values)o).getString("defaultValue");
									header.setDefaultValue(defaultValue);
								}
							}
						}
					}
				} else if (serviceNode instanceof CloudstreamSOAPServiceNode) {
					// SOAP models get empty custom doc type arrays in place of null ones, so later
					// code that reads them finds an array.
					if(serviceNodeModel.getCustomInputDocTypes() == null)
						serviceNodeModel.setCustomInputDocTypes(new CustomDocType[0]);
					if(serviceNodeModel.getCustomOutputDocTypes() == null)
						serviceNodeModel.setCustomOutputDocTypes(new CustomDocType[0]);
						
				}
				// Headers are merged for every migratable node. Parameters are merged only when
				// the interaction metadata extends AbstractInteractionMetadata, and parts only for
				// RESTInteractionMetaData.
				updateHeaders(serviceNodeModel, metadata.getInteractionMetadata().getInputHeaders(), 
						metadata.getInteractionMetadata().getOutputHeaders());
				//add custom parameters that do not exist in new but exist in old.
				if (metadata.getInteractionMetadata() instanceof AbstractInteractionMetadata) {
					updateParameters(serviceNodeModel, 
							((AbstractInteractionMetadata)metadata.getInteractionMetadata()).getParameters());
				}
			
				if(metadata.getInteractionMetadata() instanceof RESTInteractionMetaData) {
					updateParts(serviceNodeModel, (RESTInteractionMetaData) metadata.getInteractionMetadata());
				}
				// Runs last and throws DetailedServiceException when the default connection cannot
				// be loaded or read. That ends this node in the outer catch before anything is
				// saved.
				updateCustomConnection(serviceNodeModel);
			}
			IData newServiceNodeModelData = serviceNodeModel.getModelIData();
			// True when any merge above changed the model data. Only then do the signature patches
			// add header, parameter, part and connection records; field hints and REST schema
			// domains are applied either way.
			boolean updateServiceNodeModel = !IDataUtil.equals(oldServiceNodeModelData,newServiceNodeModelData);
			
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0287");
			
			boolean updateSignature = false;
			boolean updateNativeSignature = false;
			NSSignature signature = serviceNode.getSignature();
			// Native signatures are kept as IData in the model. They are turned into NSRecords
			// here so the same patch methods can work on them as on the node's signature.
			IData inputSignature = serviceNodeModel.getNativeInputSignature();
			IData outputSignature = serviceNodeModel.getNativeOutputSignature();
			NSRecord inputRecord = null, outputRecord = null;
			if (inputSignature != null) {
				inputRecord = NSRecord.createRecord(Namespace.current(),inputSignature);
			}
			if (outputSignature != null) {
				outputRecord = NSRecord.createRecord(Namespace.current(),outputSignature);
			}
			// The interaction's type chooses the branch. SOAP operations also read the document
			// model's namespace name, and REST resources first build the per-service doc type
			// cache that updateRESTFieldValues reads.
			if (metadata.getServiceInteraction() instanceof SOAPOperationType && migrationPossible) {
				String docTypeNSPath = null;
				DocumentModelType documentModelType = metadata.getServiceType().getDocumentModel();
				if (documentModelType != null)
					docTypeNSPath = documentModelType.getNsName();
				if (signature != null) {
					updateSignature = updateSOAPSignature(signature, serviceNode.getInputSignatureName(), 
							serviceNode.getOutputSignatureName(), docTypeNSPath, metadata.getInteractionMetadata(),updateServiceNodeModel, serviceNodeModel);
				}
				// The native signature is patched only when both native records exist and the node
				// also has a signature. Its result is kept apart from the main one so that the
				// model's native signature data is rewritten only when the native records changed.
				if (inputRecord != null && outputRecord!=null) {
					NSSignature nativeSignature = new NSSignature(inputRecord, outputRecord);
					if (signature != null) {
						updateNativeSignature = updateSOAPSignature(nativeSignature, serviceNode.getInputSignatureName(), 
								serviceNode.getOutputSignatureName(), docTypeNSPath, metadata.getInteractionMetadata(),updateServiceNodeModel, serviceNodeModel);
					}
				}
			} else if (metadata.getServiceInteraction() instanceof RESTResourceType && migrationPossible) {
				// Maps request and response names to their document references. A later response
				// with the same name replaces an earlier one, and an entry whose name or reference
				// is blank is left out.
				Map<String, String> docTypes = new HashMap<String, String>();
				RESTResourceType restResource = (RESTResourceType)(metadata.getServiceInteraction());
				RESTRequestType request = restResource.getRequest();
				if (request != null) {
					String inputDocRef = request.getDocumentRef();
					String inputDocRefName = request.getName();
					if (!StringUtil.isNullEmptyOrBlankString(inputDocRef) && !StringUtil.isNullEmptyOrBlankString(inputDocRefName)) {
						docTypes.put(inputDocRefName, inputDocRef);
					}
				}	
				List<RESTResponseType> response = restResource.getResponse();
				if (response != null && !response.isEmpty()) {
					for (RESTResponseType rt : response) {
						if(rt != null) {
							String outputDocRef = rt.getDocumentRef();
							String outputDocRefName = rt.getName();
							if (!StringUtil.isNullEmptyOrBlankString(outputDocRef) && !StringUtil.isNullEmptyOrBlankString(outputDocRefName)) {
								docTypes.put(outputDocRefName, outputDocRef);
							}
						}
					}
				}
				restDocTypeInfos.clear();
				for(String docRefName : docTypes.keySet()) {
					if (!restDocTypeInfos.containsKey(docRefName)) {
						try {
							// A reference that cannot be resolved is logged as a warning and
							// skipped, so records under that name simply receive no schema domain.
							DocTypeInfo dtInfo = DocTypeInfo.create(docTypes.get(docRefName), docRefName);
							restDocTypeInfos.put(docRefName, dtInfo);
						}catch (Exception e) {
							ICloudStreamsLogger.cloudServiceLogger.warn("0503.0288",e);
						}
					}
				}
				if (signature != null) {
					updateSignature = updateRESTSignature(signature, serviceNode.getInputSignatureName(), 
							serviceNode.getOutputSignatureName(),metadata.getInteractionMetadata(), 
							updateServiceNodeModel, serviceNodeModel);
				}
				if (inputRecord != null && outputRecord!=null) {
					NSSignature nativeSignature = new NSSignature(inputRecord, outputRecord);
					if (signature != null) {
						updateNativeSignature = updateRESTSignature(nativeSignature,serviceNode.getInputSignatureName(), 
								serviceNode.getOutputSignatureName(),metadata.getInteractionMetadata(),updateServiceNodeModel, serviceNodeModel);
					}
				}
			}
			// The signature updates change the native records in place; they are stored back in the
			// model, whose data holds the native signatures.
			if (updateNativeSignature) {
				// Both records are non-null here, because updateNativeSignature only becomes true
				// inside the branches that checked both of them.
				serviceNodeModel.setNativeInputSignature(inputRecord.getAsData());
				serviceNodeModel.setNativeOutputSignature(outputRecord.getAsData());
			}
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0289");
			if (updateServiceNodeModel || updateSignature || updateNativeSignature) {
				ICloudStreamsLogger.cloudServiceLogger.debug("0503.0290");
				// Writes the node's values to node.ndf in the package store first and then
				// replaces the node in the current namespace, so the saved file and the running
				// namespace hold the same node.
				PackageManager.getPackage(packageName).getStore().addToNode(serviceNode.getNSName(), "node.ndf", serviceNode.getNodeValues());
				Namespace.current().putNode(serviceNode);
			}
			// Exactly one of the two outcomes runs: no change leads to an info message, and any
			// change leads to success. 0503.0550 is used for a node that isMigrationPossible
			// rejected and 0503.0250 for a migratable node that needed no change; both are logged
			// under 0503.0260.
			if (!updateServiceNodeModel && !updateSignature && !updateNativeSignature) {
				String s = null;
				if (!migrationPossible)
					s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0550", new Object[] {nodeName}).getMessage(); 
				else 
					s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0250", new Object[] {nodeName}).getMessage();
				info.add(s);
				ICloudStreamsLogger.cloudServiceLogger.info("0503.0260", new String[] {s});
			} else
				this.success = true;
		} catch (Exception e) {
			// Any failure above, including one from the save, lands here, so success stays
			// unchanged for this node.
			String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0251", new Object[] {nodeName,e.getLocalizedMessage()}).getMessage();
			errors.add(s);
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[] {s});
		}
	
	}
	
	/**
	 * Returns false when the metadata names an interaction model handler other than the multipart
	 * handler (the names are compared ignoring case), or when the connector, service and
	 * interaction names mark a custom connector service. Metadata with no handler counts as
	 * migratable unless the custom connector check applies.
	 */
	private boolean isMigrationPossible(ServiceMetadata metadata) {
		if(metadata.getInteractionModelHandler() != null) {
			if(!metadata.getInteractionModelHandler().getNSName().
					equalsIgnoreCase("com.zallador.cloudstreams.cdk.api.MultipartInteractionHandler")) {
				return false;
			}
		}
		if(CloudstreamNodeUtil.isCustomConnectorService(metadata.getConnectorID(),
				metadata.getServiceName(), metadata.getInteractionName())) 
		{
			return false;
		}
		return true;
	}

	/**
	 * Loads the connection node named by the model's default connection, reads its overridable
	 * group properties and merges them into the model's connection groups. Failures in the lookup
	 * or in building the metadata service become DetailedServiceException messages in the invoking
	 * locale. Nothing happens for a null model, and groups and connection type stay untouched when
	 * the model has no groups.
	 */
	private void updateCustomConnection(ServiceNodeModel serviceNodeModel) throws DetailedServiceException {
		Locale locale = InvokeState.getCurrentLocale();
		if (serviceNodeModel != null) {
			CloudStreamsConnectionMetadataService connectionMetadataService = null;
			CloudstreamConnectionDataNode connectionNode;
			try {
				connectionNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(serviceNodeModel.getDefaultConnectionName());
				try {
					connectionMetadataService = new CloudStreamsConnectionMetadataService(connectionNode);
				} catch (ConnectionMetadataException e) {
					String msg = ICloudStreamsLogger.CONNECTION_LOG_RES
							.newMessage("0502.0224", new Object[]{serviceNodeModel.getDefaultConnectionName()}).getMessage(locale);
					throw new DetailedServiceException(msg);
				}
			} catch (DetailedException e) {
				// A DetailedException from the lookup or from the block above is logged with the
				// connection name and thrown again as one DetailedServiceException, so
				// migrateService records it as the node's error.
				String s = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0433", new Object[]{serviceNodeModel.getDefaultConnectionName(),e.getLocalizedMessage()}).getMessage(locale);
				ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[] {s});
				throw new DetailedServiceException(s);
			}
			IData[] overridableConnGroupProps = null;
			try {
				overridableConnGroupProps = connectionMetadataService
						.getConnectionGroupProperties(false, true);
			} catch (ConnectionMetadataException e) {
				throw new DetailedServiceException(e.getLocalizedMessage());
			}
			CustomConnectionGroup[] connectionGroups = serviceNodeModel.getConnectionGroups();
			CustomConnectionGroup[] rectifiedConnectionGroups = null;
			// rectifyCustomConnection runs only for a non-empty group array, and
			// rectifiedConnectionGroups stays null otherwise.
			if(connectionGroups != null && connectionGroups.length > 0) {
				rectifiedConnectionGroups = rectifyCustomConnection(overridableConnGroupProps,connectionGroups);
			}
			if (rectifiedConnectionGroups != null) {
				serviceNodeModel.setConnectionGroups(rectifiedConnectionGroups);
				// The connection type is copied from the connection node whenever groups were
				// merged, which keeps type and groups from the same connection.
				serviceNodeModel.setConnectionType(connectionNode.getConnectionType());
			}
		}
	}

	/**
	 * Merges the overridable properties into the existing groups in place and returns the same
	 * array. For each property group, the first custom group with an equal display name is
	 * updated; a blank display name on either side matches any group, so it updates the first
	 * group. Missing fields are appended, and an existing field only takes a new value or default
	 * when both old and new are non-blank and differ.
	 */
	private CustomConnectionGroup[] rectifyCustomConnection (
			IData[] overridableConnGroupProps, CustomConnectionGroup[] connectionGroups) {
		
		for (IData overridableConnGroupProperty : overridableConnGroupProps) {
			boolean isGroupFound = false;
			String groupDisplayName = ValuesEmulator.getString(overridableConnGroupProperty, "groupDisplayName");
			for (CustomConnectionGroup customConnectionGroup : connectionGroups) {
				String customGroupDisplayName = customConnectionGroup.getGroupDisplayName();
				if (StringUtil.isNullEmptyOrBlankString(groupDisplayName)
						|| StringUtil.isNullEmptyOrBlankString(customGroupDisplayName)) {
				} else {
					if (groupDisplayName.equals(customGroupDisplayName)) {
					} else {
						continue;
					}
				}
				isGroupFound = true;
				if (isGroupFound) {
					CustomField[] fields = customConnectionGroup.getFields();
					// Copied into a list because new fields are appended to it, while lookups
					// still search the original fields array. A field added in this loop is
					// therefore not found again by a later property with the same key.
					List<CustomField> customFlds = new ArrayList<CustomField>(Arrays.asList(fields));
					IData[] groupfields = (IData[]) ValuesEmulator.get(overridableConnGroupProperty, "fields");
					for (IData fieldIData : groupfields) {
						String propertyKey = ValuesEmulator.getString(fieldIData, "propertyKey");
						CustomField customField = findCustomField(propertyKey,fields);
						if (customField == null) {
							// These two alias keys may be stored under a cr. prefix instead of cn.
							// The substring(3) call drops cn., so cn.keystoreAlias looks up
							// cr.keystoreAlias, and a field found that way is renamed rather than
							// duplicated. If neither form exists, nothing is added for these keys.
							if (propertyKey.equals("cn.keystoreAlias")
									|| propertyKey.equals("cn.clientKeyAlias")) {
								customField = findCustomField("cr."+propertyKey.substring(3,
										propertyKey.length()), fields);
								if (customField != null) {
									customField.setName(propertyKey);
								}
							} else {
								// A field that is new to the group uses the whole property IData
								// as its data.
								customField = new CustomField();
								customField.setIData(fieldIData);
								customFlds.add(customField);
							}
						} else {
							String propertyValue = ValuesEmulator.getString(fieldIData, "propertyValue");
							String defaultValue = ValuesEmulator.getString(fieldIData, "defaultValue");
							// A value or default is replaced only when both sides are non-blank.
							// For example, a stored blank value and a new value 443 leave the
							// field blank, while stored 80 and new 443 give 443.
							if (!StringUtil.isNullEmptyOrBlankString(propertyValue) 
									&& !StringUtil.isNullEmptyOrBlankString(customField.getValue())) {
								if (!propertyValue.equals(customField.getValue())) {
									customField.setValue(propertyValue);
								}
							}
							if (!StringUtil.isNullEmptyOrBlankString(defaultValue) 
									&& !StringUtil.isNullEmptyOrBlankString(customField.getDefaultValue())) {
								if (!defaultValue.equals(customField.getDefaultValue())) {
									customField.setDefaultValue(defaultValue);
								} 
							}
						}
					}
					customConnectionGroup.setFields(customFlds.toArray(new CustomField[customFlds.size()]));
					// Stops at the first matching group, so one property group updates at most one
					// custom group.
					break;
				}
			}
		}
		return connectionGroups;
	}
	
	/**
	 * Returns the first non-null field whose name equals propertyKey, or null for a null key or a
	 * null or empty array.
	 */
	private CustomField findCustomField(String propertyKey, CustomField[] customFields) {
		if (propertyKey != null && customFields != null && customFields.length>0) {
			for (CustomField customField : customFields) {
				if (customField != null) {
					if (propertyKey.equals(customField.getName())) {
						return customField;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Each header array is replaced only when rectifyHeaders returns one, so the model keeps its
	 * old array, possibly null, when both the old and new headers are empty.
	 */
	private void updateHeaders(ServiceNodeModel serviceNodeModel, 
			Collection<CustomHeader> newInputHeaders, Collection<CustomHeader> newOutputHeaders) {
		if (serviceNodeModel != null) {
			CustomHeader[] rectifiedInputHeaders = rectifyHeaders(serviceNodeModel.getCustomInputHeaders(), 
					newInputHeaders);
			if (rectifiedInputHeaders != null) 
				serviceNodeModel.setCustomInputHeaders(rectifiedInputHeaders);
			CustomHeader[] rectifiedOutputHeaders = rectifyHeaders(serviceNodeModel.getCustomOutputHeaders(), 
					newOutputHeaders);
			if (rectifiedOutputHeaders != null) 
				serviceNodeModel.setCustomOutputHeaders(rectifiedOutputHeaders);
		}
	}

	/**
	 * Merges stored headers with the current ones by nsName. New headers come first in their own
	 * order, and each is replaced by the stored header of the same name after updating it; stored
	 * headers with no new counterpart follow, so headers that only exist in the stored model are
	 * kept. Returns null when the merged list is empty.
	 */
	static CustomHeader[] rectifyHeaders(CustomHeader[] oldHeaders,
			Collection<CustomHeader> newHeaders) {
		List<CustomHeader> headerList = new ArrayList<CustomHeader>();
		if (newHeaders != null && !newHeaders.isEmpty()) {
			for (CustomHeader newHeader : newHeaders) {
				if (newHeader != null) {
					boolean isMandatory =  newHeader.isMandatory();
					boolean isActive = newHeader.isActive();
					boolean isFixed = newHeader.isFixed();
					String nsName = newHeader.getNsName();
					Object defaultValue = newHeader.getDefaultValue();
					CustomHeader oldHeader = findCustomHeader(nsName, oldHeaders);
					if (oldHeader == null) {
						headerList.add(newHeader);
						continue;
					} else {
						// Mandatory and active are copied only when the new header is mandatory. A
						// non-mandatory new header leaves both stored flags as they were.
						if (isMandatory) {
							oldHeader.setMandatory(isMandatory);
							oldHeader.setActive(isActive);
						}
						// A fixed new header forces its default onto the stored one. Otherwise the
						// stored default is only filled when it is null, or when it is an empty
						// Values document, so a default the stored header already has is kept.
						if (isFixed) {
							oldHeader.setFixed(isFixed);
							oldHeader.setDefaultValue(defaultValue);
						} else {
							Object oldDefaultValue = oldHeader.getDefaultValue();
							if (oldDefaultValue == null ) {
								if (defaultValue !=null)
									oldHeader.setDefaultValue(defaultValue);
							} else if (oldDefaultValue instanceof Values && ((Values)oldDefaultValue).isEmpty()) {
								oldHeader.setDefaultValue(defaultValue);
							}
						}
					}
					
					headerList.add(oldHeader);
				}
			}
		}
		// Second pass: appends stored headers whose nsName has no match among the new headers. A
		// stored header with a null nsName never matches, so it is always kept, while one already
		// merged in the first pass is not added again.
		if (oldHeaders != null && oldHeaders.length > 0) {
			for (CustomHeader oldHeader : oldHeaders) {
				if (oldHeader != null) {
						String nsName = oldHeader.getNsName();
						CustomHeader header = findCustomHeader(nsName, newHeaders == null ? null
								: newHeaders.toArray(new CustomHeader[newHeaders.size()]));
						if (header == null) {
							headerList.add(oldHeader);
						}
				}
			}
		}
		if (headerList != null && headerList.size()>0) {
			return headerList.toArray(new CustomHeader[headerList.size()]);
		}
		return null;
	}
	
	/**
	 * Returns the first non-null header whose nsName equals the given name, or null for a null
	 * name or a null or empty array.
	 */
	private static CustomHeader findCustomHeader(String nsName,
			CustomHeader[] headers) {
		if (nsName != null && headers != null && headers.length > 0) {
			for (CustomHeader header : headers) {
				if (header != null) {
					if (nsName.equals(header.getNsName())) {
						return header;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * The stored parameters stay as they are when rectifyParameters returns null, which happens
	 * whenever there are no new parameters.
	 */
	private void updateParameters(ServiceNodeModel serviceNodeModel, Collection<CustomParameter> parameters) {
		if (serviceNodeModel != null) {
			CustomParameter[] rectifiedParameters = rectifyParameters(serviceNodeModel.getCustomParameters(), 
					parameters);
			if (rectifiedParameters != null)
				serviceNodeModel.setCustomParameters(rectifiedParameters);
		}
	}
	
	/**
	 * Uses the new parameters as the base and copies a stored non-empty default value, matched by
	 * name, onto the new parameter object. Stored parameters are then appended only when their
	 * type is CUSTOM in any case and no new parameter has the same name. For example, stored [a
	 * with default 1 of type URI_CONTEXT, c of type CUSTOM] and new [a, b] give [a with default 1,
	 * b, c].
	 */
	static CustomParameter[] rectifyParameters(
			CustomParameter[] oldParameters, Collection<CustomParameter> newParameters) {
		if (newParameters != null && !newParameters.isEmpty()) {
			List<CustomParameter> parameterList = new ArrayList<CustomParameter>();
			for (CustomParameter newParameter : newParameters) {
				if (newParameter != null) {
					String name = newParameter.getName();
					CustomParameter oldParameter = findCustomParameter(name,oldParameters);
					if (oldParameter != null) {
						String oldDefaultValue = oldParameter.getDefaultValue();
						if (oldDefaultValue != null && !oldDefaultValue.isEmpty())
							newParameter.setDefaultValue(oldDefaultValue);
					}
					parameterList.add(newParameter);
				}
			}
			// Built once so that each stored CUSTOM parameter is checked against the whole new
			// collection; findCustomParameter skips any null entries in it.
			CustomParameter[] newParameterArray = newParameters.toArray(new CustomParameter[newParameters.size()]);
			if (oldParameters != null && oldParameters.length>0) {
				for (CustomParameter oldParameter : oldParameters) {
					if (oldParameter != null) {
						String name = oldParameter.getName();
						String type = oldParameter.getType();
						// A stored parameter with a blank type is dropped, as is any parameter
						// whose type is not CUSTOM.
						if(StringUtil.isNullEmptyOrBlankString(type)) {
							continue;
						}
						if (type.equalsIgnoreCase("CUSTOM")) {
							CustomParameter matched = findCustomParameter(name,
									newParameterArray);
							if (matched == null) {
								parameterList.add(oldParameter);
							}
						}
					}
				}
			}
			return parameterList.toArray(new CustomParameter[parameterList.size()]);
		}
		return null;
	}
	
	/**
	 * Returns the first non-null parameter whose name equals the given name, or null for a null
	 * name or a null or empty array.
	 */
	private static CustomParameter findCustomParameter(String name,
			CustomParameter[] parameters) {
		if (name != null && parameters!= null && parameters.length>0) {
			for (CustomParameter parameter : parameters) {
				if (parameter != null) {
					if (name.equals(parameter.getName())) {
						return parameter;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Patches a SOAP signature in place and returns true if any change was counted. Headers,
	 * parameters and inline connection fields are added only when modelUpdated is true and the
	 * named input or output field is a record; field hints are applied in every case. The native
	 * signature is passed through here as well, with the same signature names.
	 */
	private boolean updateSOAPSignature(NSSignature signature, String inputSignatureName, String outputSignatureName, String docTypeNSPath, InteractionMetadata metadata, boolean modelUpdated, ServiceNodeModel serviceNodeModel) {
		NSRecord inputSignature = signature.getInput();
		NSRecord outputSignature = signature.getOutput();
		
		// The AtomicInteger is a mutable counter handed to every helper; any increment makes this
		// method return true.
		AtomicInteger modificationCounter = new AtomicInteger(0);
		if (inputSignature != null) {
			NSField inputField = inputSignature.getFieldByName(inputSignatureName);
			if (inputField instanceof NSRecord && modelUpdated) {
				includeHeaders((NSRecord)inputField, "requestHeaders", serviceNodeModel.getCustomInputHeaders(), "SOAP",
						modificationCounter);
				includeParameters((NSRecord)inputField, serviceNodeModel.getCustomParameters(), "$parameters",
						modificationCounter);
				// Connection fields go under $connection at the top of the input signature rather
				// than under the named input field, where headers and parameters go.
				includeInlineConnection(inputSignature, serviceNodeModel.getConnectionGroups(), "$connection",
						modificationCounter);
			}
		}
		if (outputSignature != null) {
			NSField outputField = outputSignature.getFieldByName(outputSignatureName);
			if (outputField instanceof NSRecord && modelUpdated)
				includeHeaders((NSRecord)outputField, "responseHeaders", serviceNodeModel.getCustomOutputHeaders(), "SOAP",
						modificationCounter);
		}
		applyFieldHints(inputSignature,metadata,modificationCounter);
		applyFieldHints(outputSignature,metadata,modificationCounter);
		return modificationCounter.intValue()>0;
	}
	
	/**
	 * REST form of updateSOAPSignature. It first walks both records to fill missing schema domains
	 * from restDocTypeInfos, which happens even when the model did not change, and it adds
	 * multipart parts under the named input field's requestBody besides headers, the parameters
	 * record and connection fields.
	 */
	private boolean updateRESTSignature(NSSignature signature, String inputSignatureName, String outputSignatureName,InteractionMetadata metadata, boolean modelUpdated, ServiceNodeModel serviceNodeModel) {
		NSRecord inputSignature = signature.getInput();
		NSRecord outputSignature = signature.getOutput();
		
		AtomicInteger modificationCounter = new AtomicInteger(0);
		updateRESTFieldValues(inputSignature,null,modificationCounter);
		updateRESTFieldValues(outputSignature,null,modificationCounter);
		if (inputSignature != null) {
			NSField inputField = inputSignature.getFieldByName(inputSignatureName);
			if (inputField instanceof NSRecord && modelUpdated) {
				includeHeaders((NSRecord)inputField, "requestHeaders", serviceNodeModel.getCustomInputHeaders(), "REST",
						modificationCounter);
				includeParameters((NSRecord)inputField, serviceNodeModel.getCustomParameters(), "parameters",
						modificationCounter);
				// This cast relies on REST service nodes having a RESTServiceNodeModel.
				includeParts((NSRecord) inputField, ((RESTServiceNodeModel)(serviceNodeModel)).getPartContainer(),"parts",
						modificationCounter);
				includeInlineConnection(inputSignature, serviceNodeModel.getConnectionGroups(), "$connection",
						modificationCounter);
			}
		}
		if (outputSignature != null) {
			NSField outputField = outputSignature.getFieldByName(outputSignatureName);
			if (outputField instanceof NSRecord && modelUpdated)
				includeHeaders((NSRecord)outputField, "responseHeaders", serviceNodeModel.getCustomOutputHeaders(), "REST",
						modificationCounter);
		}
		applyFieldHints(inputSignature,metadata,modificationCounter);
		applyFieldHints(outputSignature,metadata,modificationCounter);
		return modificationCounter.intValue()>0;
	}
	
	/**
	 * Walks a field tree depth first. A record whose name is a key of restDocTypeInfos becomes the
	 * current doc type for its subtree and takes that doc type's schema domain if its own is
	 * blank. Every field, record or leaf, is then matched by name in the current doc type. For
	 * example, a record named like a response uses that response's doc type for all of its
	 * children.
	 */
	private void updateRESTFieldValues(NSField field, DocTypeInfo currentDTInfo,AtomicInteger modificationCounter) {
		if (field != null) {
			if (field instanceof NSRecord) {
				NSRecord record = (NSRecord)field;
				NSField[] recordFields = record.getFields();
				if (recordFields != null) {
					String fieldName = record.getName();
					if (!StringUtil.isNullEmptyOrBlankString(fieldName)) {
						DocTypeInfo dtInfo = restDocTypeInfos.get(fieldName);
						if (dtInfo != null) {
							// Only the parameter changes, so a doc type found here applies to this
							// record's subtree and not to its siblings.
							currentDTInfo = dtInfo;
							if (StringUtil.isNullEmptyOrBlankString(record.getSchemaDomain())) {
								String sd = currentDTInfo.getSchemaDomain();
								if (!StringUtil.isNullEmptyOrBlankString(sd)) {
									record.setSchemaDomain(sd);
									modificationCounter.incrementAndGet();
								}
							}
						}
					}
					for (NSField recordField : recordFields) {
						updateRESTFieldValues(recordField,currentDTInfo,modificationCounter);
					}
				}
			}
			// Runs for records and leaves alike, after a record's children, and looks the field up
			// by its own name in the current doc type.
			updateRESTSchemaDomain(field,currentDTInfo,modificationCounter);
		}
	}

	/**
	 * Copies a schema domain from the doc type's field of the same name onto this field, only
	 * where this field's own domain is blank. This is done once for the record itself and once for
	 * the content type when both content types are NSSchema, the older InterDatatype, or the
	 * datatypev2 InterDatatype. Content types of different kinds are left alone, and each copy
	 * counts one modification.
	 */
	private void updateRESTSchemaDomain(NSField field,
			DocTypeInfo currentDTInfo, AtomicInteger modificationCounter) {
		if (field!= null && currentDTInfo != null) {
			NSField dtField = currentDTInfo.getField(field.getName());
			if (dtField != null) {
				if (field instanceof NSRecord && dtField instanceof NSRecord) {
					NSRecord record = (NSRecord)field;
					if (StringUtil.isNullEmptyOrBlankString(record.getSchemaDomain())) {
						NSRecord dtRecord = (NSRecord)dtField;
						String sd = dtRecord.getSchemaDomain();
						if (!StringUtil.isNullEmptyOrBlankString(sd)) {
							record.setSchemaDomain(sd);
							modificationCounter.incrementAndGet();
						}
					}
				}
				ContentType contentType = field.getContentType();
				ContentType dtContentType = dtField.getContentType();
				if (contentType instanceof NSSchema && dtContentType instanceof NSSchema) {
					NSSchema schema = (NSSchema)contentType;
					if (StringUtil.isNullEmptyOrBlankString(schema.getSchemaDomain())) {
						NSSchema dtSchema = (NSSchema)dtContentType;
						String sd = dtSchema.getSchemaDomain();
						if (!StringUtil.isNullEmptyOrBlankString(sd)) {
							schema.setSchemaDomain(sd);
							modificationCounter.incrementAndGet();
						}
					}
				} else if (contentType instanceof InterDatatype && dtContentType instanceof InterDatatype) {
					InterDatatype dataType = (InterDatatype)contentType;
					if (StringUtil.isNullEmptyOrBlankString(dataType.getSchemaDomain())) {
						InterDatatype dtDataType = (InterDatatype)dtContentType;
						String sd = dtDataType.getSchemaDomain();
						if (!StringUtil.isNullEmptyOrBlankString(sd)) {
							dataType.setSchemaDomain(sd);
							modificationCounter.incrementAndGet();
						}
					}
				} else if (contentType instanceof com.wm.lang.schema.datatypev2.InterDatatype && dtContentType instanceof com.wm.lang.schema.datatypev2.InterDatatype) {
					com.wm.lang.schema.datatypev2.InterDatatype dataType = (com.wm.lang.schema.datatypev2.InterDatatype)contentType;
					if (StringUtil.isNullEmptyOrBlankString(dataType.getSchemaDomain())) {
						com.wm.lang.schema.datatypev2.InterDatatype dtDataType = (com.wm.lang.schema.datatypev2.InterDatatype)dtContentType;
						String sd = dtDataType.getSchemaDomain();
						if (!StringUtil.isNullEmptyOrBlankString(sd)) {
							dataType.setSchemaDomain(sd);
							modificationCounter.incrementAndGet();
						}
					}
				}
			}
		}
	}

	/**
	 * Makes sure the active headers appear under headersRecordName. If the record exists and every
	 * active header is already in it, nothing changes. If one is missing, or the record had to be
	 * created, the record is emptied and rebuilt from all active headers in array order, which
	 * also drops fields of inactive headers.
	 */
	private void includeHeaders(NSRecord parentRecord, String headersRecordName, CustomHeader[] headers, String type, AtomicInteger modificationCounter) {
		if (parentRecord == null || headers == null || headers.length == 0)
			return;
		boolean missingHeaders = false;
		NSRecord headersRecord = (NSRecord)parentRecord.getFieldByName(headersRecordName);
		if (headersRecord != null) {
			for (CustomHeader header : headers) {
				if (header != null && header.isActive() && !isActiveHeaderIncluded(headersRecord, header.getNsName(),type)){
					missingHeaders = true;
					break;
				}
			}	
		} else {
			headersRecord = (NSRecord)parentRecord.addField(headersRecordName, NSField.FIELD_RECORD, 0);
			missingHeaders = true;
			modificationCounter.incrementAndGet();
		}
		
		if (missingHeaders) {
			// Clearing first makes the rebuilt order follow the header array and avoids duplicate
			// fields.
			headersRecord.removeAllFields();
			for (CustomHeader header : headers) {
				if (header != null && header.isActive())
					includeHeader(headersRecord, header, type, modificationCounter);
			}
		}
	}
	
	/**
	 * For SOAP, nsName names a document type, and the header counts as present only when every
	 * field of that type is in the record; a type with no fields counts as present. For REST,
	 * nsName is itself the field name. A SOAP type that cannot be created, or any other type
	 * string, counts as missing and so forces a rebuild.
	 */
	private boolean isActiveHeaderIncluded(NSRecord headersRecord, String nsName, String type) {
		if (headersRecord == null || nsName == null || type == null)
			return false;
		if (type.equalsIgnoreCase("SOAP")) {
			DocTypeInfo dtInfo = soapDocTypeInfos.get(nsName);
			if (dtInfo == null) {
				try {
					dtInfo = DocTypeInfo.create(nsName);
					soapDocTypeInfos.put(nsName, dtInfo);
				}catch (Exception e) {
					ICloudStreamsLogger.cloudServiceLogger.warn("0503.0288",e);
				}
			}
			if (dtInfo != null) {
				NSField[] dtiFields = dtInfo.getFields();
				if(dtiFields != null && dtiFields.length>0) {
					for (NSField dtiField : dtiFields) {
						NSField field = headersRecord.getFieldByName(dtiField.getName());
						if (field == null) {
							return false;
						}
					}
				}
				return true;
			}
		} else if (type.equalsIgnoreCase("REST")) {
			NSField field = headersRecord.getFieldByName(nsName);
			return field != null;
		}
		return false;
	}
	
	
	
	/**
	 * Adds the fields of a SOAP header's document type, or one string field named after a REST
	 * header. The fields are marked optional when the header is not mandatory, and each added
	 * field counts once. A SOAP type that cannot be created adds nothing.
	 */
	private void includeHeader(NSRecord headersRecord, CustomHeader header, String type, AtomicInteger modificationCounter) {
		if (headersRecord == null || header == null || type == null)
			return;
		String nsName = header.getNsName();
		if (type.equalsIgnoreCase("SOAP")) {
			DocTypeInfo dtInfo = soapDocTypeInfos.get(nsName);
			if (dtInfo == null) {
				try {
					dtInfo = DocTypeInfo.create(nsName);
					soapDocTypeInfos.put(nsName, dtInfo);
				}catch (Exception e) {
					ICloudStreamsLogger.cloudServiceLogger.warn("0503.0288",e);
				}
			}
			if (dtInfo != null) {
				NSField[] dtiFields = dtInfo.getFields();
				if(dtiFields != null && dtiFields.length>0) {
					for (NSField dtiField : dtiFields) {
						dtiField.setOptional(!header.isMandatory());
						headersRecord.addField(dtiField);
						modificationCounter.incrementAndGet();
					}
				}
			}
		} else if (type.equalsIgnoreCase("REST")) {
			NSField field = headersRecord.addField(nsName,NSField.FIELD_STRING,0);
			field.setOptional(!header.isMandatory());;
			modificationCounter.incrementAndGet();
		}
	}
	
	/**
	 * Same rebuild rule as includeHeaders, applied to active parameters under
	 * parametersRecordName.
	 */
	private void includeParameters(NSRecord parentRecord, CustomParameter[] parameters, String parametersRecordName, AtomicInteger modificationCounter) {
		if (parentRecord == null || parameters == null || parameters.length == 0)
			return;
		boolean missingParameters = false;
		NSRecord parametersRecord = (NSRecord)parentRecord.getFieldByName(parametersRecordName);
		if (parametersRecord != null) {
			for (CustomParameter parameter : parameters) {
				if (parameter != null && parameter.isActive() && !isActiveParameterIncluded(parametersRecord, parameter)){
					missingParameters = true;
					break;
				}
			}	
		} else {
			parametersRecord = (NSRecord)parentRecord.addField(parametersRecordName, NSField.FIELD_RECORD, 0);
			missingParameters = true;
			modificationCounter.incrementAndGet();
		}
		
		if (missingParameters) {
			parametersRecord.removeAllFields();
			for (CustomParameter parameter : parameters) {
				if (parameter != null && parameter.isActive())
					includeParameter(parametersRecord, parameter, modificationCounter);
			}
		}
	}
	
	/**
	 * A Record parameter with a document reference is checked only by the first field of that
	 * document type; a type with no fields counts as present and one that cannot be created as
	 * missing. Any other parameter is looked up by its own name.
	 */
	private boolean isActiveParameterIncluded(NSRecord parametersRecord, CustomParameter parameter) {
		if (parametersRecord == null || parameter == null)
			return false;
		String dataType = parameter.getDataType();
		String documentRef = parameter.getDocumentRef();
		if (dataType != null && dataType.equalsIgnoreCase("Record") && documentRef != null) {
			DocTypeInfo dtInfo = parameterDocTypeInfos.get(documentRef);
			if (dtInfo == null) {
				try {
					dtInfo = DocTypeInfo.create(documentRef);
					parameterDocTypeInfos.put(documentRef, dtInfo);
				}catch (Exception e) {
					ICloudStreamsLogger.cloudServiceLogger.warn("0503.0288",e);
				}
			}
			if (dtInfo != null) {
				NSField[] dtiFields = dtInfo.getFields();
				if(dtiFields != null && dtiFields.length>0) {
					NSField field = parametersRecord.getFieldByName(dtiFields[0].getName());
					if (field == null) {
						return false;
					}
				}
				return true;
			}
		} else {
			NSField field = parametersRecord.getFieldByName(parameter.getName());
			return field != null;
		}
		return false;
	}
	
	/**
	 * A Record parameter adds only the first field of its document type, and any other parameter
	 * adds a string field named after it. The added field is optional when the parameter is not
	 * required and takes the parameter's default value. A Record parameter whose type cannot be
	 * created adds nothing.
	 */
	private void includeParameter(NSRecord parametersRecord, CustomParameter parameter, AtomicInteger modificationCounter) {
		if (parametersRecord == null || parameter == null)
			return;
		NSField parameterField = null;
		String dataType = parameter.getDataType();
		String documentRef = parameter.getDocumentRef();
		if (dataType != null && dataType.equalsIgnoreCase("Record") && documentRef != null) {
			DocTypeInfo dtInfo = parameterDocTypeInfos.get(documentRef);
			if (dtInfo == null) {
				try {
					dtInfo = DocTypeInfo.create(documentRef);
					parameterDocTypeInfos.put(documentRef, dtInfo);
				}catch (Exception e) {
					ICloudStreamsLogger.cloudServiceLogger.warn("0503.0288",e);
				}
			}
			if (dtInfo != null) {
				NSField[] dtiFields = dtInfo.getFields();
				if(dtiFields != null && dtiFields.length>0) {
					parameterField = parametersRecord.addField(dtiFields[0]);
					modificationCounter.incrementAndGet();
				}
			}
		} else {
			parameterField = parametersRecord.addField(parameter.getName(), NSField.FIELD_STRING,0);
			modificationCounter.incrementAndGet();
		}
		if (parameterField != null) {
			parameterField.setOptional(!parameter.isRequired());
			parameterField.setDefaultValue(parameter.getDefaultValue());
		}
	}
	
	
	/**
	 * Adds or updates one record per connection group under the existing inlineConnRecordName
	 * record. When the signature has no such record, nothing is added.
	 */
	private void includeInlineConnection(NSRecord parentRecord, CustomConnectionGroup[] connectionGroups, String inlineConnRecordName, AtomicInteger modificationCounter) {
		if (parentRecord == null || connectionGroups == null || connectionGroups.length == 0) 
			return;
		NSRecord inlineConnRecord = (NSRecord) parentRecord.getFieldByName(inlineConnRecordName);
		if (inlineConnRecord == null)
			return;
		for (CustomConnectionGroup customConnGroup : connectionGroups) {
			if (customConnGroup == null)
				continue;
			includeInlineConnection(inlineConnRecord, customConnGroup, modificationCounter);
		}
	}
	
	/**
	 * A group counts as present when a field named by its display name exists, whatever that
	 * field's kind.
	 */
	private boolean isInlineConnectionIncluded(NSRecord inlineConnRecord, CustomConnectionGroup customConnGroup) {
		NSField field = inlineConnRecord.getFieldByName(customConnGroup.getGroupDisplayName());
		return (field != null);
	}
	
	/**
	 * Updates an existing group record by applying each dynamic field's hints, or creates the
	 * group record with one string field per dynamic field. It counts one modification for every
	 * group it visits, whether or not any field changed, so reaching it makes the signature count
	 * as updated.
	 */
	private void includeInlineConnection(NSRecord inlineConnRecord, CustomConnectionGroup customConnGroup, AtomicInteger modificationCounter) {
		if (customConnGroup == null)
			return;
		NSRecord groupRecord = null;
		boolean isIncluded = isInlineConnectionIncluded(inlineConnRecord, customConnGroup);
		if (isIncluded) {
			NSField field = inlineConnRecord.getFieldByName(customConnGroup.getGroupDisplayName());
			if (field instanceof NSRecord) {
				groupRecord = (NSRecord) field;
				List<CustomField> fields = customConnGroup.getDynamicFields();
				// A field already in the group record is updated in place; a missing one is
				// created by applyCustomConnFieldHints, because it receives null.
				if (fields != null && fields.size() > 0) {
					for (CustomField customField : fields) {
						String displayName = customField.getDisplayName();
						NSField groupField = groupRecord.getFieldByName(displayName);
						if (groupField != null) {
							applyCustomConnFieldHints(customField,groupRecord,groupField);
							continue;
						}
						applyCustomConnFieldHints(customField,groupRecord,groupField);
					}
				}
			}
		} else {
			groupRecord = (NSRecord) inlineConnRecord.addField(customConnGroup.getGroupDisplayName(), NSField.FIELD_RECORD, 0);
			List<CustomField> fields = customConnGroup.getDynamicFields();
			if (fields != null) {
				for (CustomField customField : fields) {
					NSField groupField = null;
					applyCustomConnFieldHints(customField,groupRecord,groupField);
				}
			}
		}
		modificationCounter.incrementAndGet();
	}
	
	/**
	 * Creates a string field named by the display name when nsField is null. It then marks
	 * non-required fields optional (it never clears that flag), adds a field_password hint for
	 * encrypted fields, sets allowed values, or true and false for a boolean schema type, as
	 * string options, and sets the stored value as default only for unencrypted fields, so an
	 * encrypted value is never written as a default.
	 */
	private void applyCustomConnFieldHints(CustomField customField, NSRecord groupRecord, NSField nsField) {
		if (nsField == null) {
			nsField = groupRecord.addField(customField.getDisplayName(), NSField.FIELD_STRING, 0);
		}
		if (!customField.isRequired()) {
			nsField.setOptional(true);
		}
		if (customField.isEncrypted()) {
			IData hints = IDataFactory.create();
			IDataUtil.put(hints.getCursor(), "field_password", "true");
			nsField.setHints(hints);
		}
		if (customField.getAllowedValues() != null && customField.getAllowedValues().length != 0) {
			nsField.setStringOptions(customField.getAllowedValues());
		}else if(customField.getSchemaType().equals("boolean")){
			nsField.setStringOptions(new String[] { "true", "false" });
		}
		if (!customField.isEncrypted() && customField.getValue() != null && !customField.getValue().isEmpty()) {
			nsField.setDefaultValue(customField.getValue());
		}
	}
	
	/**
	 * Rebuilds the parts record under requestBody when an active part entry is missing from it. It
	 * adds one record per active entry, named by its part root, and fills it with the fields of
	 * the part's NSRecord form. When the parts record does not exist nothing is added, unlike
	 * headers and parameters.
	 */
	private void includeParts(NSRecord parentRecord,
			PartContainer<PartEntry<? extends Part>> partContainer, String partsRecordName, AtomicInteger modificationCounter) {
		if (parentRecord == null || partContainer == null || partContainer.size() == 0) 
			return;
		boolean missingParts = false;
		NSRecord requestBodyRecord = (NSRecord) parentRecord.getFieldByName("requestBody");
		NSRecord partsRecord = (NSRecord) requestBodyRecord.getFieldByName(partsRecordName);
		
		if(partsRecord != null) {
			List<PartEntry<? extends Part>> allEntry = partContainer.getAllEntry();
			for (PartEntry<? extends Part> entry : allEntry) {
				if(entry != null && entry.isActive()) {
					if(!isActivePartIncluded(partsRecord, entry)) {
						missingParts = true;
						break;
					}
				}
			}
		}
		if(missingParts) {
			partsRecord.removeAllFields();
			List<PartEntry<? extends Part>> allEntry = partContainer.getAllEntry();

			for (PartEntry<? extends Part> entry : allEntry) {
				NSRecord partField = null;
				if(entry != null && entry.isActive()) {					
					partField = (NSRecord) partsRecord.addField(entry.getPartRoot(), NSField.FIELD_RECORD, 0);
					modificationCounter.incrementAndGet();
				}
				if(partField != null) {
					// Optional follows the entry's required flag, so a required part gives a
					// mandatory record.
					partField.setOptional(!entry.isRequired());
					InternalType internalType = entry.getPart().getInternalType();
					
					switch(internalType) {
					
					case	TEXT:
						TextPart textPart = (TextPart)entry.getPart();
						NSRecord asNSRecord = textPart.getAsNSRecord();
						NSField[] fields = asNSRecord.getFields();
						
						for(NSField nsField : fields) {
							partField.addField(nsField);
						}
						break;
					case	FILE:
						FilePart filePart = (FilePart)entry.getPart();
						NSRecord filePartRecord = filePart.getAsNSRecord();
						NSField[] filePartRecordfields = filePartRecord.getFields();
						
						for(NSField nsField : filePartRecordfields) {
							partField.addField(nsField);
						}
						break;
					case	DOCUMENT:
						DocumentPart<Object> docPart = (DocumentPart<Object>)entry.getPart();
						NSRecord docPartRecord = docPart.getAsNSRecord();
						NSField[] docPartRecordfields = docPartRecord.getFields();
						for(NSField nsField : docPartRecordfields) {
							// The value record of a document part is copied into a new record with
							// the same name and fields; all other fields are added as they are.
							if(nsField.getName().equals("value") && nsField instanceof NSRecord) {
								NSRecord nsRec = (NSRecord)nsField;
								NSRecord valRec = new NSRecord(null, nsField.getName(), 0);
								for(NSField field : nsRec.getFields()) {
									valRec.addField(field);
								}
								partField.addField(valRec);
							}else {
								partField.addField(nsField);
							}
						}
				}
			}
			}
		}
	}
	
	/**
	 * A part counts as present when a field named by its part root exists, whatever that field's
	 * kind.
	 */
	private boolean isActivePartIncluded(NSRecord partsRecord, PartEntry<? extends Part> partEntry) {
		
		if (partsRecord == null || partEntry == null) {
			return false;
		}
		
		NSField field = partsRecord.getFieldByName(partEntry.getPartRoot());
		
		return (field != null);
	}
	
	/**
	 * Recurses through records until it reaches one named requestHeaders or requestBody, which
	 * gets the IN mappings, or responseHeaders or responseBody, which gets the OUT mappings. Those
	 * records are handed to the list form and not descended further here, and non-record fields
	 * are ignored on this path.
	 */
	private void applyFieldHints(NSField field, InteractionMetadata metadata, AtomicInteger modificationCounter ) {
		if (field instanceof NSRecord) {
			String fieldName = field.getName();
			if ((fieldName == null) || (!fieldName.equals("requestHeaders") && !fieldName.equals("requestBody"))) {
				if (fieldName == null || (!fieldName.equals("responseHeaders") && !fieldName.equals("responseBody"))) {
					NSRecord record = (NSRecord)field;
					NSField[] recordFields = record.getFields();
					if (recordFields != null) {
						for (NSField recordField : recordFields)
							applyFieldHints(recordField,metadata,modificationCounter);
					}
				} else {
					List<MappingsModel> filteredMappingModels = metadata.getMappingModels().stream()
							.filter(m -> (m.getContext() == MappingsModel.CONTEXT.OUT))
							.collect(Collectors.toList());
					applyFieldHints(field,filteredMappingModels, modificationCounter);
				}
			} else {
				List<MappingsModel> filteredMappingModels = metadata.getMappingModels().stream()
						.filter(m -> (m.getContext() == MappingsModel.CONTEXT.IN))
						.collect(Collectors.toList());
				applyFieldHints(field,filteredMappingModels, modificationCounter);
			}
		}
	}

	/**
	 * For a record, each mapping name is parsed as a path and resolved below the record. A target
	 * field with no hints takes the mapping's fixed flag and value and always counts. A field with
	 * hints only counts when its String default differs from the value or its fixed flag differs.
	 * A non-record field matches a mapping only by exact name and only when it has no hints.
	 */
	private void applyFieldHints(NSField field, List<MappingsModel> mappings, AtomicInteger modificationCounter) {
		if (field == null || mappings == null)
			return;
		for (MappingsModel model  : mappings) {
			if(model == null)
				continue;
			if (field instanceof NSRecord) {
				MapWmPathInfo sourcePathInfo = MapWmPathInfo.create(model.getName());
				WmPathItem[] newSourcePathItems = sourcePathInfo.getPathItems();
				NSField targetField = CloudStreamsMigrationUtil.getFieldFromPath((NSRecord)field, newSourcePathItems);
				if (targetField != null) {
					Values hints = targetField.getHints();
					boolean fixed = model.isFixed();
					String value = model.getValue();
					if (hints == null || hints.isEmpty()) {
						targetField.setFixedField(fixed);
						targetField.setDefaultValue(value);
						modificationCounter.incrementAndGet();
					} else {
						if (!hints.isEmpty()) {
							Object defaultValue = targetField.getDefaultValue();
							if(defaultValue instanceof String) {
								if (!((String)defaultValue).equals(value)) {
									targetField.setDefaultValue(value);
									modificationCounter.incrementAndGet();
								}
							}
							// True exactly when the mapping's fixed flag and the field's fixed
							// flag differ.
							if ((fixed && !targetField.isFixedField()) || (!fixed && targetField.isFixedField())) {
								targetField.setFixedField(fixed);
								modificationCounter.incrementAndGet();
							}
						}
					}
				}
			} else {
				Values hints = field.getHints();
				if (hints == null || hints.isEmpty()) {
					if (field.getName().equals(model.getName())) {
						field.setFixedField(model.isFixed());
						field.setDefaultValue(model.getValue());
						modificationCounter.incrementAndGet();
					}
				}
			}
		}
	}

	//we need to add custom parts. 
	private void updateParts(ServiceNodeModel serviceNodeModel, RESTInteractionMetaData restInteractionMetaData) {
		// Only the first input body signature info is used as the source of the current parts.
		ResourceSignatureInfo[] inputBodySignatureInfo = restInteractionMetaData.getInputBodySignatureInfo();
		if(inputBodySignatureInfo != null && inputBodySignatureInfo.length>0) {
			PartContainer<PartEntry<? extends Part>> newPartContainer = restInteractionMetaData.getInputBodySignatureInfo()[0].getPartContainer();
			// A new container receives the merged entries, and the model's container is replaced
			// only when the merge produced at least one entry.
			PartContainer<PartEntry<? extends Part>> partContainer = new PartContainer<PartEntry<? extends Part>>();
			if(serviceNodeModel != null && serviceNodeModel instanceof RESTServiceNodeModel) {
				RESTServiceNodeModel restServiceNodeModel = (RESTServiceNodeModel)serviceNodeModel;
				PartContainer<PartEntry<? extends Part>> oldPartContainer = restServiceNodeModel.getPartContainer();
				List<PartEntry<? extends Part>> oldPartEntries = null;
				if(oldPartContainer != null && oldPartContainer.size()>0) {
					oldPartEntries = oldPartContainer.getAllEntry();
				}
				
				List<PartEntry<? extends Part>> newPartEntries = null;
				if(newPartContainer != null && newPartContainer.size()>0) {
					newPartEntries = newPartContainer.getAllEntry();
				}
				
				List<PartEntry<? extends Part>> rectifiedPartEntries =
						rectifyParts(oldPartEntries, newPartEntries);
				
				if (rectifiedPartEntries != null && !rectifiedPartEntries.isEmpty()) {
					for(PartEntry<? extends Part> partEntry : rectifiedPartEntries) {
						partContainer.add(partEntry);
					}
					((RESTServiceNodeModel)serviceNodeModel).setPartContainer(partContainer);
				}
			}
		}
	}

	/**
	 * Merges parts by part root. New entries come first, and each is replaced by the stored entry
	 * with the same root after copying the required and active flags and the text, file or
	 * document values. Stored entries marked custom that are not already in the list follow, while
	 * stored non-custom entries with no new counterpart are dropped.
	 */
	private List<PartEntry<? extends Part>> rectifyParts(
			List<PartEntry<? extends Part>> oldPartEntries, List<PartEntry<? extends Part>> newPartEntries) {
		
		List<PartEntry<? extends Part>> partList = new ArrayList<PartEntry<? extends Part>>();
		if(newPartEntries != null && newPartEntries.size()>0) {
			for(PartEntry<? extends Part> partEntry : newPartEntries) {
				if(partEntry != null) {
					boolean isRequired = partEntry.isRequired();
					boolean isActive = partEntry.isActive();
					String partRoot = partEntry.getPartRoot();
					PartEntry<? extends Part> oldPartEntry =
							findPartEntry(partRoot, oldPartEntries);
					if (oldPartEntry == null) {
						partList.add(partEntry);
						continue;
					} else {
						if (oldPartEntry != null) {
							// As with headers, required and active are copied only when the new
							// entry is required.
							if (isRequired) {
								oldPartEntry.setRequired(isRequired);
								oldPartEntry.setActive(isActive);
							}
							InternalType internalType = oldPartEntry.getPart().getInternalType();
							String newValue = null;
							String newTextContentType = null;
							String newFilename = null;
							String newFileContentType = null;
							Object newDocPartValue = null;
							String newContentType = null;
							
							switch(internalType) {
							case TEXT :
								TextPart textPart = (TextPart)oldPartEntry.getPart();
								String value = textPart.getValue();
								String oldTextContentType = textPart.getContentType();
								newValue = ((TextPart)partEntry.getPart()).getValue();
								newTextContentType = ((TextPart)partEntry.getPart()).getContentType();
								// A non-blank new text value can replace the stored one, but a
								// blank new value never clears it.
								if ((StringUtil.isNullEmptyOrBlankString(value) && !StringUtil.isNullEmptyOrBlankString(newValue))
										|| (!StringUtil.isNullEmptyOrBlankString(value) && !StringUtil.isNullEmptyOrBlankString(newValue) && value != newValue)) {
									textPart.setValue(newValue);
								}
								if((oldTextContentType != null && (oldTextContentType == null || oldTextContentType == newTextContentType))) {
									break;
								}
								textPart.setContentType(newTextContentType);
								break;
							case FILE:
								
								FilePart filePart = (FilePart)oldPartEntry.getPart();
								String fileName = filePart.getFilename();
								String oldFileContentType = filePart.getContentType();
								newFilename = ((FilePart)partEntry.getPart()).getFilename();
								newFileContentType = ((FilePart)partEntry.getPart()).getContentType();
								// Same rule for file names: a blank new file name never replaces
								// the stored one.
								if ((StringUtil.isNullEmptyOrBlankString(fileName) && !StringUtil.isNullEmptyOrBlankString(newFilename))
										|| (!StringUtil.isNullEmptyOrBlankString(fileName) && !StringUtil.isNullEmptyOrBlankString(newFilename) && fileName != newFilename)) {
									filePart.setFilename(newFilename);
								}
								if((oldFileContentType != null && (oldFileContentType == null || oldFileContentType == newFileContentType))) {
									break;
								}
								filePart.setContentType(newFileContentType);
								break;
								
							case DOCUMENT:
								DocumentPart<Object> docPart = (DocumentPart<Object>)oldPartEntry.getPart();
								Object docPartValue = docPart.getValue();
								String oldContentType =  docPart.getContentType();
								newDocPartValue = ((DocumentPart<Object>)partEntry.getPart()).getValue();
								newContentType = ((DocumentPart<Object>)partEntry.getPart()).getContentType();
								// A null new document value leaves the stored value in place.
								if(newDocPartValue != null && (docPartValue == null || ((docPartValue != null && docPartValue != newDocPartValue)))) {
									docPart.setValue(newDocPartValue);
								}
								if((oldContentType != null && (oldContentType == null || oldContentType == newContentType))) {
									break;
								}
								docPart.setContentType(newContentType);
								break;
								
							default:
								break;
							}
							partList.add(oldPartEntry);
						}
					}
				}
			}
		}
		
		if(oldPartEntries != null && !oldPartEntries.isEmpty()) {
			
			for(PartEntry<? extends Part> oldPartEntry : oldPartEntries) {
				// A custom stored entry that the first loop already placed in the list is the same
				// object, so contains finds it and it is not added twice.
				if(oldPartEntry.isCustom() && !partList.contains(oldPartEntry)) {
					partList.add(oldPartEntry);
				}
			}
		}
		
		return partList;
	}

	/**
	 * Returns the first non-null entry whose part root equals name, or null for a null name or a
	 * null or empty list.
	 */
	private PartEntry<? extends Part> findPartEntry(String name, List<PartEntry<? extends Part>> oldPartEntries ) {
		if (name != null && oldPartEntries != null && !oldPartEntries.isEmpty()) {
			Iterator<PartEntry<? extends Part>> oldPartIterator = oldPartEntries.iterator();
			
			while (oldPartIterator.hasNext()) {
				
				PartEntry<? extends Part> partEntry = oldPartIterator.next();
				
				if (partEntry != null) {
					if (name.equals(partEntry.getPartRoot())) {
						return partEntry;
					}
				}
			}
		}

		return null;
	}
	
	
}
