/*
 * Serves as the static entry point for update, remove, replace and ping requests that arrive as
 * IData documents. The first three read a payload document under an operation-specific key and
 * wrap it in a SimpleDeploymentPayload. They copy its six request lists into one
 * ConsolidatedRequests, hand that to the shared DeploymentCoordinator, and write the converted
 * responses back into the same input document under a med:-prefixed response key. Ping instead
 * reads med:ping, then med:pingInput, then med:type, and answers with target name, package version
 * and an OK or FAIL status. Every public method opens one cursor on the input, destroys it in a
 * finally block, and traces entry and exit.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveResponse;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;

/**
 * Controls the deployment calls for the Policy Gateway Integration Server
 * package.
 * 
 */

public class DeploymentController {
	/**
	 * Shared by every static method here, both for logging and for building localized message text
	 * through newMessage.
	 */
	static PGLoggingResources LOG_RES = new PGLoggingResources(
			DeploymentController.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	
	/**
	 * Every key carries the med: prefix, so PING_OUT_KEY resolves to "med:pingOutput". A ping
	 * answer nests med:pingResponse, then med:pingOutput, then the target name, version, status
	 * code and status message keys.
	 */
	private static final String
		KEY_PREFIX = "med:",
		UPDATE_RESP_KEY = KEY_PREFIX + "updateResponse",
		REMOVE_RESP_KEY = KEY_PREFIX + "removeResponse",
		REPLACE_RESP_KEY = KEY_PREFIX + "replaceResponse",
		PING_KEY = KEY_PREFIX + "ping",
		PING_IN_KEY = KEY_PREFIX + "pingInput",
		PING_TYPE_KEY = KEY_PREFIX + "type",
		PING_RESP_KEY = KEY_PREFIX + "pingResponse",
		PING_OUT_KEY = KEY_PREFIX + "pingOutput",
		PING_VERSION_KEY = KEY_PREFIX + "version",
		PING_TARGET_NAME_KEY = KEY_PREFIX + "targetName",
		STATUS_CODE_KEY = KEY_PREFIX + "statusCode",
		STATUS_MSG_KEY = KEY_PREFIX + "statusMessage";
	
	/**
	 * Message keys for the ping status text; the failure key takes one parameter, which is the
	 * nested error message.
	 */
	private static final String
		PING_OK_MSG_KEY = "0050.0532",
		PING_FAIL_MSG_KEY = "0050.0533";
	
	/**
	 * Obtained once when the class loads; every update, remove and replace call goes through this
	 * single coordinator instance.
	 */
	private static DeploymentCoordinator DEPLOY_HELPER = DeploymentCoordinator.getInstance();
	
	/**
	 * Private constructor to prevent instantiation.
	 */
	private DeploymentController() {
	}
	
	/**
	 * Processes the update payload found under the top-level update key of the
	 * incoming document. The extracted requests are handed to the deployment
	 * coordinator, and the consolidated responses are added to the incoming
	 * document under the med:updateResponse key.
	 * 
	 * @param inData IData -- the incoming document.
	 * @return IData -- the incoming document, enriched with the response
	 *         information.
	 * @throws IllegalArgumentException
	 * @throws ServiceException if the payload could not be processed.
	 */
	public static IData update(IData inData)
			throws IllegalArgumentException, ServiceException {
		// The guard avoids building the parameter array when trace logging is off; the same entry
		// trace key is used by all four operations, told apart by the first parameter.
		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = { "update", inData };
			LOG_RES.logger().trace("0050.0511", params);
		}

		// One cursor serves both the payload lookup and the later insertion of the response, so
		// both act on the same input document.
		IDataCursor csr = inData.getCursor();

		try {
			DeploymentPayload deployPayload = extractPayload(csr,
					SimpleDeploymentPayload.getTopLevelUpdateKey());
			
			// If the payload holds no requests of any kind, respData comes back as an empty
			// document rather than null, and it is still inserted.
			IData respData = processPayload(deployPayload);

			// insertAfter adds a new entry rather than overwriting, so the response sits beside
			// the original payload, which stays in the document.
			csr.insertAfter(UPDATE_RESP_KEY, respData);
		} catch (Throwable t) {
			Object[] params = { "update", t.getClass().getName(),
					t.getLocalizedMessage() };
			LOG_RES.logger().error("0050.0510", params, t);
			throw new ServiceException(t);
		} finally {
			// Runs on both success and failure, so the cursor is released even when the
			// ServiceException propagates.
			csr.destroy();
		}

		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = { "update", inData };
			LOG_RES.logger().trace("0050.0512", params);
		}

		// The same instance that came in, now mutated in place; the exit trace above is skipped
		// when an exception was thrown.
		return inData;
	}

	/**
	 * Processes the remove payload found under the top-level remove key of the
	 * incoming document. The extracted requests are handed to the deployment
	 * coordinator, and the consolidated responses are added to the incoming
	 * document under the med:removeResponse key.
	 * 
	 * @param inData IData -- the incoming document.
	 * @return IData -- the incoming document, enriched with the response
	 *         information.
	 * @throws IllegalArgumentException
	 * @throws ServiceException if the payload could not be processed.
	 */
	public static IData remove(IData inData)
			throws IllegalArgumentException, ServiceException {
		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = { "remove", inData };
			LOG_RES.logger().trace("0050.0511", params);
		}

		IDataCursor csr = inData.getCursor();

		try {
			// Same flow as update, differing only in the top-level payload key read and in writing
			// the result under med:removeResponse.
			DeploymentPayload deployPayload = extractPayload(csr,
					SimpleDeploymentPayload.getTopLevelRemoveKey());
			
			IData respData = processPayload(deployPayload);

			csr.insertAfter(REMOVE_RESP_KEY, respData);
		} catch (Throwable t) {
			Object[] params = { "remove", t.getClass().getName(),
					t.getLocalizedMessage() };
			LOG_RES.logger().error("0050.0510", params, t);
			throw new ServiceException(t);
		} finally {
			csr.destroy();
		}

		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = { "remove", inData };
			LOG_RES.logger().trace("0050.0512", params);
		}

		return inData;
	}

	/**
	 * Processes the replace payload found under the top-level replace key of
	 * the incoming document. The extracted requests are handed to the
	 * deployment coordinator, and the consolidated responses are added to the
	 * incoming document under the med:replaceResponse key.
	 * 
	 * @param inData IData -- the incoming document.
	 * @return IData -- the incoming document, enriched with the response
	 *         information.
	 * @throws IllegalArgumentException
	 * @throws ServiceException if the payload could not be processed.
	 */
	public static IData replace(IData inData)
			throws IllegalArgumentException, ServiceException {
		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = { "replace", inData };
			LOG_RES.logger().trace("0050.0511", params);
		}

		IDataCursor csr = inData.getCursor();

		try {
			// Same flow as update, differing only in the top-level payload key read and in writing
			// the result under med:replaceResponse.
			DeploymentPayload deployPayload = extractPayload(csr,
					SimpleDeploymentPayload.getTopLevelReplaceKey());
			
			IData respData = processPayload(deployPayload);

			csr.insertAfter(REPLACE_RESP_KEY, respData);
		} catch (Throwable t) {
			Object[] params = { "replace", t.getClass().getName(),
					t.getLocalizedMessage() };
			LOG_RES.logger().error("0050.0510", params, t);
			throw new ServiceException(t);
		} finally {
			csr.destroy();
		}

		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = { "replace", inData };
			LOG_RES.logger().trace("0050.0512", params);
		}

		return inData;
	}
	
	/**
	 * Returns a status message as the response to its invocation.
	 * 
	 * Input: The input is expected to be an IData document, using the
	 * following keys:
	 * <ul>
	 * <li>med:ping (<i>required</i>, containing the med:pingInput key)</li>
	 * <li>med:pingInput (<i>required</i>)</li>
	 * <li>med:type (<i><b>optional</b></i>)</li>
	 * </ul>
	 * Output: the incoming document, with an added med:pingResponse document
	 * holding a med:pingOutput document with the target name, version, status
	 * code ("OK" or "FAIL") and status message.
	 * 
	 * @param inData IData -- the incoming document.
	 * @return IData -- the incoming document, enriched with the ping response.
	 */
	public static IData ping(IData inData) {
		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = { "ping", inData };
			LOG_RES.logger().trace("0050.0511", params);
		}

		// Unlike the other three operations, ping does not throw: failures become a FAIL response
		// in the returned document.
		IDataCursor csr = inData.getCursor();

		try {
			String type = extractPingType(csr);
			// createPingResponse builds the whole output before inserting anything, so a failure
			// inside it leaves nothing behind and the catch adds only the FAIL response, not both.
			createPingResponse(csr, type);
		} catch (Throwable t) {
			Object[] params = { "ping", t.getClass().getName(),
					t.getLocalizedMessage() };
			LOG_RES.logger().error("0050.0510", params, t);
			// A missing med:ping or med:pingInput therefore yields a med:pingResponse with status
			// code FAIL, empty target name and version, and a status message built from the
			// exception.
			populatePingErrorMessage(t, csr);
		} finally {
			csr.destroy();
		}

		if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = { "ping", inData };
			LOG_RES.logger().trace("0050.0512", params);
		}

		return inData;
	}

	private static DeploymentPayload extractPayload(IDataCursor inCursor, String inPayloadKey)
			throws Exception {
		// An absent payload key raises IllegalArgumentException with a localized message.
		DeploymentPayload returnPayload = null;
		// A key present but holding something other than a document is treated here the same as an
		// absent key.
		IData topData = IDataUtil.getIData(inCursor, inPayloadKey);

		if (topData != null) {
			returnPayload = new SimpleDeploymentPayload(topData, inPayloadKey);
		} else {
			Object[] params = { "extractPayload", inPayloadKey };
			LocalizedMessage msg = LOG_RES.newMessage("0050.0517", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		
		return returnPayload;
	}
	
	private static IData processPayload(DeploymentPayload inPayload) {
		// Requests are copied out of the payload, processed together in one coordinator call, and
		// the consolidated responses are converted back to IData.
		ConsolidatedRequests requests = requestsFrom(inPayload);
		ConsolidatedResponses responses =
				DEPLOY_HELPER.processRequests(requests);
		return createOutput(responses);
	}
	
	/**
	 * Adds the six request kinds in a fixed order: service deploys, consumer updates,
	 * registered-name updates, service undeploys, consumer removes, registered-name removes. The
	 * payload getters return fresh copies of their lists, so nothing here aliases the payload's
	 * internal state; an empty category simply adds nothing.
	 */
	private static ConsolidatedRequests requestsFrom(DeploymentPayload inPayload) {
		ConsolidatedRequests returnRequests = new ConsolidatedRequests();
		
		for (VirtualServiceDeployInput vsRequest : inPayload.getServiceDeployRequests()) {
			returnRequests.addVirtualServiceDeployRequest(vsRequest);
		}
		
		for (ConsumerApplicationUpdateInput caRequest :
				inPayload.getConsumerUpdateRequests()) {
			returnRequests.addConsumerApplicationUpdateRequest(caRequest);
		}

		for (RegisteredConsumerNamesUpdateInput rcnRequest :
				inPayload.getRegisteredConsumerNamesUpdateRequests()) {
			returnRequests.addRegisteredConsumerNamesUpdateRequest(rcnRequest);
		}
		
		for (VirtualServiceUndeployInput vsRequest :
			inPayload.getServiceUndeployRequests()) {
			returnRequests.addVirtualServiceUndeployRequest(vsRequest);
		}

		for (ConsumerApplicationRemoveInput caRequest :
				inPayload.getConsumerRemoveRequests()) {
			returnRequests.addConsumerApplicationRemoveRequest(caRequest);
		}

		for (RegisteredConsumerNamesRemoveInput rcnRequest :
				inPayload.getRegisteredConsumerNamesRemoveRequests()) {
			returnRequests.addRegisteredConsumerNamesRemoveRequest(rcnRequest);
		}

		return returnRequests;
	}
	
	/**
	 * The three adders share one cursor on the new document, so their entries appear in the order
	 * services, consumer applications, registered consumer names.
	 */
	private static IData createOutput(ConsolidatedResponses inResponses) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		
		try {
			addServicesResponseData(inResponses, csr);
			addConsumerAppsResponseData(inResponses, csr);
			addRegisteredConsumerNamesResponseData(inResponses, csr);
		} finally {
			csr.destroy();
		}
		
		return returnData;
	}
	
	private static void addServicesResponseData(ConsolidatedResponses inResponses, IDataCursor inCursor) {
		Collection<VirtualServiceDeployResponse> deployResponses =
				inResponses.getVirtualServiceDeployResponses();
		Collection<VirtualServiceUndeployResponse> undeployResponses =
				inResponses.getVirtualServiceUndeployResponses();
		
		// The converter receives both collections even when only one has entries, so it may get a
		// null or empty one alongside a filled one. When both are empty, no keys are written and
		// only a debug message is logged.
		if (neitherNullNorEmpty(deployResponses) ||
				neitherNullNorEmpty(undeployResponses)) {
			ServicesSimplePayloadConverter.responsesToIData(
					deployResponses, undeployResponses, inCursor);
		} else {
			LOG_RES.logger().debug("0050.0524");
		}
	}
	
	private static void addConsumerAppsResponseData(ConsolidatedResponses inResponses, IDataCursor inCursor) {
		Collection<ConsumerApplicationUpdateResponse> updateResponses =
				inResponses.getConsumerApplicationUpdateResponses();
		Collection<ConsumerApplicationRemoveResponse> removeResponses =
				inResponses.getConsumerApplicationRemoveResponses();
		
		// Same rule as for services: convert if either list has entries, otherwise log at debug
		// and add nothing.
		if (neitherNullNorEmpty(updateResponses) ||
				neitherNullNorEmpty(removeResponses)) {
			ConsumerAppsSimplePayloadConverter.responsesToIData(
					updateResponses, removeResponses, inCursor);
		} else {
			LOG_RES.logger().debug("0050.0525");
		}
	}
	
	private static void addRegisteredConsumerNamesResponseData(ConsolidatedResponses inResponses, IDataCursor inCursor) {
		Collection<RegisteredConsumerNamesUpdateResponse> updateResponses =
				inResponses.getRegisteredConsumerNamesUpdateResponses();
		Collection<RegisteredConsumerNamesRemoveResponse> removeResponses =
				inResponses.getRegisteredConsumerNamesRemoveResponses();
		
		// Same rule again, with its own debug message key for the empty case.
		if (neitherNullNorEmpty(updateResponses) ||
				neitherNullNorEmpty(removeResponses)) {
			RegisteredConsumerNamesSimplePayloadConverter.responsesToIData(
					updateResponses, removeResponses, inCursor);
		} else {
			LOG_RES.logger().debug("0050.0534");
		}
	}
	
	/**
	 * Walks two levels, med:ping and then med:pingInput inside it. Either level missing is logged
	 * and raised as an IllegalArgumentException; a missing med:type is allowed and returns null.
	 */
	private static String extractPingType(IDataCursor inCursor)
			throws IllegalArgumentException {
		String returnType = null;
		IData requestData = IDataUtil.getIData(inCursor, PING_KEY);
		
		if (requestData == null) {
			Object[] params = { "ping", PING_KEY };
			LOG_RES.logger().error("0050.0517", params);
			LocalizedMessage msg = LOG_RES.newMessage("0050.0517", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		
		// This cursor is opened before the try so the finally can always destroy it. The inner
		// cursor is destroyed only if it was created, which it is not when med:pingInput is
		// absent.
		IDataCursor requestCsr = requestData.getCursor();
		IDataCursor inputCsr = null;
		
		try {
			IData inputData =
					IDataUtil.getIData(requestCsr, PING_IN_KEY);
			
			if (inputData == null) {
				Object[] params = { "ping", PING_IN_KEY };
				LOG_RES.logger().error("0050.0517", params);
				LocalizedMessage msg = LOG_RES.newMessage("0050.0517", params);
				throw new IllegalArgumentException(msg.getMessage());
			}
			
			inputCsr = inputData.getCursor();
			returnType = IDataUtil.getString(inputCsr, PING_TYPE_KEY);
		} finally {
			requestCsr.destroy();
			
			if (inputCsr != null) {
				inputCsr.destroy();
			}
		}
		
		return returnType;
	}
	
	/**
	 * Builds the same med:pingResponse to med:pingOutput nesting as a successful ping, so callers
	 * can read the status code from one place in either case.
	 */
	private static void populatePingErrorMessage(Throwable inExcept,
			IDataCursor inCursor) {
		IData respData = IDataFactory.create();
		IDataCursor respCsr = respData.getCursor();
		IData msgData = createErrorMessagesData("ping", inExcept);

		try {
			respCsr.insertAfter(PING_OUT_KEY, msgData);
		} finally {
			respCsr.destroy();
		}
		
		inCursor.insertAfter(PING_RESP_KEY, respData);
	}
	
	private static IData createErrorMessagesData(String inOperation,
			Throwable inExcept) {
		IData returnData = IDataFactory.create();
		IDataCursor returnCsr = returnData.getCursor();

		try {
			// Target name and version are set to empty strings on failure so the output carries
			// the same four keys as a success.
			returnCsr.insertAfter(PING_TARGET_NAME_KEY, "");
			returnCsr.insertAfter(PING_VERSION_KEY, "");
			returnCsr.insertAfter(STATUS_CODE_KEY, "FAIL");
			returnCsr.insertAfter(STATUS_MSG_KEY,
					getPingFailedStatusMessage(inExcept));
		} finally {
			returnCsr.destroy();
		}
		
		return returnData;
	}
	
	/**
	 * The output document is fully built before the single insert into the caller's document at
	 * the end.
	 */
	private static void createPingResponse(IDataCursor inCursor, String inType) {
		IData outData = IDataFactory.create();
		IDataCursor outCsr = outData.getCursor();
		
		try {
			// inType is handed on as passed, and it may be null.
			outCsr.insertAfter(PING_OUT_KEY, createPingOutput(inType));
		} finally {
			outCsr.destroy();
		}

		inCursor.insertAfter(PING_RESP_KEY, outData);
	}
	
	private static IData createPingOutput(String inType) {
		IData returnData = IDataFactory.create();
		IDataCursor returnCsr = returnData.getCursor();

		try {
			// Target name comes from the PolicyGateway singleton, not from the request.
			String targetName =
					PolicyGateway.getInstance().getTargetName();
			returnCsr.insertAfter(PING_TARGET_NAME_KEY, targetName);

			String version = getManifestVersion();
			returnCsr.insertAfter(PING_VERSION_KEY, version);
			returnCsr.insertAfter(STATUS_CODE_KEY, "OK");
			returnCsr.insertAfter(STATUS_MSG_KEY,
					getPingSucceededStatusMessage());
		} finally {
			returnCsr.destroy();
		}
		
		return returnData;
	}
	
	private static String getManifestVersion() {
		String version = null;
		// The version is read from the manifest of an installed server package looked up by name
		// through the PackageManager.
		Manifest wmManifest = PackageManager.getManifest("WmMediator");

		version = wmManifest.getVersion();
		
		// A manifest without a version yields an empty string, so the version key is never written
		// with a null value by this method.
		return (version == null) ? "" : version;
	}
	
	private static String getPingSucceededStatusMessage() {
		return LOG_RES.newMessage(PING_OK_MSG_KEY).getMessage();
	}
	
	/**
	 * Nests one message inside another: the error message built from operation, exception class
	 * and exception text becomes the single parameter of the ping failure message.
	 */
	private static String getPingFailedStatusMessage(Throwable inExcept) {
		LocalizedMessage exceptMsg = createErrorMessage("ping", inExcept);
		Object[] param = { exceptMsg.getMessage() };
		return LOG_RES.newMessage(PING_FAIL_MSG_KEY, param).getMessage();
	}
	
	private static LocalizedMessage createErrorMessage(String inOperation,
			Throwable inExcept) {
		// Reuses the same message key as the error logs in the public methods, so the status text
		// matches what was logged. For example, an IllegalArgumentException gives the parameters
		// "ping", "java.lang.IllegalArgumentException" and its localized message.
		Object[] params = { inOperation, inExcept.getClass().getName(),
				inExcept.getLocalizedMessage() };
		return LOG_RES.newMessage("0050.0510", params);
	}
	
	private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}
}
