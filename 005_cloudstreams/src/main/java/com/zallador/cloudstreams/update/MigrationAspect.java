package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.InteractionConfiguration;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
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
import com.zallador.cloudstreams.update.model.DocTypeInfo;
import com.zallador.cloudstreams.update.model.ServiceMetadata;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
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
 * This class is used for understanding if a CloudStreams service node requires migration or not as per certain criteria.
 *
 */
public final class MigrationAspect {

	private MigrationAspect() {
		//private constructor for disabling its instantiation
	}

	/**
	 * Returns true if the CloudStreams service requires migration
	 * @param serviceNode	The Cloudstreams service node
	 * @param deepCheck		Whether a thoro' check has to be made
	 * @return
	 */
	public static final boolean needsMigration(CloudstreamServiceNode serviceNode, boolean deepCheck) {
		if (serviceNode == null) {
			return false;
		}
		final ServiceNodeModel serviceNodeModel = serviceNode.getServiceNodeModel();
		if (serviceNode instanceof CloudstreamRESTServiceNode) {
			// need to migrate if custom parameters types are not set (null)
			final CustomParameter[] customParameters = serviceNodeModel.getCustomParameters();
			if (customParameters != null) {
				for (CustomParameter parameter : customParameters) {
					if (parameter != null) {
						final String type = parameter.getType();
						// The comparison is exact and case-sensitive, so only "REST" or a missing
						// type triggers migration.
						if (type == null || type.equals("REST")) {
							// if null or REST parameter exists then migration is needed
							return true;
						}
					}
				}
			}
			//need to migrate service only when default value of custom input header is of complex type, i.e. Values
			//this happens only when the default value of the parameter is complex (e.g. any array of values)
			final CustomHeader[] customInputHeaders = serviceNodeModel.getCustomInputHeaders();
			if (customInputHeaders != null) {
				for (CustomHeader header : customInputHeaders) {
					if (header != null) {
						final Object o = header.getDefaultValue();
						// Only a Values default triggers migration; a plain string default does
						// not.
						if (o instanceof Values) {
							return true;
						}
					}
				}
			}
		} else if (serviceNode instanceof CloudstreamSOAPServiceNode && (serviceNodeModel.getCustomInputDocTypes() == null || serviceNodeModel.getCustomOutputDocTypes() == null)) {
			// migration is needed if the input or output BusinessDocTypes are null
			return true;
		}

		if (deepCheck) {
			try {
				// Any failure while loading metadata or checking signatures is reported as "no
				// migration needed".
				return inDepthCheck(serviceNode);
			} catch (Exception e) {
				// ignore and return false
			}
		}
		return false;
	}

	private static boolean inDepthCheck(CloudstreamServiceNode serviceNode) throws Exception {
		final ServiceMetadata smd = new ServiceMetadata(serviceNode);
		final CloudstreamsInteraction serviceInteraction = smd.getServiceInteraction();
		final InteractionMetadata interactionMetadata = smd.getInteractionMetadata();
		// Without a configuration, NS references count as disallowed, so the flattening checks
		// run.
		boolean allowNSReference = false;
		final InteractionConfiguration configuration = interactionMetadata.getConfiguration();
		if (configuration != null) {
			//check if the service is configured to allow NSReference in Signature
			allowNSReference = configuration.isAllowNSReferenceInSignature();
		}
		if (serviceInteraction instanceof SOAPOperationType) {
			String docTypeNSPath = null;
			//get document model
			final DocumentModelType documentModelType = smd.getServiceType().getDocumentModel();
			if (documentModelType != null) {
				docTypeNSPath = documentModelType.getNsName();
			}
			//docTypeNSPath is the location under which the BusinessDocTypes are located
			//if it is set, then the User parameters in the signature are to be flattened to avoid dependency over that folder
			if (!StringUtil.isNullEmptyOrBlankString(docTypeNSPath) && !allowNSReference) {
				final NSSignature signature = serviceNode.getSignature();
				if (signature != null) {
					final NSRecord inputSignature = signature.getInput();
					final NSRecord outputSignature = signature.getOutput();
					if (isSOAPFieldFlatteningRequired(inputSignature, docTypeNSPath)) {
						return true;
					}
					if (isSOAPFieldFlatteningRequired(outputSignature, docTypeNSPath)) {
						return true;
					}
				}
			}
		} else if (serviceInteraction instanceof RESTResourceType) {
			// Keyed by name, so a response whose name matches the request or an earlier response
			// overwrites that entry.
			final Map<String, String> docTypes = new HashMap<>();
			final RESTResourceType restResource = (RESTResourceType) serviceInteraction;
			final RESTRequestType request = restResource.getRequest();
			if (request != null) {
				final String inputDocRef = request.getDocumentRef();
				final String inputDocRefName = request.getName();
				if (!StringUtil.isNullEmptyOrBlankString(inputDocRef) && !StringUtil.isNullEmptyOrBlankString(inputDocRefName)) {
					docTypes.put(inputDocRefName, inputDocRef);
				}
			}
			final List<RESTResponseType> response = restResource.getResponse();
			if ((response != null) && (!response.isEmpty())) {
				for (RESTResponseType rt : response) {
					if (rt != null) {
						final String outputDocRef = rt.getDocumentRef();
						final String outputDocRefName = rt.getName();
						if (!StringUtil.isNullEmptyOrBlankString(outputDocRef) && !StringUtil.isNullEmptyOrBlankString(outputDocRefName)) {
							docTypes.put(outputDocRefName, outputDocRef);
						}
					}
				}
			}
			final Map<String, DocTypeInfo> restDocTypeInfos = new HashMap<>();
			for (String docRefName : docTypes.keySet()) {
				if (!restDocTypeInfos.containsKey(docRefName)) {
					try {
						// If creation fails, the name gets no entry, and fields with that name are
						// then never flagged.
						final DocTypeInfo dtInfo = DocTypeInfo.create(docTypes.get(docRefName), docRefName);
						restDocTypeInfos.put(docRefName, dtInfo);
					} catch (Exception e) {
						// log and ignore if the docType creation fails
						ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG, ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0288").getMessage(InvokeState
							.getCurrentLocale()), e);
					}
				}
			}
			if (!allowNSReference) {
				final NSSignature signature = serviceNode.getSignature();
				if (signature != null) {
					final NSRecord inputSignature = signature.getInput();
					final NSRecord outputSignature = signature.getOutput();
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
	 * Recurse through the fields and look for any record having DocumentRef as a child node of the BusinessDocTypes resource
	 * Return true if such fields exists
	 * @param field
	 * @param docTypeNSPath
	 * @return
	 */
	private static boolean isSOAPFieldFlatteningRequired(NSField field, String docTypeNSPath) {
		// A null field, or a field that is not a record, ends the recursion with false.
		if (field instanceof NSRecord) {
			if (field instanceof NSRecordRef) {
				final NSRecordRef recordRef = (NSRecordRef) field;
				//check if the NSRecordRef's target is pointing to a document which is located under the docTypeNSPath
				final NSName targetName = recordRef.getTargetName();
				if (targetName != null) {
					final String fullTargetName = targetName.getFullName();
					// This is a plain prefix match on the full target name, e.g. path "pkg.docs"
					// matches target "pkg.docs:Order".
					if ((fullTargetName != null) && fullTargetName.startsWith(docTypeNSPath)) {
						//field flattening is required, so return true
						return true;
					}
				}
			}
			// A record ref that does not match still has its child fields searched.
			final NSRecord record = (NSRecord) field;
			final NSField[] recordFields = record.getFields();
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
	 * Recurse through the fields and look for any record having DocumentRef as a child node of the BusinessDocTypes resource
	 * Return true if such fields exists
	 * @param field
	 * @param restDocTypeInfos
	 * @return
	 */
	private static boolean isRESTFieldFlatteningRequired(NSField field, final Map<String, DocTypeInfo> restDocTypeInfos) {
		if (field instanceof NSRecord) {
			if (field instanceof NSRecordRef) {
				final NSRecordRef recordRef = (NSRecordRef) field;
				final String fieldName = recordRef.getName();
				//check if the NSRecordRef's target is pointing to the document type cached for this field name
				final NSName targetName = recordRef.getTargetName();
				if (targetName != null) {
					final String fullTargetName = targetName.getFullName();
					//take the dt from cache which is created using the same name
					final DocTypeInfo dtInfo = restDocTypeInfos.get(fieldName);
					if (dtInfo != null && dtInfo.getNSName().equals(fullTargetName)) {
						return true;
					}
				}
			}
			final NSRecord record = (NSRecord) field;
			final NSField[] recordFields = record.getFields();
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
