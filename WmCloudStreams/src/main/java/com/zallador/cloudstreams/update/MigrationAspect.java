package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.InteractionConfiguration;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.common.model.DocTypeInfo;
import com.zallador.cloudstreams.common.model.ServiceMetadata;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;
import com.zallador.cloudstreams.metadata.handler.model.RESTRequestType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResponseType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Values;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Functions related to migration of CloudStreams Service Nodes.
 */
public final class MigrationAspect {

	/**
	 * The constructor of the migration aspect class
	 */
	private MigrationAspect() {
		// prevent instantiation
	}

	/**
	 * Determines if a Cloudstreams service needs migration from old 
	 * service model to new service model.
	 * 
	 * @param serviceNode
	 *        the service node 
	 * @param deepCheck
	 *        check the services signature or not
	 * @return a boolean value indicating if migration is needed or not
	 */
	public static final boolean needsMigration(CloudstreamServiceNode serviceNode, boolean deepCheck) {

		// A null node never needs migration.
		if (serviceNode == null){
			return false;
		}

		ServiceNodeModel serviceNodeModel = serviceNode.getServiceNodeModel();

		// A REST service counts as old model if any non-null custom parameter has no type, or any
		// custom input header has a default value of type Values.
		if (serviceNode instanceof CloudstreamRESTServiceNode) {			
			// Check custom parameters
			CustomParameter[] customParameters = serviceNodeModel.getCustomParameters();

			if (customParameters != null) {
				
				for (CustomParameter parameter : customParameters) {
					if (parameter != null) {
						String type = parameter.getType();
						if (type == null) {
							return true;
						}
					}
				}
			}

			// Check custom input headers of REST Service
			CustomHeader[] customInputHeaders = serviceNodeModel.getCustomInputHeaders();
			if (customInputHeaders != null) {
				for(CustomHeader header : customInputHeaders){
					if (header != null) {
						Object o = header.getDefaultValue();
						// instanceof is false for a null default value, so a missing default does
						// not trigger migration.
						if (o instanceof Values) {
							return true;
						}
					}
				}
			}

		} else if (serviceNode instanceof CloudstreamSOAPServiceNode) {
			// Services of the old model lack the multi business object and
			// the custom input or output doc types.
			if(serviceNodeModel.getMultiBusinessObject() == null &&
					(serviceNodeModel.getCustomInputDocTypes() == null 
							|| serviceNodeModel.getCustomOutputDocTypes() == null )) {

				// This needs both a missing multi business object and at least one missing custom
				// doc type array.
				return true;

			}
		}

		// The deep check runs only when the shallow checks found nothing. Any exception it raises
		// counts as "no migration needed".
		if (deepCheck) {
			try {
				return MigrationAspect.inDepthCheck(serviceNode);
			} catch (Exception e) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Scans the interaction of the service and determines if any flattening is 
	 * required to the CloudStreams service signature.
	 */
	private static boolean inDepthCheck(CloudstreamServiceNode serviceNode) throws Exception {

		// get interaction metadata from node
		ServiceMetadata smd = new ServiceMetadata(serviceNode);	
		CloudstreamsInteraction serviceInteraction = smd.getServiceInteraction();
		InteractionMetadata interactionMetadata = smd.getInteractionMetadata();

		boolean allowNSReference = false;
		InteractionConfiguration configuration = interactionMetadata.getConfiguration();
		if (configuration != null) {
			allowNSReference = configuration.isAllowNSReferenceInSignature();
		}

		if (serviceInteraction instanceof SOAPOperationType) {

			String docTypeNSPath = null;
			DocumentModelType documentModelType = smd.getServiceType().getDocumentModel();
			if (documentModelType != null) {
				docTypeNSPath = documentModelType.getNsName();
			}

			// SOAP signatures are checked only when the document model names a non-blank namespace
			// path.
			if (!StringUtil.isNullEmptyOrBlankString(docTypeNSPath) && !allowNSReference) {
				NSSignature signature = serviceNode.getSignature();
				if (signature != null) {
					NSRecord inputSignature = signature.getInput();
					NSRecord outputSignature = signature.getOutput();

					if (isSOAPFieldFlatteningRequired(inputSignature, docTypeNSPath)) {
						return true;
					} 

					if (isSOAPFieldFlatteningRequired(outputSignature, docTypeNSPath)) {
						return true;
					}
				}	
			}
		} else if (serviceInteraction instanceof RESTResourceType) {

			// Keys are document names. A response with the same name as the request, or as an
			// earlier response, overwrites that entry.
			Map<String, String> docTypes = new HashMap<String, String>();

			RESTResourceType restResource = (RESTResourceType)serviceInteraction;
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
					if (rt != null) {
												
						String outputDocRef = rt.getDocumentRef();
						String outputDocRefName = rt.getName();
						if (!StringUtil.isNullEmptyOrBlankString(outputDocRef) && !StringUtil.isNullEmptyOrBlankString(outputDocRefName)) {
							docTypes.put(outputDocRefName, outputDocRef);
						}	
					}	
				}
			}

			// Collect the DocTypeInfos for each REST docType
			Map<String, DocTypeInfo> restDocTypeInfos = new HashMap<String, DocTypeInfo>();
			for (String docRefName : docTypes.keySet()) {
				if (!restDocTypeInfos.containsKey(docRefName)) {
					try {
						DocTypeInfo dtInfo = DocTypeInfo.create(docTypes.get(docRefName), docRefName);
						restDocTypeInfos.put(docRefName, dtInfo);
					} catch (Exception e) {
						ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG, 
								ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0288").getMessage(InvokeState.getCurrentLocale()), e);
						continue;
					}	
				}
			}

			if (!allowNSReference) {
				NSSignature signature = serviceNode.getSignature();
				if (signature != null) {
					NSRecord inputSignature = signature.getInput();
					NSRecord outputSignature = signature.getOutput();

					if (isRESTFieldFlatteningRequired(inputSignature, restDocTypeInfos)) {
						return true;
					} 

					if (isRESTFieldFlatteningRequired(outputSignature, restDocTypeInfos)) {
						return true;
					}
				}	
			}

		} 

		return false;
	}

	/**
	 * Checks if the SOAP service signature has any flattened records.
	 * 
	 * @param field
	 * 		input or output signature record
	 * @param docTypeNSPath
	 * 		the namespace path of the document types of the service
	 * @return true if signature flattening is required, otherwise false
	 */
	private static boolean isSOAPFieldFlatteningRequired(final NSField field, final String docTypeNSPath) {

		// NSRecordRef is itself an NSRecord. A reference is therefore tested on its target and
		// then has its own fields walked too. A null field gives false.
		if (field instanceof NSRecord) {

			if (field instanceof NSRecordRef) {
				NSRecordRef recordRef = (NSRecordRef)field;
				NSName targetName = recordRef.getTargetName();
				if (targetName != null) {
					String fullTargetName = targetName.getFullName();
					// This is a prefix match on the full target name. For example, a path "a.docs"
					// matches a target "a.docs:Order".
					if (fullTargetName != null && fullTargetName.startsWith(docTypeNSPath)) {
						return true;
					}
				}
			}

			NSRecord record = (NSRecord)field;
			NSField[] recordFields = record.getFields();
			if (recordFields != null) {
				for (NSField recordField : recordFields) {
					if (isSOAPFieldFlatteningRequired(recordField, docTypeNSPath)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks if the REST service signature has any flattened records.
	 * 
	 * @param field
	 * 		input or output signature record
	 * @param restDocTypeInfos
	 * 		a map of DocTypeInfos for the REST interaction
	 * @return true if signature flattening is required, otherwise false
	 */
	private static boolean isRESTFieldFlatteningRequired (final NSField field, final Map<String, DocTypeInfo> restDocTypeInfos) {

		if (field instanceof NSRecord) {

			if (field instanceof NSRecordRef) {
				NSRecordRef recordRef = (NSRecordRef)field;
				final String fieldName = recordRef.getName();
				NSName targetName = recordRef.getTargetName();
				if (targetName != null) {
					String fullTargetName = targetName.getFullName();
					// REST matching looks up the reference by its field name and then requires an
					// exact equality of namespace names, not a prefix.
					DocTypeInfo dtInfo = restDocTypeInfos.get(fieldName);
					if (dtInfo != null && dtInfo.getNSName().equals(fullTargetName)) {
						return true;
					}
				}
			}

			NSRecord record = (NSRecord)field;
			NSField[] recordFields = record.getFields();
			if (recordFields != null) {
				for (NSField recordField : recordFields) {
					if (isRESTFieldFlatteningRequired(recordField, restDocTypeInfos)) {
						return true;
					}
				}
			}
		}
		return false;
	} 
}
