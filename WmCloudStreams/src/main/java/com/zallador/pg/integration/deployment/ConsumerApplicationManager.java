/*
 * Handles requests that add, replace or delete consumer applications held by the ConsumerManager
 * singleton, and reports each outcome as a response carrying the request's key and name, an OK or
 * FAILED status code and a localized message. An update goes through three steps: validation, a
 * timestamp check against the stored consumer, and conversion into a Consumer. That Consumer
 * carries the name, key, dates, a PEM-wrapped certificate, tokens and IP ranges, and is then added
 * and persisted. A removal first resolves the consumer name, falling back to a lookup by key, then
 * deletes and persists the consumer and strips the name from the registered consumer names of
 * every service. A missing name or key gives a failed response, while a null request throws
 * IllegalArgumentException.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveResponse;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.XMLUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Holds no instance state: every method works through the static logger and the ConsumerManager
 * and RegisteredConsumerNamesManager singletons, so one instance can serve any number of requests.
 */
public class ConsumerApplicationManager {
    
    protected static final PGLoggingResources LOG_RES =
            new PGLoggingResources(ConsumerApplicationManager.class, PGLoggingResources.LoggingFacility.INTEGRATION);

    /**
     * Status codes written by every createResponse overload and by createFailedResponse; OK is
     * used only when inSucceed is true.
     */
    public static final String STATUS_PASS_CODE = "OK";
    public static final String STATUS_FAIL_CODE = "FAILED";
    
    /**
     * Message keys that ensureMessage formats, with the consumer name as the only parameter,
     * whenever the caller passes no message or an empty one.
     */
    public static final String UPDATE_PASS_MSG_KEY = "0030.0324";
    public static final String UPDATE_FAIL_MSG_KEY = "0030.0325";
    public static final String REMOVE_PASS_MSG_KEY = "0030.0326";
    public static final String REMOVE_FAIL_MSG_KEY = "0030.0327";
    
    /**
     * Markers that augmentCertString wraps around a certificate body that does not already start
     * with the BEGIN marker.
     */
    private static final String PEM_PREFIX = "-----BEGIN CERTIFICATE-----";
    private static final String PEM_SUFFIX = "-----END CERTIFICATE-----";
    
    /**
     * Returns the failed response from validation if the name or key is missing, and throws
     * IllegalArgumentException for a null request. Otherwise it either stores the converted
     * consumer or returns a response explaining that the stored consumer was kept.
     */
    public ConsumerApplicationUpdateResponse update(ConsumerApplicationUpdateInput inRequest) {
        ConsumerApplicationUpdateResponse response =
                validateRequest(inRequest);
        if (response == null) {
            // The trace check comes before building the parameter array, so nothing is allocated
            // when tracing is off.
            if (updateIsRequired(inRequest)) {
                if (LOG_RES.logger().isTraceEnabled()) {
                    Object[] params = new Object[] { inRequest.getName() };
                    LOG_RES.logger().trace("0030.0329", params);
                }
                response = updateConsumer(inRequest);
            } else {
                Object[] params = new Object[] {
                    inRequest.getName(), inRequest.getModified() };
                LOG_RES.logger().info("0030.0330", params);
                LocalizedMessage msg = LOG_RES.newMessage("0030.0330", params);
                response = createResponse(inRequest, false, msg.getMessage());
            }
        }
        return response;
    }
    
    /**
     * Shorthand for a successful response whose message falls back to the UPDATE_PASS_MSG_KEY text
     * for the request's name.
     */
    public ConsumerApplicationUpdateResponse createResponse(ConsumerApplicationUpdateInput inRequest) {
        return createResponse(inRequest, true, null);
    }
    
    public ConsumerApplicationUpdateResponse createResponse(ConsumerApplicationUpdateInput inRequest, boolean inSucceed) {
        return createResponse(inRequest, inSucceed, null);
    }
    
    /**
     * Copies the key and name from the request and chooses the status code from inSucceed. A null
     * or empty inMsg is replaced by the default pass or fail text for the name. For a null request
     * an empty response object is returned, with no key, name or status.
     */
    public ConsumerApplicationUpdateResponse createResponse(
            ConsumerApplicationUpdateInput inRequest, boolean inSucceed, String inMsg) {
        ConsumerApplicationUpdateResponse returnResp =
                new ConsumerApplicationUpdateResponse();
        if (inRequest != null) {
            returnResp.setKey(inRequest.getKey());
            returnResp.setName(inRequest.getName());
            if (inSucceed) {
                returnResp.setStatusCode(STATUS_PASS_CODE);
                returnResp.setStatusMessage(
                        updateStatusMessageOrGoodDefault(inRequest, inMsg));
            } else {
                returnResp.setStatusCode(STATUS_FAIL_CODE);
                returnResp.setStatusMessage(
                        updateStatusMessageOrFailDefault(inRequest, inMsg));
            }
        }
        return returnResp;
    }
    
    private String updateStatusMessageOrGoodDefault(
            ConsumerApplicationUpdateInput inRequest, String inMsg) {
        return ensureMessage(inMsg, UPDATE_PASS_MSG_KEY, inRequest.getName());
    }
    
    private String updateStatusMessageOrFailDefault(
            ConsumerApplicationUpdateInput inRequest, String inMsg) {
        return ensureMessage(inMsg, UPDATE_FAIL_MSG_KEY, inRequest.getName());
    }
    
    /**
     * Validation here fails only when both name and key are missing, because removeConsumer can
     * find the name from the key when the name is absent.
     */
    public ConsumerApplicationRemoveResponse remove(ConsumerApplicationRemoveInput inRequest) {
        ConsumerApplicationRemoveResponse response =
                validateRequest(inRequest);
        if (response == null) {
            if (LOG_RES.logger().isTraceEnabled()) {
                Object[] params = new Object[] { inRequest.getName() };
                LOG_RES.logger().trace("0030.0331", params);
            }
            response = removeConsumer(inRequest);
        }
        return response;
    }
    
    public ConsumerApplicationRemoveResponse createResponse(ConsumerApplicationRemoveInput inRequest) {
        return createResponse(inRequest, true, null);
    }
    
    public ConsumerApplicationRemoveResponse createResponse(ConsumerApplicationRemoveInput inRequest, boolean inSucceed) {
        return createResponse(inRequest, inSucceed, null);
    }
    
    /**
     * Same layout as the update overload, but the default messages come from the REMOVE_ message
     * keys.
     */
    public ConsumerApplicationRemoveResponse createResponse(
            ConsumerApplicationRemoveInput inRequest, boolean inSucceed, String inMsg) {
        ConsumerApplicationRemoveResponse returnResp =
                new ConsumerApplicationRemoveResponse();
        if (inRequest != null) {
            returnResp.setKey(inRequest.getKey());
            returnResp.setName(inRequest.getName());
            if (inSucceed) {
                returnResp.setStatusCode(STATUS_PASS_CODE);
                returnResp.setStatusMessage(
                        removeStatusMessageOrGoodDefault(inRequest, inMsg));
            } else {
                returnResp.setStatusCode(STATUS_FAIL_CODE);
                returnResp.setStatusMessage(
                        removeStatusMessageOrFailDefault(inRequest, inMsg));
            }
        }
        return returnResp;
    }
    
    private String removeStatusMessageOrGoodDefault(
            ConsumerApplicationRemoveInput inRequest, String inMsg) {
        return ensureMessage(inMsg, REMOVE_PASS_MSG_KEY, inRequest.getName());
    }
    
    private String removeStatusMessageOrFailDefault(
            ConsumerApplicationRemoveInput inRequest, String inMsg) {
        return ensureMessage(inMsg, REMOVE_FAIL_MSG_KEY, inRequest.getName());
    }
    
    /**
     * Any exception from conversion or storing is caught and turned into a failed response naming
     * the exception type and text. This includes the IllegalArgumentException rethrown for a
     * rejected IP range. The finally block traces the resulting key and status, or "unknown" for
     * both if no response was built.
     */
    protected ConsumerApplicationUpdateResponse updateConsumer(ConsumerApplicationUpdateInput inRequest) {
        ConsumerApplicationUpdateResponse response = null;
        try {
            // Conversion runs before anything is stored, so a request that fails conversion leaves
            // the stored consumers untouched.
            Consumer newConsumer = convert(inRequest);
            updateConsumer(newConsumer);
            response = createResponse(inRequest);
        } catch (Exception e) {
            Object[] params = new Object[] {
                    "updateConsumer", e.getClass().getName(), e.getLocalizedMessage() };
            LOG_RES.logger().error("0030.0333", params);
            response = createFailedResponse(inRequest, e);
        } finally {
            if (LOG_RES.logger().isTraceEnabled()) {
                Object[] params = new Object[] {
                        "unknown", "unknown" };
                if (response != null) {
                    params[0] = response.getKey();
                    params[1] = response.getStatusCode();
                }
                LOG_RES.logger().trace("0030.0332", params);
            }
        }
        return response;
    }
    
    /**
     * Adds the consumer and immediately persists the whole consumer set, so the change is stored
     * before the success response is built.
     */
    protected void updateConsumer(Consumer inConsumer) {
        ConsumerManager mgr = ConsumerManager.getInstance();
        mgr.addConsumer(inConsumer);
        mgr.storeConsumers();
    }
    
    /**
     * A replacing request always updates. Otherwise a null or empty name means no update, and a
     * named request updates only if requestDateIsNewer returns true.
     */
    protected boolean updateIsRequired(ConsumerApplicationUpdateInput inRequest) {
        boolean rc = true;
        if (!inRequest.isReplacing()) {
            String cName = extractName(inRequest);
            if (neitherNullNorEmpty(cName)) {
                rc = requestDateIsNewer(cName, inRequest);
            } else {
                rc = false;
            }
        }
        return rc;
    }

    protected String extractName(ConsumerApplicationUpdateInput inRequest) {
        return (inRequest == null)? null : inRequest.getName();
    }
    
    /**
     * Starts from true, so the update proceeds in three cases: the request's modification time
     * converts to 0 millis, no consumer of that name is stored, or the stored consumer's time
     * converts to 0. Otherwise the request must be at least as late as the stored consumer. For
     * example, request 2000 against stored 1500 updates, while 1500 against 2000 does not.
     */
    protected boolean requestDateIsNewer(String inName,
            ConsumerApplicationUpdateInput inRequest) {
        boolean rc = true;
        long modMillis = XMLUtils.toMillis(inRequest.getModified());
        if (modMillis != 0) {
            Consumer oldConsumer = ConsumerManager.getInstance().getConsumer(inName);
            if (oldConsumer != null) {
                long oldMillis = XMLUtils.toMillis(oldConsumer.getModified());
                if (oldMillis != 0) {
                    // Equal timestamps still allow the update, so resending an identical request
                    // rewrites the stored consumer; the case is only traced.
                    if (modMillis == oldMillis) {
                        rc = true;
                        if (LOG_RES.logger().isTraceEnabled()) {
                            Object[] params = new Object[] {
                                    inName, inRequest.getModified() };
                            LOG_RES.logger().trace("0030.0365", params);
                        }
                    } else {
                        rc = (modMillis > oldMillis);
                    }
                }
            }
        }
        return rc;
    }
    
    /**
     * Converts the request's modification time to a Date, giving null for a null request or a null
     * time.
     */
    protected Date extractModificationDate(ConsumerApplicationUpdateInput inRequest) {
        Date returnDate = null;
        if (inRequest != null) {
            returnDate = toDate(inRequest.getModified());
        }
        return returnDate;
    }
    
    /**
     * Name and key must be non-null, or an IllegalArgumentException with a localized message is
     * thrown, which updateConsumer turns into a failed response. The certificate, tokens and IP
     * ranges are copied only when present, so an absent field is simply not set by this method.
     */
    protected Consumer convert(ConsumerApplicationUpdateInput inRequest)
            throws Exception {
        /* Sanity checks during the conversion */
        if (inRequest == null) {
            LOG_RES.logger().error("0030.0301");
            LocalizedMessage msg = LOG_RES.newMessage("0030.0301");
            throw new IllegalArgumentException(msg.getMessage());
        }
        String name = inRequest.getName();
        if (name == null) {
            LOG_RES.logger().error("0030.0302", new Object[] {"name"});
            LocalizedMessage msg = LOG_RES.newMessage("0030.0302", new Object[] {"name"});
            throw new IllegalArgumentException(msg.getMessage());
        }
        String key = inRequest.getKey();
        if (key == null) {
            LOG_RES.logger().error("0030.0302", new Object[] {"key"});
            LocalizedMessage msg = LOG_RES.newMessage("0030.0302", new Object[] {"key"});
            throw new IllegalArgumentException(msg.getMessage());
        }
        
        Consumer returnConsumer = new Consumer(name, inRequest.getDescription());
        returnConsumer.setKey(key);
        returnConsumer.setCreated  (inRequest.getCreated());
        returnConsumer.setModified (inRequest.getModified());
        
        // IP ranges are transferred last, and a rejected range throws out of this method, so the
        // partly built Consumer is never returned or stored.
        transferCertificate(inRequest, returnConsumer);
        transferTokens(inRequest, returnConsumer);
        transferIpAddresses(inRequest, returnConsumer);
        return returnConsumer;
    }
    
    /**
     * Both toDate overloads map null to null, and otherwise go through epoch milliseconds.
     */
    protected static Date toDate(Calendar inCalendar) {
        Date returnDate = null;
        if (inCalendar != null) {
            returnDate = new Date(inCalendar.getTimeInMillis());
        }
        return returnDate;
    }
    
    /**
     * The XMLGregorianCalendar is turned into a Calendar by XMLUtils.toCalendar and then converted
     * with the Calendar overload.
     */
    protected static Date toDate(XMLGregorianCalendar inCalendar) {
        Date returnDate = null;
        if (inCalendar != null) {
            Calendar tempCal = XMLUtils.toCalendar(inCalendar);
            returnDate = toDate(tempCal);
        }
        return returnDate;
    }

    /**
     * A null or empty certificate string leaves the consumer's certificate as it was.
     */
    protected void transferCertificate(ConsumerApplicationUpdateInput inRequest,
            Consumer inConsumer) throws Exception {
        String newCertString = inRequest.getCertificateString();
        if (neitherNullNorEmpty(newCertString)) {
            String augmString = augmentCertString(newCertString);
            inConsumer.setBase64Cert(augmString);
        }
    }

    /**
     * Platform line separator, so wrapped certificates use CRLF on Windows and LF elsewhere.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * A string that already starts with the BEGIN marker is returned unchanged. Any other string
     * becomes the BEGIN marker, NL, the body, NL, the END marker and NL. For example, body "abc"
     * on Linux yields three newline-terminated lines: BEGIN marker, "abc", END marker. The input
     * must be non-null; transferCertificate checks this before calling.
     */
    protected String augmentCertString(String inBareString) {
        String returnString = inBareString;
        if (! returnString.startsWith(PEM_PREFIX)) {
            StringBuilder buff = new StringBuilder(PEM_PREFIX);
            buff.append(NL).append(inBareString).append(NL);
            buff.append(PEM_SUFFIX).append(NL);
            returnString = buff.toString();
        }
        return returnString;
    }

    /**
     * Copies the tokens into a new ArrayList, so the list handed to setTokens is separate from the
     * request's collection. A null or empty collection leaves the consumer's tokens alone.
     */
    protected void transferTokens(ConsumerApplicationUpdateInput inRequest,
            Consumer inConsumer) {
        Collection<String> newTokens = inRequest.getIdentificationTokens();
        if (newTokens != null && newTokens.size() > 0) {
            ArrayList<String> tokList =
                    new ArrayList<String>();
            tokList.addAll(newTokens);
            inConsumer.setTokens(tokList);
        }
    }
    
    /**
     * Each entry is a single address or a "start-end" range, taken in collection order. The first
     * range that addRange rejects aborts the whole conversion.
     */
    protected void transferIpAddresses(ConsumerApplicationUpdateInput inRequest,
            Consumer inConsumer) {
        Collection<String> newAddresses = inRequest.getIpAddresses();
        if (neitherNullNorEmpty(newAddresses)) {
            for (String nextAddress : newAddresses) {
                transferOneIpRange(nextAddress, inConsumer);
            }
        }
    }
    
    /**
     * An empty array from parseRange means a null or empty entry, which is logged at debug level
     * and skipped. A range rejected by addRange is logged with both ends and rethrown to the
     * caller.
     */
    protected void transferOneIpRange(String inAddress, Consumer inConsumer) {
        String[] startStop = parseRange(inAddress);
        if (startStop.length > 0) {
            try {
                inConsumer.addRange(startStop[0], startStop[1]);
            } catch (IllegalArgumentException iae) {
                Object[] params = new Object[] {
                        startStop[0], startStop[1] };
                LOG_RES.logger().error("0030.0359", params);
                throw iae;
            }
        } else {
            LOG_RES.logger().debug("0030.0360");
        }
    }
    
    protected String[] parseRange(String inAddress) {
        String[] returnPair = null;
        if (neitherNullNorEmpty(inAddress)) {
            returnPair = new String[2];
            String[] parts = inAddress.split("-");
            returnPair[0] = parts[0];
            returnPair[1] = parts.length > 1?  parts[1] : parts[0];
        } else {
            returnPair = new String[0];
        }
        return returnPair;
    }
    
    /**
     * Null-safe split that returns an empty array for null; inDelim is treated as a regular
     * expression, as in String.split.
     */
    protected String[] splitOn(String inToSplit, String inDelim) {
        return (inToSplit == null)? new String[0] : inToSplit.split(inDelim);
    }
    
    /**
     * Succeeds when the manager removed the named consumer; otherwise returns a failed response
     * whose message names the consumer. The name may have come from the key lookup in extractName.
     * The outcome's key and status are traced afterwards.
     */
    protected ConsumerApplicationRemoveResponse removeConsumer(ConsumerApplicationRemoveInput inRequest) {
        ConsumerApplicationRemoveResponse response = null;
        String cName = extractName(inRequest);
        if (removeConsumer(cName)) {
            response = createResponse(inRequest, true);
        } else {
            Object[] params = new Object[] { cName };
            LOG_RES.logger().error("0030.0337", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0337", params);
            response = createResponse(inRequest, false, msg.getMessage());
        }
        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = new Object[] {
                    "unknown", "unknown" };
            if (response != null) {
                params[0] = response.getKey();
                params[1] = response.getStatusCode();
            }
            LOG_RES.logger().trace("0030.0334", params);
        }
        return response;
    }
    
    /**
     * Consumers are persisted even when nothing was removed, but registered names are cleaned up
     * only after a successful removal.
     */
    protected boolean removeConsumer(String inName) {
        ConsumerManager mgr = ConsumerManager.getInstance();
        boolean rc = mgr.removeConsumer(inName);
        mgr.storeConsumers();
        if (rc) {
            unregisterName(inName);
        }
        return rc;
    }

    /**
     * Takes a removed consumer's name off the registered consumer names of every service (a
     * service left with none loses its registration) and stores them.
     */
    protected void unregisterName(String inName) {
        RegisteredConsumerNamesManager namesMgr = RegisteredConsumerNamesManager.getInstance();
        // Loops over a copy, so removing entries from the manager inside the loop does not disturb
        // the iteration.
        for (RegisteredConsumerNames names : new ArrayList<RegisteredConsumerNames>(namesMgr.getAllRegisteredNames())) {
            // The && short-circuits, so a service is dropped only if this name was actually
            // removed from its list and the list is now empty.
            if (names.getConsumerNames().remove(inName) && names.getConsumerNames().isEmpty()) {
                namesMgr.removeRegisteredConsumerNames(names.getServiceName());
            }
        }
        namesMgr.storeRegisteredNames();
    }

    /**
     * Prefers the request's name. If that is null or empty, it looks the consumer up by key and
     * uses its name, giving null when neither works.
     */
    protected String extractName(ConsumerApplicationRemoveInput inRequest) {
        String returnName = null;
        if (inRequest != null) {
            returnName = inRequest.getName();
            if (eitherNullOrEmpty(returnName)) {
                returnName = nameFromKey(inRequest.getKey());
            }
        }
        return returnName;
    }

    /**
     * Returns null for a null or empty key or for a key with no stored consumer.
     */
    protected String nameFromKey(String inKey) {
        String returnName = null;
        if (neitherNullNorEmpty(inKey)) {
            Consumer consumer = ConsumerManager.getInstance().getConsumerForKey(inKey);
            if (consumer != null) {
                returnName = consumer.getName();
            }
        }
        return returnName;
    }

    /**
     * Called only from updateConsumer's catch block. It sets the key, the FAILED code and a
     * message built from the exception, and needs a non-null request.
     */
    protected ConsumerApplicationUpdateResponse createFailedResponse(
            ConsumerApplicationUpdateInput inRequest, Throwable inExcept) {
        ConsumerApplicationUpdateResponse response =
                new ConsumerApplicationUpdateResponse();
        response.setKey(inRequest.getKey());
        response.setStatusCode(STATUS_FAIL_CODE);
        String msg = constructFailureMessage(inExcept);
        response.setStatusMessage(msg);
        return response;
    }

    /**
     * For example, an IllegalArgumentException with text "bad" gives "caught this:
     * type(java.lang.IllegalArgumentException) msg(bad)".
     */
    protected String constructFailureMessage(Throwable inExcept) {
        StringBuilder buff = new StringBuilder();
        if (inExcept == null) {
            buff.append("caught NULL exception???");
        } else {
            buff.append("caught this: type(");
            buff.append(inExcept.getClass().getName()).append(") msg(");
            buff.append(inExcept.getLocalizedMessage()).append(")");
        }
        return buff.toString();
    }

    /**
     * A null request throws. Otherwise the name is checked first, then the key, and the first null
     * or empty one is reported in a failed response. A valid request returns null, which update
     * takes as the signal to proceed.
     */
    private ConsumerApplicationUpdateResponse validateRequest(ConsumerApplicationUpdateInput inRequest) {
        LocalizedMessage msg = null;
        if (inRequest == null) {
            Object[] params = new Object[] { "update" };
            LOG_RES.logger().error("0030.0328", params);
            LocalizedMessage exceptMsg = LOG_RES.newMessage("0030.0328", params);
            throw new IllegalArgumentException(exceptMsg.getMessage());
        } else if (eitherNullOrEmpty(inRequest.getName())) {
            Object[] params = new Object[] { "name" };
            LOG_RES.logger().error("0030.0336", params);
            msg = LOG_RES.newMessage("0030.0336", params);
        } else if (eitherNullOrEmpty(inRequest.getKey())) {
            Object[] params = new Object[] { "key" };
            LOG_RES.logger().error("0030.0336", params);
            msg = LOG_RES.newMessage("0030.0336", params);
        }
        return (msg == null)? null : createResponse(inRequest, false, msg.getMessage());
    }
    
    /**
     * Returns null, meaning proceed, unless both the name and the key are null or empty.
     */
    private ConsumerApplicationRemoveResponse validateRequest(ConsumerApplicationRemoveInput inRequest) {
        ConsumerApplicationRemoveResponse response = null;
        if (inRequest == null) {
            Object[] params = new Object[] { "remove" };
            LOG_RES.logger().error("0030.0328", params);
            LocalizedMessage exceptMsg = LOG_RES.newMessage("0030.0328", params);
            throw new IllegalArgumentException(exceptMsg.getMessage());
        } else {
            boolean lacksName = eitherNullOrEmpty(inRequest.getName());
            boolean lacksKey  = eitherNullOrEmpty(inRequest.getKey());
            if (lacksName && lacksKey) {
                LOG_RES.logger().error("0030.0358");
                LocalizedMessage msg = LOG_RES.newMessage("0030.0358");
                response = createResponse(inRequest, false, msg.getMessage());
            }
        }
        return response;
    }
    
    /**
     * Keeps a non-empty caller message; otherwise formats the text for inKey with the name as its
     * only parameter.
     */
    private static String ensureMessage(String inCandidateMsg,
            String inKey, String inName) {
        String returnMsg = inCandidateMsg;
        if (eitherNullOrEmpty(returnMsg)) {
            Object[] params = new Object[] { inName };
            returnMsg = LOG_RES.newMessage(inKey, params).getMessage();
        }
        return returnMsg;
    }
    
    /**
     * Thin wrappers that delegate the null and emptiness checks to CollectionUtils.
     */
    private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
        return CollectionUtils.neitherNullNorEmpty(inCollection);
    }
    private static boolean neitherNullNorEmpty(String inStr) {
        return CollectionUtils.neitherNullNorEmpty(inStr);
    }
    private static boolean eitherNullOrEmpty(String inStr) {
        return CollectionUtils.eitherNullOrEmpty(inStr);
    }
}
