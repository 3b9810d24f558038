/*
 * Turns pipeline calls into requests on the shared CollectionKeysRegistry and writes the results
 * back into the same pipeline. Each public entry point follows the same path. It reads a nested
 * request document under its request key and checks the required strings. It then calls the
 * registry and converts the response, including any service or policy details, into a nested
 * document under the matching response key. No failure escapes these entry points: a missing
 * request document or any exception becomes a response whose status is false and whose error
 * message is localized.
 */
package com.zallador.cloudstreams.deployment.collectionkeys;

import com.zallador.cloudstreams.deployment.collectionkeys.model.AffectedPolicyInfo;
import com.zallador.cloudstreams.deployment.collectionkeys.model.DeployedServiceInfo;
import com.zallador.cloudstreams.deployment.collectionkeys.model.GenericConnServiceResponse;
import com.zallador.cloudstreams.deployment.collectionkeys.model.ListServicesRequest;
import com.zallador.cloudstreams.deployment.collectionkeys.model.ListServicesResponse;
import com.zallador.cloudstreams.deployment.collectionkeys.model.RegisterConnectorRequest;
import com.zallador.cloudstreams.deployment.collectionkeys.model.RenameConnectorRequest;
import com.zallador.cloudstreams.deployment.collectionkeys.model.UnregisterConnectorRequest;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;

public class RegistryFacade {
	
	/**
	 * Pipeline keys for the nested request and response documents, one pair per public operation.
	 */
	static final String LIST_REQUEST_KEY = "listVirtualServicesInput";
	static final String LIST_RESPONSE_KEY = "listVirtualServicesOutput";
	
	static final String REG_REQUEST_KEY = "registerConnectorServiceInput";
	static final String REG_RESPONSE_KEY = "registerConnectorServiceOutput";

	static final String UNREG_REQUEST_KEY = "unregisterConnectorServiceInput";
	static final String UNREG_RESPONSE_KEY = "unregisterConnectorServiceOutput";
	
	static final String RENAME_REQUEST_KEY = "renameConnectorServiceInput";
	static final String RENAME_RESPONSE_KEY = "renameConnectorServiceOutput";
	
	/**
	 * Key inside the list request that carries the service type used to filter the listing; it may
	 * be absent, giving a null type.
	 */
	static final String LIST_SERVICE_STYLE_KEY = "serviceType";
	
	/**
	 * Keys inside the register, unregister and rename requests; each one that an operation reads
	 * must hold a non-empty string.
	 */
	static final String REQUEST_VS_NAME_KEY = "virtualServiceName";
	static final String REQUEST_CONN_SVC_NAME_KEY = "connectorServiceName";
	static final String REQUEST_COLL_KEY_KEY = "collectionKey";
	static final String REQUEST_CONN_SVC_PKG_NAME_KEY = "connectorServicePackage";
	
	/**
	 * Rename keys, used in place of the plain connector service name.
	 */
	static final String REQUEST_OLD_CONN_SVC_NAME_KEY = "oldConnectorServiceName";
	static final String REQUEST_NEW_CONN_SVC_NAME_KEY = "newConnectorServiceName";

	/**
	 * Fields every response document carries: a status flag and an error message.
	 */
	static final String RESPONSE_STATUS_KEY = "status";
	static final String RESPONSE_ERR_MSG_KEY = "errorMessage";
	
	/**
	 * The list response holds one nested document per deployed service under this key, built from
	 * the name, description and isDefault keys.
	 */
	static final String RESPONSE_SVC_INFOS_KEY = "serviceInfo";
	
	static final String SVC_INFO_NAME_KEY = "name";
	static final String SVC_INFO_DESC_KEY = "description";
	static final String SVC_INFO_DEFAULT_KEY = "isDefault";
	
	/**
	 * Register, unregister and rename responses hold one nested document per affected policy under
	 * this key, built from the name, type and scope keys.
	 */
	static final String RESPONSE_POL_INFOS_KEY = "policyInfos";
	
	static final String POL_INFO_NAME_KEY = "name";
	static final String POL_INFO_TYPE_KEY = "type";
	static final String POL_INFO_SCOPE_KEY = "scope";
	
	/**
	 * Reads the list request under LIST_REQUEST_KEY and writes the result under LIST_RESPONSE_KEY.
	 * A missing request document is logged as 0102.0045; an exception from parsing, the registry
	 * or conversion is logged as 0102.0046. In both cases a failed response is still written.
	 */
	public static final void listVirtualServices(IData pipeline) {
		IDataCursor csr = pipeline.getCursor();
		try {
			ListServicesRequest request = extractListRequestPayload(csr);
			ListServicesResponse response = null;
			if (request != null) {
				response = getRegistry().listServices(request);
			} else {
				Object[] params = new Object[] { LIST_REQUEST_KEY };
				ICloudStreamsLogger.deployLogger.error("0102.0045", params);
				LocalizedMessage msg = ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0045", params);
				response = new ListServicesResponse(false, msg.getMessage());
			}
			responseIntoPipeline(csr, response);
		} catch (Exception e) {
			Object[] params = new Object[] { "listVirtualServices", e.getClass().getName(), e.getLocalizedMessage() };
			ICloudStreamsLogger.deployLogger.error("0102.0046", params);
			LocalizedMessage msg = ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0046", params);
			ListServicesResponse response = new ListServicesResponse(false, msg.getMessage());
			responseIntoPipeline(csr, response);
		} finally {
			// The pipeline cursor is released on every path, after the response has been put.
			if (csr != null) {
				csr.destroy();
			}
		}
	}

	/**
	 * Fetched on each call from the same bean that PackageLifeCycleListener fills, so services
	 * registered at package startup are visible here.
	 */
	private static CollectionKeysRegistry getRegistry() {
		return (CollectionKeysRegistry) ConfigUtil.getInstance().getBean("collectionKeysRegistry");
	}

	/**
	 * Returns null only when the request document itself is absent; an absent service type still
	 * gives a request whose type is null.
	 */
	private static ListServicesRequest extractListRequestPayload(IDataCursor inCursor) {
		ListServicesRequest returnRequest = null;
		IData reqData = IDataUtil.getIData(inCursor, LIST_REQUEST_KEY);
		if (reqData != null) {
			String style = extractServiceStyle(reqData);
			returnRequest = new ListServicesRequest(style);
		}
		return returnRequest;
	}

	/**
	 * The cursor is scoped to the request document and destroyed even if the read fails.
	 */
	private static String extractServiceStyle(IData inData) {
		String returnStyle = null;
		IDataCursor csr = inData.getCursor();
		try {
			returnStyle = IDataUtil.getString(csr, LIST_SERVICE_STYLE_KEY);
		} finally {
			if (csr != null) {
				csr.destroy();
			}
		}
		return returnStyle;
	}

	private static void responseIntoPipeline(IDataCursor inCursor, ListServicesResponse inResponse) {
		IData responseData = response2Data(inResponse);
		IDataUtil.put(inCursor, LIST_RESPONSE_KEY, responseData);
	}

	/**
	 * Status is autoboxed to Boolean; the error message may be null on success.
	 */
	private static IData response2Data(ListServicesResponse inResponse) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			IDataUtil.put(csr, RESPONSE_STATUS_KEY, inResponse.isStatusPassed());
			IDataUtil.put(csr, RESPONSE_ERR_MSG_KEY, inResponse.getErrorMessage());
			IData[] svcInfosData = infos2Data(inResponse.getServiceInfos());
			IDataUtil.put(csr, RESPONSE_SVC_INFOS_KEY, svcInfosData);
		} finally {
			if (csr != null) {
				csr.destroy();
			}
		}
		return returnData;
	}

	/**
	 * Keeps the registry's order; an empty array gives an empty IData array, and the array must
	 * not be null.
	 */
	private static IData[] infos2Data(DeployedServiceInfo[] inInfos) {
		IData[] returnArray = new IData[inInfos.length];
		int ndx = 0;
		for (DeployedServiceInfo nextInfo : inInfos) {
			returnArray[ndx++] = info2Data(nextInfo);
		}
		return returnArray;
	}

	private static IData info2Data(DeployedServiceInfo inInfo) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			IDataUtil.put(csr, SVC_INFO_NAME_KEY, inInfo.getName());
			IDataUtil.put(csr, SVC_INFO_DESC_KEY, inInfo.getDescription());
			IDataUtil.put(csr, SVC_INFO_DEFAULT_KEY, inInfo.isDefault());
		} finally {
			if (csr != null) {
				csr.destroy();
			}
		}
		return returnData;
	}
	
	/**
	 * Same flow as listVirtualServices, but all four request strings are required. A missing or
	 * empty one throws IllegalArgumentException, which the catch here turns into a failed
	 * 0102.0046 response under REG_RESPONSE_KEY.
	 */
	public static final void registerConnectorService(IData pipeline) {
		IDataCursor csr = pipeline.getCursor();
		try {
			RegisterConnectorRequest request = extractRegisterRequestPayload(csr);
			GenericConnServiceResponse response = null;
			if (request != null) {
				response = getRegistry().registerConnectorService(request);
			} else {
				Object[] params = new Object[] { REG_REQUEST_KEY };
				ICloudStreamsLogger.deployLogger.error("0102.0045", params);
				LocalizedMessage msg = ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0045", params);
				response = new GenericConnServiceResponse(false, msg.getMessage());
			}
			responseIntoPipeline(csr, REG_RESPONSE_KEY, response);
		} catch (Exception e) {
			Object[] params = new Object[] { "registerConnectorService", e.getClass().getName(), e.getLocalizedMessage() };
			ICloudStreamsLogger.deployLogger.error("0102.0046", params);
			LocalizedMessage msg = ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0046", params);
			GenericConnServiceResponse response = new GenericConnServiceResponse(false, msg.getMessage());
			responseIntoPipeline(csr, REG_RESPONSE_KEY, response);
		} finally {
			if (csr != null) {
				csr.destroy();
			}
		}
	}

	/**
	 * The constructor arguments follow the array order filled below: virtual service name,
	 * connector service name, collection key, then package name.
	 */
	private static RegisterConnectorRequest extractRegisterRequestPayload(IDataCursor inCursor) {
		RegisterConnectorRequest returnRequest = null;
		IData reqData = IDataUtil.getIData(inCursor, REG_REQUEST_KEY);
		if (reqData != null) {
			String[] requestParts = extractRegisterRequestStrings(reqData);
			returnRequest = new RegisterConnectorRequest(requestParts[0], requestParts[1], requestParts[2], requestParts[3]);
		}
		return returnRequest;
	}

	/**
	 * Fields are read in the order of this array, so the first missing key is the one reported.
	 */
	private static String[] extractRegisterRequestStrings(IData inData) {
		String[] returnArray = new String[4];
		String callerName = "registerConnectorService";
		IDataCursor csr = inData.getCursor();
		try {
			returnArray[0] = extractRegisterRequestString(csr, callerName, REQUEST_VS_NAME_KEY);
			returnArray[1] = extractRegisterRequestString(csr, callerName, REQUEST_CONN_SVC_NAME_KEY);
			returnArray[2] = extractRegisterRequestString(csr, callerName, REQUEST_COLL_KEY_KEY);
			returnArray[3] = extractRegisterRequestString(csr, callerName, REQUEST_CONN_SVC_PKG_NAME_KEY);
		} finally {
			if (csr != null) {
				csr.destroy();
			}
		}
		return returnArray;
	}

	/**
	 * Shared validator for all three connector operations; inCaller names the public operation in
	 * the 0102.0047 log and message. A null or empty value fails through
	 * CollectionUtils.eitherNullOrEmpty.
	 */
	private static String extractRegisterRequestString(IDataCursor inCsr, String inCaller, String inKey) {
		String returnString = IDataUtil.getString(inCsr, inKey);
		if (CollectionUtils.eitherNullOrEmpty(returnString)) {
			Object[] params = new Object[] { inCaller, inKey };
			ICloudStreamsLogger.deployLogger.error("0102.0047", params);
			LocalizedMessage msg = ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0047", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		return returnString;
	}
	
	/**
	 * Unregistering needs no collection key, so only three strings are read; the rest follows
	 * registerConnectorService, with its own request and response keys.
	 */
	public static final void unregisterConnectorService(IData pipeline) {
		IDataCursor csr = pipeline.getCursor();
		try {
			UnregisterConnectorRequest request = extractUnregisterRequestPayload(csr);
			GenericConnServiceResponse response = null;
			if (request != null) {
				response = getRegistry().unregisterConnectorService(request);
			} else {
				Object[] params = new Object[] { UNREG_REQUEST_KEY };
				ICloudStreamsLogger.deployLogger.error("0102.0045", params);
				LocalizedMessage msg = ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0045", params);
				response = new GenericConnServiceResponse(false, msg.getMessage());
			}
			responseIntoPipeline(csr, UNREG_RESPONSE_KEY, response);
		} catch (Exception e) {
			Object[] params = new Object[] { "unregisterConnectorService", e.getClass().getName(), e.getLocalizedMessage() };
			ICloudStreamsLogger.deployLogger.error("0102.0046", params);
			LocalizedMessage msg = ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0046", params);
			GenericConnServiceResponse response = new GenericConnServiceResponse(false, msg.getMessage());
			responseIntoPipeline(csr, UNREG_RESPONSE_KEY, response);
		} finally {
			if (csr != null) {
				csr.destroy();
			}
		}
	}

	private static UnregisterConnectorRequest extractUnregisterRequestPayload(IDataCursor inCursor) {
		UnregisterConnectorRequest returnRequest = null;
		IData reqData = IDataUtil.getIData(inCursor, UNREG_REQUEST_KEY);
		if (reqData != null) {
			String[] requestParts = extractUnregisterRequestStrings(reqData);
			returnRequest = new UnregisterConnectorRequest(requestParts[0], requestParts[1], requestParts[2]);
		}
		return returnRequest;
	}

	/**
	 * Reuses the register validator, while callerName reports failures as
	 * unregisterConnectorService.
	 */
	private static String[] extractUnregisterRequestStrings(IData inData) {
		String[] returnArray = new String[3];
		String callerName = "unregisterConnectorService";
		IDataCursor csr = inData.getCursor();
		try {
			returnArray[0] = extractRegisterRequestString(csr, callerName, REQUEST_VS_NAME_KEY);
			returnArray[1] = extractRegisterRequestString(csr, callerName, REQUEST_CONN_SVC_NAME_KEY);
			returnArray[2] = extractRegisterRequestString(csr, callerName, REQUEST_CONN_SVC_PKG_NAME_KEY);
		} finally {
			if (csr != null) {
				csr.destroy();
			}
		}
		return returnArray;
	}
	
	/**
	 * The rename flow reads both the old and the new connector service name, and its response goes
	 * under RENAME_RESPONSE_KEY.
	 */
	public static final void renameConnectorService(IData pipeline) {
		IDataCursor csr = pipeline.getCursor();
		try {
			RenameConnectorRequest request = extractRenameRequestPayload(csr);
			GenericConnServiceResponse response = null;
			if (request != null) {
				response = getRegistry().renameConnectorService(request);
			} else {
				Object[] params = new Object[] { RENAME_REQUEST_KEY };
				ICloudStreamsLogger.deployLogger.error("0102.0045", params);
				LocalizedMessage msg = ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0045", params);
				response = new GenericConnServiceResponse(false, msg.getMessage());
			}
			responseIntoPipeline(csr, RENAME_RESPONSE_KEY, response);
		} catch (Exception e) {
			Object[] params = new Object[] { "renameConnectorService", e.getClass().getName(), e.getLocalizedMessage() };
			ICloudStreamsLogger.deployLogger.error("0102.0046", params);
			LocalizedMessage msg = ICloudStreamsLogger.DEPLOY_LOG_RES.newMessage("0102.0046", params);
			GenericConnServiceResponse response = new GenericConnServiceResponse(false, msg.getMessage());
			responseIntoPipeline(csr, RENAME_RESPONSE_KEY, response);
		} finally {
			if (csr != null) {
				csr.destroy();
			}
		}
	}

	/**
	 * The array order is virtual service name, old name, new name, then package name, matching the
	 * RenameConnectorRequest arguments.
	 */
	private static RenameConnectorRequest extractRenameRequestPayload(IDataCursor inCursor) {
		RenameConnectorRequest returnRequest = null;
		IData reqData = IDataUtil.getIData(inCursor, RENAME_REQUEST_KEY);
		if (reqData != null) {
			String[] requestParts = extractRenameRequestStrings(reqData);
			returnRequest = new RenameConnectorRequest(requestParts[0], requestParts[1], requestParts[2], requestParts[3]);
		}
		return returnRequest;
	}

	private static String[] extractRenameRequestStrings(IData inData) {
		String[] returnArray = new String[4];
		String callerName = "renameConnectorService";
		IDataCursor csr = inData.getCursor();
		try {
			returnArray[0] = extractRegisterRequestString(csr, callerName, REQUEST_VS_NAME_KEY);
			returnArray[1] = extractRegisterRequestString(csr, callerName, REQUEST_OLD_CONN_SVC_NAME_KEY);
			returnArray[2] = extractRegisterRequestString(csr, callerName, REQUEST_NEW_CONN_SVC_NAME_KEY);
			returnArray[3] = extractRegisterRequestString(csr, callerName, REQUEST_CONN_SVC_PKG_NAME_KEY);
		} finally {
			if (csr != null) {
				csr.destroy();
			}
		}
		return returnArray;
	}
	
	/**
	 * Unlike the list variant, the output key is passed in, so one converter serves register,
	 * unregister and rename.
	 */
	private static void responseIntoPipeline(IDataCursor inCursor, String inKey, GenericConnServiceResponse inResponse) {
		IData responseData = response2Data(inResponse);
		IDataUtil.put(inCursor, inKey, responseData);
	}

	private static IData response2Data(GenericConnServiceResponse inResponse) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			IDataUtil.put(csr, RESPONSE_STATUS_KEY, inResponse.isStatusPassed());
			IDataUtil.put(csr, RESPONSE_ERR_MSG_KEY, inResponse.getErrorMessage());
			IData[] polInfosData = infos2Data(inResponse.getAffectedPolicies());
			IDataUtil.put(csr, RESPONSE_POL_INFOS_KEY, polInfosData);
		} finally {
			if (csr != null) {
				csr.destroy();
			}
		}
		return returnData;
	}

	/**
	 * Iterates the collection in its own iteration order, sizing the array from size() first.
	 */
	private static IData[] infos2Data(Collection<AffectedPolicyInfo> inInfos) {
		IData[] returnArray = new IData[inInfos.size()];
		int ndx = 0;
		for (AffectedPolicyInfo nextInfo : inInfos) {
			returnArray[ndx++] = info2Data(nextInfo);
		}
		return returnArray;
	}

	/**
	 * Type and scope are stored as their toString text, so both must be non-null.
	 */
	private static IData info2Data(AffectedPolicyInfo inInfo) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			IDataUtil.put(csr, POL_INFO_NAME_KEY, inInfo.getName());
			IDataUtil.put(csr, POL_INFO_TYPE_KEY, inInfo.getType().toString());
			IDataUtil.put(csr, POL_INFO_SCOPE_KEY, inInfo.getScope().toString());
		} finally {
			if (csr != null) {
				csr.destroy();
			}
		}
		return returnData;
	}
	
}
