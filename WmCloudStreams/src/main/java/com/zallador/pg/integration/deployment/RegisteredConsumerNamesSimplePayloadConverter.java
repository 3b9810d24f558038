package com.zallador.pg.integration.deployment;

import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.HashSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Converter between the model of Registered Consumer Names and the simple IData payload format.
 *
 */
public class RegisteredConsumerNamesSimplePayloadConverter {
    /**
     * This is the same logging resources object as DeploymentPayload's, so every message code
     * logged here is resolved through it.
     */
    static final PGLoggingResources LOG_RES = DeploymentPayload.LOG_RES;

    /**
     * Prefix used in keys to various IData field names in the payload.
     */
    protected static final String KEY_PREFIX = "med:";

    /**
     * Key for RegisteredConsumerNames details within an update details element.
     */
    protected static final String REG_CONS_UPDATE_KEY = KEY_PREFIX + "registeredConsumerNames";

    /**
     * Key for RegisteredConsumerNames elements.
     */
    protected static final String REG_CONS_DETAILS_KEY = KEY_PREFIX + "registerUpdateInfo";

    /**
     * Key for service name within RegisteredConsumerNames details element.
     */
    protected static final String REG_CONS_SVC_NAME_KEY = KEY_PREFIX + "serviceName";

    /**
     * Key for modified date within RegisteredConsumerNames details element.
     */
    protected static final String REG_CONS_MOD_DATE_KEY = KEY_PREFIX + "modifiedDate";

    /**
     * Key for consumer names within RegisteredConsumerNames element.
     */
    protected static final String REG_CONS_CONSUMER_NAMES_KEY = KEY_PREFIX + "consumerNames";

    /**
     * Key for individual consumer names strings in the registered consumer names element.
     */
    protected static final String REG_CONS_CONS_NAME_KEY = KEY_PREFIX + "name";

    /**
     * Key for registation information details within a removal request details element.
     */
    protected static final String REG_CONS_REMOVE_KEY = KEY_PREFIX + "registeredConsumerNames";

    /**
     * Key for RegisteredConsumerNames elements within removal request.
     */
    protected static final String REG_CONS_REMOVE_DETAILS_KEY = KEY_PREFIX + "registerRemoveInfo";

    /**
     * Key for service name within RegisteredConsumerNames removal element.
     */
    protected static final String REG_CONS_REMOVE_SVC_NAME_KEY = KEY_PREFIX + "serviceName";

    /**
     * Key for consumer names within RegisteredConsumerNames element of removal.
     */
    protected static final String REG_CONS_REMOVE_CONSUMER_NAMES_KEY = KEY_PREFIX + "consumerNames";

    /**
     * Key for individual consumer names strings within the registered consumer names element of removal.
     */
    protected static final String REG_CONS_REMOVE_CONS_NAME_KEY = KEY_PREFIX + "name";

    /**
     * Key for registration responses element within output element.
     */
    protected static final String REG_CONS_RESP_OUT_KEY = KEY_PREFIX + "registerResponses";

    /**
     * Key for one registration response element within registration respones list within output element.
     */
    protected static final String ONE_REG_CONS_RESP_KEY = KEY_PREFIX + "returnInfo";

    /**
     * Key within one registration response element for service name.
     */
    protected static final String REG_CONS_RESP_SVC_NAME_KEY = KEY_PREFIX + "serviceName";

    /**
     * Key within one registration response element for consumer names element.
     */
    protected static final String REG_CONS_RESP_CONSUMER_NAMES_KEY = KEY_PREFIX + "consumerNames";

    /**
     * Key within one registration response element for individual consumer name string.
     */
    protected static final String REG_CONS_RESP_CONS_NAME_KEY = KEY_PREFIX + "name";

    /**
     * Key for the registered consumer names element of a replace request.
     */
    protected static final String REG_CONS_REPLACE_KEY = KEY_PREFIX + "registeredConsumerNames";

    /**
     * Key for the per-service details elements of a replace request.
     */
    protected static final String REG_CONS_REPLACE_DETAILS_KEY = KEY_PREFIX + "registerReplaceInfo";

    /**
     * Key for service name within a replace details element.
     */
    protected static final String REG_CONS_REPLACE_SVC_NAME_KEY = KEY_PREFIX + "serviceName";

    /**
     * Key for consumer names within a replace details element.
     */
    protected static final String REG_CONS_REPLACE_CONSUMER_NAMES_KEY = KEY_PREFIX + "consumerNames";

    /**
     * Key for individual consumer name strings within the consumer names element of a replace request.
     */
    protected static final String REG_CONS_REPLACE_CONS_NAME_KEY = KEY_PREFIX + "name";

    /**
     * Key for statusCode within a deploy response element.
     */
    protected static final String STATUS_CODE_KEY = KEY_PREFIX + "statusCode";

    /**
     * Key for statusMessage within a deploy response element.
     */
    protected static final String STATUS_MSG_KEY = KEY_PREFIX + "statusMessage";

    /**
     * Extract a collection of registered consumer names update request objects from an IData cursor.
     * <p>
     * The expected structure is:
     * </p>
     * <ul>
     * <li>A <code>med:registeredConsumerNames</code> element holding optional
     * <code>med:registerUpdateInfo</code> elements, one for each service.</li>
     * <li>Each <code>med:registerUpdateInfo</code> element has a <code>med:serviceName</code> value,
     * an optional <code>med:modifiedDate</code> value and a <code>med:consumerNames</code> element.</li>
     * <li>Each <code>med:consumerNames</code> element contains <code>med:name</code> values, each
     * bearing one consumer name.</li>
     * </ul>
     *
     * @param inCursor Cursor for examining input data.
     * @param inTarget Collection to which to add discovered registered consumer names update request objects.
     * @throws IllegalArgumentException Upon missing consumer names in an update element.
     * @throws DatatypeConfigurationException Upon error in a Gregorian calendar date element
     * in the payload.
     */
    public static void iDataToUpdateRequests(IDataCursor inCursor, Collection<RegisteredConsumerNamesUpdateInput> inTarget)
        throws IllegalArgumentException, DatatypeConfigurationException {
        // REG_CONS_UPDATE_KEY, REG_CONS_REMOVE_KEY and REG_CONS_REPLACE_KEY are all
        // "med:registeredConsumerNames". Only the per-service key beneath the wrapper tells the
        // operations apart; here that key is "med:registerUpdateInfo".
        IData namesData = IDataUtil.getIData(inCursor, REG_CONS_UPDATE_KEY);
        // A missing wrapper is not an error. It is logged at debug level and nothing is added to
        // inTarget.
        if (namesData == null) {
            LOG_RES.logger().debug("0050.0536");
        } else {
            IDataCursor namesCsr = namesData.getCursor();
            try {
                IData[] allDetails = IDataUtil.getIDataArray(namesCsr, REG_CONS_DETAILS_KEY);
                // A wrapper without any update details also adds nothing. A replace request treats
                // the same case as a removal of every registered service.
                if (allDetails != null) {
                    // If a later element throws, requests from earlier elements stay in inTarget,
                    // so the caller gets a partly filled collection along with the exception.
                    extractUpdateDetails(allDetails, inTarget);
                }
            } finally {
                // The cursor is destroyed in finally so it is released even when an element fails
                // to decode.
                if (namesCsr != null) {
                    namesCsr.destroy();
                }
            }
        }
    }

    /**
     * Extract a collection of registered consumer names removal request objects from an IData cursor.
     * <p>
     * The expected structure is:
     * </p>
     * <ul>
     * <li>A <code>med:registeredConsumerNames</code> element holding optional
     * <code>med:registerRemoveInfo</code> elements, one for each service.</li>
     * <li>Each <code>med:registerRemoveInfo</code> element has a <code>med:serviceName</code> value
     * and a <code>med:consumerNames</code> element.</li>
     * <li>Each <code>med:consumerNames</code> element contains <code>med:name</code> values, each
     * bearing one consumer name to remove from that service.</li>
     * </ul>
     *
     * @param inCursor Cursor for examining input data.
     * @param inTarget Collection to which to add discovered registered consumer names removal request objects.
     * @throws IllegalArgumentException Upon missing consumer names in a removal element.
     */
    public static void iDataToRemoveRequests(IDataCursor inCursor, Collection<RegisteredConsumerNamesRemoveInput> inTarget)
        throws IllegalArgumentException {
        // A missing wrapper is logged at debug level and adds nothing; it does not imply any
        // removal.
        IData namesData = IDataUtil.getIData(inCursor, REG_CONS_REMOVE_KEY);
        if (namesData == null) {
            LOG_RES.logger().debug("0050.0537");
        } else {
            IDataCursor namesCsr = namesData.getCursor();
            try {
                // get all request details for all services
                IData[] allDetails = IDataUtil.getIDataArray(namesCsr, REG_CONS_REMOVE_DETAILS_KEY);
                // Absent removal details add nothing. Only the replace operation turns this case
                // into a removal of every service.
                if (allDetails != null) {
                    extractRemoveDetails(allDetails, inTarget);
                }
            } finally {
                if (namesCsr != null) {
                    namesCsr.destroy();
                }
            }
        }
    }

    /**
     * Extract a collection of update request objects and a collection of removal objects from an IData cursor
     * describing replace requests.
     * <p>
     * A replacement request uses the same structure as
     * {@link #iDataToUpdateRequests(IDataCursor, Collection)}, with <code>med:registerReplaceInfo</code>
     * as the per-service element.
     * </p>
     * <p>
     * If the request contains no <code>med:registerReplaceInfo</code> elements at all, a removal
     * request object is added for every service that is currently registered.
     * </p>
     * <p>
     * A <code>med:registerReplaceInfo</code> element without any consumer names yields a removal
     * request for that service; otherwise a replacing update request is added.
     * </p>
     *
     * @param inCursor Cursor for examining input data.
     * @param inUpdateTarget Collection to which to add discovered registered consumer names update
     * request objects.
     * @param inRemoveTarget Collection to which to add discovered registered consumer names removal
     * request objects.
     * @throws IllegalArgumentException Upon missing consumer names in a replace element.
     * @throws DatatypeConfigurationException Upon error in a Gregorian calendar date element
     * in the payload.
     */
    public static void iDataToReplaceRequests(IDataCursor inCursor,
        Collection<RegisteredConsumerNamesUpdateInput> inUpdateTarget, Collection<RegisteredConsumerNamesRemoveInput> inRemoveTarget)
        throws IllegalArgumentException, DatatypeConfigurationException {
        // An absent wrapper does nothing. A present wrapper with no "med:registerReplaceInfo"
        // elements asks to clear every registered service.
        IData namesData = IDataUtil.getIData(inCursor, REG_CONS_REPLACE_KEY);
        if (namesData == null) {
            LOG_RES.logger().debug("0050.0541");
        } else {
            IDataCursor namesCsr = namesData.getCursor();
            try {
                IData[] allDetails = IDataUtil.getIDataArray(namesCsr, REG_CONS_REPLACE_DETAILS_KEY);
                // Substituting an empty array instead of skipping is what sends this case to
                // removeRequestsForAll in extractReplaceDetails.
                if (allDetails == null) {
                    allDetails = new IData[0];
                }
                extractReplaceDetails(allDetails, inUpdateTarget, inRemoveTarget);
            } finally {
                if (namesCsr != null) {
                    namesCsr.destroy();
                }
            }
        }
    }

    /**
     * Convert a collection of update responses and a collection of remove responses together into an output
     * IData suitable for return by an IS service.
     *
     * @param inUpdateResponses Collection of update responses.
     * @param inRemoveResponses Collection of remove responses.
     * @param inCursor Cursor to which to insert output data.
     */
    public static void responsesToIData(Collection<RegisteredConsumerNamesUpdateResponse> inUpdateResponses,
        Collection<RegisteredConsumerNamesRemoveResponse> inRemoveResponses, IDataCursor inCursor) {
        // convert each collections into collecitons of idatas
        Collection<IData> responseDatas = new HashSet<IData>();
        // A HashSet has no defined iteration order, so the output entries need not follow the
        // input order or keep updates before removals. Both collections must be non-null because
        // each is iterated directly.
        convertUpdateResponses(inUpdateResponses, responseDatas);
        convertRemoveResponses(inRemoveResponses, responseDatas);
        // create and populate the big casserole
        IData respData = combineResponseData(responseDatas);
        // The entry goes in after the cursor's current position, so the caller decides where it
        // lands. It holds every response as one array under "med:returnInfo".
        inCursor.insertAfter(REG_CONS_RESP_OUT_KEY, respData);
    }

    /**
     * Extract an array of update requests from a collection of IDatas describing updates to registered
     * consumer names .
     *
     * @param inArray Array of IDatas describing update requests to registered consumer names of services.
     * @param inTarget Collection to which to add discovered update request objects.
     * @throws IllegalArgumentException Upon missing consumer names.
     * @throws DatatypeConfigurationException Upon error in decoding a Gregorian calendar date.
     */
    private static void extractUpdateDetails(IData[] inArray, Collection<RegisteredConsumerNamesUpdateInput> inTarget)
        throws IllegalArgumentException, DatatypeConfigurationException {
        // Each element yields exactly one request; an empty array adds nothing.
        for (IData nextData : inArray) {
            RegisteredConsumerNamesUpdateInput updateRequest = extractUpdateDetails(nextData);
            inTarget.add(updateRequest);
        }
    }

    /**
     * Extract a single consumer names update request from a single IData describing an update to registered
     * consumer names for a service.
     *
     * @param inData IData describing an update to registered consumer names for a service.
     * @return Single consumer names update request decoded from input IData.
     * @throws IllegalArgumentException Upon missing consumer names.
     * @throws DatatypeConfigurationException Upon error in decoding a Gregorian calendar date.
     */
    private static RegisteredConsumerNamesUpdateInput extractUpdateDetails(IData inData)
        throws IllegalArgumentException, DatatypeConfigurationException {
        RegisteredConsumerNamesUpdateInput returnRequest = null;
        IDataCursor csr = inData.getCursor();
        try {
            returnRequest = new RegisteredConsumerNamesUpdateInput();
            // A missing "med:serviceName" produces a request whose service name is null.
            RegisteredConsumerNames namesObj = extractNamesObject(csr);
            returnRequest.setServiceName(namesObj.getServiceName());
            returnRequest.setModified(namesObj.getModified());
            returnRequest.setConsumerNames(namesObj.getConsumerNames());
        } finally {
            csr.destroy();
        }
        return returnRequest;
    }

    /**
     * Extract a registered consumer names object from an IData cursor holding a service name,
     * an optional modification date and a consumer names structure.
     *
     * @param inCursor Cursor for examining input data.
     * @return Registered consumer names object described by input cursor.
     * @throws IllegalArgumentException Upon missing consumer names.
     * @throws DatatypeConfigurationException Upon error in decoding a Gregorian calendar date.
     */
    private static RegisteredConsumerNames extractNamesObject(IDataCursor inCursor)
        throws IllegalArgumentException, DatatypeConfigurationException {
        RegisteredConsumerNames returnNames = null;

        // The service name is read first so the debug log in extractConsumerNames can name the
        // service whose names are missing.
        String svcName = extractServiceName(inCursor, REG_CONS_SVC_NAME_KEY);
        // a list of consumer names is required wrapped inside a consumer names element
        String[] nameStrings = extractConsumerNames(inCursor, REG_CONS_CONSUMER_NAMES_KEY, REG_CONS_CONS_NAME_KEY, svcName);
        // Null means either the "med:consumerNames" element or its "med:name" array is absent. An
        // empty array passes this check and yields an object with no names.
        if (nameStrings == null) {
            // The parameters name the failing step and the missing key, for example
            // "extractConsumerNames" and "med:name".
            Object[] params = { "extractConsumerNames", REG_CONS_CONS_NAME_KEY };
            LOG_RES.logger().error("0050.0517", params);
            LocalizedMessage msg = LOG_RES.newMessage("0050.0517", params);
            throw new IllegalArgumentException(msg.getMessage());

        } else {
            returnNames = new RegisteredConsumerNames();
            returnNames.setServiceName(svcName);
            for (String nextConsumerName : nameStrings) {
                returnNames.addConsumerName(nextConsumerName);
            }

            // optional modification date
            String dateString = IDataUtil.getString(inCursor, REG_CONS_MOD_DATE_KEY);
            // The date is parsed after the names are filled in, so a bad date throws
            // DatatypeConfigurationException and the populated object is discarded.
            XMLGregorianCalendar modifiedDate = stringToCalendar(dateString);
            // Only a non-null result is stored; otherwise the object's own modification date is
            // left untouched.
            if (modifiedDate != null) {
                returnNames.setModified(modifiedDate);
            }
        }
        return returnNames;
    }

    /**
     * Extract a service name from the supplied cursor where it is found using the supplied key.
     *
     * @param inCursor Cursor over data where service name is expected to be found.
     * @param inKey Key for service name value.
     * @return Service name found at the supplied key or <code>null</code> if the key did not
     * reference a legitimate value.
     */
    private static String extractServiceName(IDataCursor inCursor, String inKey) {
        // Returns null when the key is absent, and that value is passed on unchanged.
        return IDataUtil.getString(inCursor, inKey);
    }

    /**
     * Extract a collection of consumer name strings from the supplied cursor.
     *
     * @param inCursor Cursor over data where consumer names are expected to be found.
     * @param inAllNamesKey Key of the element wrapping the consumer names strings.
     * @param inNameKey Relative key for consumer names strings
     * @param inSvcName Name of service, used primarily for debug logging
     * @return Array of consumer names strings decoded and extracted form input cursor.
     * Note that if the value was not referenced, this array will be <code>null</code>.
     */
    private static String[] extractConsumerNames(IDataCursor inCursor, String inAllNamesKey, String inNameKey, String inSvcName) {
        // The result stays null unless the wrapper element is present; callers use that null to
        // detect a missing names list.
        String[] returnNames = null;
        IData namesData = IDataUtil.getIData(inCursor, inAllNamesKey);
        if (namesData != null) {
            IDataCursor namesCursor = namesData.getCursor();
            try {
                // The result is also null when the wrapper exists but holds no "med:name" entry.
                returnNames = IDataUtil.getStringArray(namesCursor, inNameKey);
            } finally {
                // Destroyed in finally so the nested cursor is released even if reading the array
                // fails.
                namesCursor.destroy();
            }
        } else {
            LOG_RES.logger().debug("0050.0531", new Object[] { inSvcName });
        }
        return returnNames;
    }

    /**
     * Extract an array of removal requests from an array of IDatas each describing removal requests to registered
     * consumer names for a single service.
     *
     * @param inArray Array of IDatas describing removal requests to registered consumer names for a single service.
     * @param inTarget Collection to which to add discovered removal request objects.
     * @throws IllegalArgumentException Upon missing consumer names.
     */
    private static void extractRemoveDetails(IData[] inArray, Collection<RegisteredConsumerNamesRemoveInput> inTarget)
        throws IllegalArgumentException {
        // Each element yields one removal request. If an element throws, requests added before it
        // stay in inTarget.
        for (IData nextData : inArray) {
            RegisteredConsumerNamesRemoveInput removeRequest = extractRemoveDetails(nextData);
            inTarget.add(removeRequest);
        }
    }

    /**
     * Extract a single removal request from a single IData describing removal requests to registered
     * consumer names for a single service.
     *
     * @param inData Single IData describing removal requests to registered consumer names for a single service.
     * @return Remove request describing the input IData.
     * @throws IllegalArgumentException Upon missing consumer names.
     */
    private static RegisteredConsumerNamesRemoveInput extractRemoveDetails(IData inData)
        throws IllegalArgumentException {
        RegisteredConsumerNamesRemoveInput returnRequest = null;
        IDataCursor csr = inData.getCursor();
        try {
            returnRequest = new RegisteredConsumerNamesRemoveInput();
            // The service name is set first so it can be handed to extractConsumerNames for its
            // debug log.
            returnRequest.setServiceName(extractServiceName(csr, REG_CONS_REMOVE_SVC_NAME_KEY));

            String[] nameStrings = extractConsumerNames(csr, REG_CONS_REMOVE_CONSUMER_NAMES_KEY, REG_CONS_REMOVE_CONS_NAME_KEY, returnRequest.getServiceName());
            // A removal must list its names explicitly. A missing list is rejected here; it does
            // not mean "all names".
            if (nameStrings == null) {
                Object[] params = { "extractConsumerNames", REG_CONS_REMOVE_CONS_NAME_KEY };
                LOG_RES.logger().error("0050.0517", params);
                LocalizedMessage msg = LOG_RES.newMessage("0050.0517", params);
                throw new IllegalArgumentException(msg.getMessage());

            } else {
                // An empty array is accepted and produces a removal request that lists no names.
                returnRequest.addConsumerNames(nameStrings);
            }
        } finally {
            csr.destroy();
        }
        return returnRequest;
    }

    /**
     * Extract update and removal requests from an array of IDatas each describing a replace request
     * for the registered consumer names of a single service.
     *
     * @param inArray Array of IDatas describing replace requests to registered consumer names for a single service.
     * An empty array means a removal request for every currently registered service.
     * @param inUpdateTarget Collection to which to add discovered update request objects.
     * @param inRemoveTarget Collection to which to add discovered removal request objects.
     * @throws IllegalArgumentException Upon missing consumer names.
     * @throws DatatypeConfigurationException Upon error in decoding a Gregorian calendar date.
     */
    private static void extractReplaceDetails(IData[] inArray, Collection<RegisteredConsumerNamesUpdateInput> inUpdateTarget,
        Collection<RegisteredConsumerNamesRemoveInput> inRemoveTarget)
        throws IllegalArgumentException, DatatypeConfigurationException {
        // Sizes are taken before any additions so the trace logs show how many requests this call
        // added. For example, 2 before and 5 after means 3 new update requests.
        int startingUpdateRequestCount = inUpdateTarget.size();
        int startingRemoveRequestCount = inRemoveTarget.size();
        // An empty array means the request named no services at all. Every currently registered
        // service is then scheduled for removal.
        if (inArray.length == 0) { // empty array
            removeRequestsForAll(inRemoveTarget);
        } else {
            for (IData nextData : inArray) {
                // This throws on a missing names list, so one malformed element aborts the whole
                // replace, with earlier requests already added to the targets.
                RegisteredConsumerNames namesObj = extractNamesObject(nextData);
                // if no consumer names are present then a removal request is generated,
                // all details come from what is currently registered (if anything)
                if (hasNoConsumerNames(namesObj)) {
                    // The removal lists the names currently registered for the service, so
                    // replacing with nothing clears them.
                    RegisteredConsumerNamesRemoveInput removeRequest = createRemoveRequest(namesObj.getServiceName());
                    inRemoveTarget.add(removeRequest);
                } else {
                    RegisteredConsumerNamesUpdateInput updateRequest = updateRequestFromNames(namesObj);
                    // skips null requests
                    if (updateRequest != null) {
                        // Marks the update as a replacement of the service's names, unlike the
                        // plain updates built by iDataToUpdateRequests.
                        updateRequest.setReplacing(true);
                        inUpdateTarget.add(updateRequest);
                    }
                }
            }
        }
        // Final sizes are read only when trace logging is on.
        if ((LOG_RES.logger().isTraceEnabled())) {
            int endingUpdateRequestCount = inUpdateTarget.size();
            // replace function
            Object[] params = { "replace",
                startingUpdateRequestCount,
                endingUpdateRequestCount
            };
            LOG_RES.logger().trace("0050.0542", params);

            int endingRemoveRequestCount = inRemoveTarget.size();
            params = new Object[] { "replace", startingRemoveRequestCount, endingRemoveRequestCount };
            LOG_RES.logger().trace("0050.0543", params);
        }
    }

    /**
     * Add to the supplied collection a removal request for every service currently known to the
     * registered consumer names manager.
     *
     * @param inRemoveTarget Target to which to add any generated requests to remove consumer names.
     */
    private static void removeRequestsForAll(Collection<RegisteredConsumerNamesRemoveInput> inRemoveTarget) {
        // An empty registry yields no removal requests.
        Collection<String> keysToRemove = calculateServiceRemoveTargets();
        for (String nextKey : keysToRemove) {
            RegisteredConsumerNamesRemoveInput removeRequest = createRemoveRequest(nextKey);
            inRemoveTarget.add(removeRequest);
        }
    }

    /**
     * Collect the names of all services that have registered consumer names objects in the
     * registered consumer names manager.
     *
     * @return Set of all service names known to the registered consumer names manager.
     */
    private static Collection<String> calculateServiceRemoveTargets() {
        // A set is used so that a service name reported by more than one registered object gets
        // only one removal request.
        Collection<String> returnNames = new HashSet<String>();
        Collection<RegisteredConsumerNames> allNamesObjects = RegisteredConsumerNamesManager.getInstance().getAllRegisteredNames();
        // A null or empty result from the manager is tolerated and yields an empty set.
        if (neitherNullNorEmpty(allNamesObjects)) {
            for (RegisteredConsumerNames nextNamesObj : allNamesObjects) {
                returnNames.add(nextNamesObj.getServiceName());
            }
        }
        return returnNames;
    }

    /**
     * Create a single request for removing all currently registered consumer names of this service
     * in one go.
     *
     * @param inName Name of service for which to create removal request.
     * @return Removal request for the service.
     */
    private static RegisteredConsumerNamesRemoveInput createRemoveRequest(String inName) {
        RegisteredConsumerNamesRemoveInput returnRequest = new RegisteredConsumerNamesRemoveInput();
        returnRequest.setServiceName(inName);
        // Names are read from the manager at conversion time, so the request lists exactly what is
        // registered now. An unknown service gives a request with an empty name collection.
        Collection<String> oldNames = lookupConsumerNames(inName);
        returnRequest.setConsumerNames(oldNames);
        return returnRequest;
    }

    /**
     * Get the currently registered consumer names for this service supplied via its
     * name string. If none can be found this returns an empty collection.
     *
     * @param inSvcName Name of service for which to lookup registered consumer names.
     * @return All currently registered consumer names for the service or empty collection
     * if none was found.
     */
    private static Collection<String> lookupConsumerNames(String inSvcName) {
        RegisteredConsumerNames namesObj = RegisteredConsumerNamesManager.getInstance().lookupRegisteredNames(inSvcName);
        // An unknown service gets a new empty set, so callers never receive null.
        return (namesObj == null) ? new HashSet<String>() : namesObj.getConsumerNames();
    }

    /**
     * Predicate testing whether the supplied registered consumer names object has any consumer names or not.
     *
     * @param inNamesObj Registered consumer names object to test for any consumer names.
     * @return <code>true</code> whenever the input object has either a null or empty names array.
     */
    private static boolean hasNoConsumerNames(RegisteredConsumerNames inNamesObj) {
        // True for both a null array and a zero-length array.
        String[] nameStrings = inNamesObj.getConsumerNamesArray();
        return eitherNullOrEmpty(nameStrings);
    }

    /**
     * Extract a registered consumer names object from the input IData.
     *
     * @param inData IData object that is suspected to contain a registered consumer names object.
     * @return One registered consumer names object decoded from the input data object.
     * @throws IllegalArgumentException Upon missing consumer names.
     * @throws DatatypeConfigurationException Upon error in decoding a Gregorian calendar date.
     */
    private static RegisteredConsumerNames extractNamesObject(IData inData)
        throws IllegalArgumentException, DatatypeConfigurationException {
        RegisteredConsumerNames returnNames = null;
        IDataCursor csr = inData.getCursor();
        try {
            // The cursor overload does all the validation; this overload only creates and destroys
            // the cursor.
            returnNames = extractNamesObject(csr);
        } finally {
            csr.destroy();
        }
        return returnNames;
    }

    /**
     * Generate an update request from a single input registered consumer names object, copying
     * its service name, modification date and consumer names.
     *
     * @param inNames One registered consumer names object.
     * @return One update request for the supplied registered consumer names object.
     */
    private static RegisteredConsumerNamesUpdateInput updateRequestFromNames(RegisteredConsumerNames inNames) {
        // Copies the same three fields that extractUpdateDetails(IData) copies, and never returns
        // null.
        RegisteredConsumerNamesUpdateInput returnRequest = new RegisteredConsumerNamesUpdateInput();
        returnRequest.setServiceName(inNames.getServiceName());
        returnRequest.setModified(inNames.getModified());
        returnRequest.setConsumerNames(inNames.getConsumerNames());
        return returnRequest;
    }

    /**
     * Convert the update responses into IData objects, one per response.
     *
     * @param inResponses Responses to update requests to be converted to IData.
     * @param inDatas Collection of IDatas into which are placed IDatas to represent each response.
     */
    private static void convertUpdateResponses(Collection<RegisteredConsumerNamesUpdateResponse> inResponses, Collection<IData> inDatas) {
        // Each response becomes one IData; the collection must be non-null.
        for (RegisteredConsumerNamesUpdateResponse nextResponse : inResponses) {
            inDatas.add(createUpdateResponse(nextResponse));
        }
    }

    /**
     * Convert the remove responses into IData objects, one per response.
     *
     * @param inResponses Responses to remove requests to be converted to IData.
     * @param inDatas Collection of IDatas into which are placed IDatas to represent each response.
     */
    private static void convertRemoveResponses(Collection<RegisteredConsumerNamesRemoveResponse> inResponses,
        Collection<IData> inDatas) {
        for (RegisteredConsumerNamesRemoveResponse nextResponse : inResponses) {
            inDatas.add(createRemoveResponse(nextResponse));
        }
    }

    /**
     * Combine a collection of converted response objects into one IData object.
     *
     * @param inDatas All the IDatas describing the individual responses that will placed into one IData object.
     * @return IData describing this entire collection of input data.
     */
    private static IData combineResponseData(Collection<IData> inDatas) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
            // All responses go under the single key "med:returnInfo" as one array. With no
            // responses, a zero-length array is still inserted.
            csr.insertAfter(ONE_REG_CONS_RESP_KEY, respData);
        } finally {
            csr.destroy();
        }
        return returnData;

    }

    /**
     * Convert a single response object into its simple equivalent IData object.
     *
     * @param inResponse Primary object to be converted.
     * @return Converted response object.
     */
    private static IData createUpdateResponse(RegisteredConsumerNamesUpdateResponse inResponse) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            // Output keys follow insert order: service name, consumer names, status code, then
            // status message.
            csr.insertAfter(REG_CONS_RESP_SVC_NAME_KEY, inResponse.getServiceName());
            IData namesData = getNamesIData(inResponse.getConsumerNames(), REG_CONS_RESP_CONS_NAME_KEY);
            csr.insertAfter(REG_CONS_RESP_CONSUMER_NAMES_KEY, namesData);
            csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
            csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Convert a single response object into its simple equivalent IData object.
     *
     * @param inResponse Primary object to be converted.
     * @return Converted response object.
     */
    private static IData createRemoveResponse(RegisteredConsumerNamesRemoveResponse inResponse) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            // The layout and keys match createUpdateResponse, so in the output an update entry and
            // a removal entry differ only in their values.
            csr.insertAfter(REG_CONS_RESP_SVC_NAME_KEY, inResponse.getServiceName());
            IData namesData = getNamesIData(inResponse.getConsumerNames(), REG_CONS_RESP_CONS_NAME_KEY);
            csr.insertAfter(REG_CONS_RESP_CONSUMER_NAMES_KEY, namesData);
            csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
            csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Build a new IData object holding the supplied names as a string array under a single key.
     *
     * @param inNames Strings to place in the new IData object.
     * @param inNameKey Key under which the names array is stored.
     * @return IData ready to be nested in another IData object.
     */
    private static IData getNamesIData(Collection<String> inNames, String inNameKey) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            // Empty names give a zero-length array rather than a missing key; inNames must be
            // non-null.
            String[] namesArray = inNames.toArray(new String[inNames.size()]);
            csr.insertAfter(inNameKey, namesArray);
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Given some string representation of a Gregorian calendar date property, this makes it into a Gregorian calendar object.
     *
     * @param inDateString String description of some date.
     * @return Equivalent date object as decoded by the deployment payload.
     * @throws DatatypeConfigurationException Upon error in decoding the string in input as a Gregorian calendar date.
     */
    private static XMLGregorianCalendar stringToCalendar(String inDateString) throws DatatypeConfigurationException {
        return DeploymentPayload.stringToCalendar(inDateString);
    }

    /**
     * Predicate testing whether the collection is neither null nor empty.
     *
     * @param inCollection Collection to test.
     * @return <code>true</code> if the input collection is neither <code>null</code> nor empty.
     */
    private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
        return CollectionUtils.neitherNullNorEmpty(inCollection);
    }

    /**
     *
     * Predicate testing whether the array in question is null or the array has a size of zero.
     *
     * @param inArray Array to test.
     * @return true if the input array is null or has a size equal zero.
     */
    private static boolean eitherNullOrEmpty(String[] inArray) {
        return CollectionUtils.eitherNullOrEmpty(inArray);
    }
}
