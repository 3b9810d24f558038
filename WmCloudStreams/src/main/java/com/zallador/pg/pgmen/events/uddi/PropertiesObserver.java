package com.zallador.pg.pgmen.events.uddi;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.processors.PerformanceDataDeployer;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.PasswordFilter;
import com.zallador.pg.util.PropertyUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

/**
 * Observer class for changes relating to UDDI publisher configuration info.
 * Checks the incoming changes, remembering error messages for problems so 
 * that they can be handed to the properties manager. It will also save any 
 * changes to the publisher instance and the password store. It can also cause 
 * the performance data services to be undeployed and redeployed.
 */
public class PropertiesObserver implements Observer {

    // constants
    /** Static logging framework object */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PropertiesObserver.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

    /**
     * Bean name for this service. Must be mapped in the Spring component 
     * definitions.
     */
    public static final String OBSERVER_BEAN_ID = "uddiPublisherObserver";

    /** Handle in password store for UDDI pwd. */
    public static final String PW_HANDLE = "pg.uddiClient.password";

    /** String used in pg-config.properties file for protocol */
    public static final String PROTOCOL_PROP_KEY = "pg.uddiClient.protocol";

    /** String used in pg-config.properties file for host name */
    public static final String HOST_NAME_PROP_KEY = "pg.uddiClient.hostName";

    /** String used in pg-config.properties file for user name */
    public static final String USER_NAME_PROP_KEY = "pg.uddiClient.userName";

    /** String used in pg-config.properties file for port number */
    public static final String UDDI_PORT_PROP_KEY = "pg.uddiClient.uddiPort";

    /** String used in pg-config.properties file for password */
    public static final String PASSWORD_PROP_KEY = "pg.uddiClient.password";

    /** Property holding flag indicating that password value was changed on UI */
    public static final String UPDATE_PW_PROP_KEY = "pg.uddiClient.password.changed";

    /** String used in pg-config.properties file for target name */
    public static final String TARGET_NAME_PROP_KEY = "pg.policygateway.targetName";

    /** 
     * String used in pg-config.properties file for enabling performance data
     * collection and reporting to MEN.
     */
    public static final String ENABLE_PERF_DATA_PROP_KEY = "pg.PgMenConfiguration.perfDataEnabled";

    /** 
     * Report interval for performance data 
     */
    public static final String PERF_DATA_INTERVAL_PROP_KEY = "pg.PgMenConfiguration.reportInterval";

    // instance vars
    /** Helper class for password storage */
    private IPasswordManager passMan;

    /** Instance on which we call methods to reflect state changes */
    private UddiPublisher uddiPublisher;

    /** List of error messages, if there are problems. */
    private ArrayList<String> errorMsgs;

    /**
     * Initializer method, called by Spring bean machinery
     */
    public void init() {
        // Must run before update; every error path adds to this list.
        errorMsgs = new ArrayList<String>();
    }

    /**
     * Cleanup method is called by Spring component system. Also can be called by
     * service to "reset" itself.
     */
    protected void shutdown() {
        // Dropping the cached references makes the next getter call look the beans up again.
        uddiPublisher = null;
        passMan = null;
    }

    /**
     * Method called when an update in the pg-config.properties file occurs
     * @param inSender a reference to the class that serves as an observable
     * @param inParams a reference to the parameter object, expected to be an 
     * instance of {@link java.util.Properties}.
     */
    @Override
    public void update(Observable inSender, Object inParams) {
        // cache the UDDI publisher instance
        uddiPublisher = this.getUddiPublisher();
        // getUddiPublisher returns null when the bean is not a UddiPublisher. The message stays
        // queued until a later update reaches a properties manager.
        if (uddiPublisher == null) {
            // shouldn't happen
            LOG_RES.logger().error("0030.0100");
            LocalizedMessage msg = LOG_RES.newMessage("0030.0100");
            this.errorMsgs.add(msg.getMessage());
        } else {
            // make sure the sender is a properties manager that accepts messages
            IPropertiesManagerWithMessages mgr;
            if (inSender instanceof IPropertiesManagerWithMessages) {
                mgr = (IPropertiesManagerWithMessages) inSender;

                // update the pwd property and remove it from the Properties object
                this.update(inParams);

                // if there are error messages, push them on to the properties manager
                if (errorMsgs.size() > 0) {
                    for (String nextMsg : errorMsgs) {
                        mgr.addMessage(nextMsg);
                    }
                    // Cleared after pushing, so the next update does not resend the same messages.
                    errorMsgs.clear();
                }
            } else {
                LOG_RES.logger().error("0030.0092", inSender);
            }
        }
    }

    /* 
     * Helper method for resetting the UDDI publisher so that the password
     * lookup will be executed again and we'll set the port value too.
     */
    private void resetConnectionToUddiRegistry() {
        try {
            // Order matters: destroy first, then onInit, so the publisher re-reads the password
            // from the store. Any Throwable is queued as a message; getMessage may be null.
            uddiPublisher.destroy();
            uddiPublisher.onInit();
        } catch (Throwable t) {
            errorMsgs.add(t.getMessage());
        }
    }

    /** 
     * Update the values inside the UddiPublisher instance and stores the new 
     * password in the password store. If the set of changes also includes 
     * enabling the performance data collection, we also test the changes to 
     * the publisher's properties 
     * @param inParams - object sent by PropertiesManager, assumed to be a
     * {@link java.util.Properties} instance.
     */
    private void update(Object inParams) {
        ObserverProps newLocalProps = null;
        ObserverProps originalPublisherProps = null;
        // Anything other than Properties is rejected and reported to the properties manager.
        if (inParams instanceof Properties) {
            Properties inProps = (Properties) inParams;
            newLocalProps = this.extractIncomingProps(inProps);
            originalPublisherProps = this.extractPublisherProps();
            if (paramValuesPresent(newLocalProps)) {
                update(inProps, newLocalProps, originalPublisherProps);
            } else {
                LOG_RES.logger().debug("0030.0114");
            }
        } else {
            Object[] params = {inParams};
            LOG_RES.logger().error("0030.0094", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0094", params);
            this.errorMsgs.add(msg.getMessage());
        }
    }

    private void update(Properties inProps, ObserverProps inNewProps, ObserverProps inOrigProps) {
        if (LOG_RES.logger().isTraceEnabled()) {
            // The dump is built only when trace logging is enabled.
            String props = PropertyUtils.toString(inProps, new PasswordFilter());
            LOG_RES.logger().trace("0030.0136", "current pg-config.properties: " + props, inNewProps.dump("incoming props"), inOrigProps.dump("original props"), PropertyUtils.NL);
        }

        if (paramValuesChanged(inNewProps, inOrigProps)) {
            // Only an explicit true for the incoming performance data flag triggers a test. If the
            // flag is false or absent, no test is needed and testRc is true, so saveUpdatedProps
            // applies the incoming flag or keeps the current setting.
            boolean needToTest = this.needToTest(inNewProps, inOrigProps);
            boolean testRc = !needToTest;
            if (needToTest) {
                testRc = this.testNewValues(inNewProps, inOrigProps);
            }

            this.saveUpdatedProps(inNewProps, inOrigProps, testRc);

            // Writes back the flag actually in effect, so the Properties object leaves here
            // carrying false after a failed test even if true came in.
            inProps.setProperty(ENABLE_PERF_DATA_PROP_KEY, String.valueOf(this.isPdEnabled()));
            // Stores or removes the password before any reset, so onInit in
            // resetConnectionToUddiRegistry reads the new value from the password store.
            this.storePassword(inNewProps);
            // Resets only when a test ran and passed. The publisher setters have already run in
            // saveUpdatedProps.
            if (needToTest && testRc) {
                // reset connection to get changes for host/user/password
                this.resetConnectionToUddiRegistry();
            }

        } else {
            LOG_RES.logger().debug("0030.0101");
        }

        // always remove password value from the properties
        this.removePasswordFrom(inProps);
    }

    /**
     * Line separator used by ObserverProps.dump.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Keys that are absent keep their defaults: null for strings and flags, -1 for numbers.
     */
    private ObserverProps extractIncomingProps(Properties inProps) {
        // populate the props object by looking up known props keys
        ObserverProps returnProps = new ObserverProps();
        returnProps.protocol = this.extractStringValue(inProps, PROTOCOL_PROP_KEY);
        returnProps.hostName = this.extractStringValue(inProps, HOST_NAME_PROP_KEY);
        // A non-numeric port becomes -1, the same as an absent key.
        returnProps.uddiPort = this.extractIntValue(inProps, UDDI_PORT_PROP_KEY);
        returnProps.userName = this.extractStringValue(inProps, USER_NAME_PROP_KEY);
        returnProps.password = this.extractStringValue(inProps, PASSWORD_PROP_KEY);
        returnProps.targetName = this.extractStringValue(inProps, TARGET_NAME_PROP_KEY);
        // pwHasValue reflects the ".changed" flag sent with the properties, not whether the
        // password key holds text.
        returnProps.pwHasValue = this.extractBooleanValue(inProps, UPDATE_PW_PROP_KEY);
        returnProps.enablePerfData = this.extractBooleanValue(inProps, ENABLE_PERF_DATA_PROP_KEY);
        returnProps.perfDataInterval = this.extractReportingIntervalProp(inProps);

        return returnProps;
    }

    /** 
     * Extract value from incoming properties object 
     * @return the entry associated with the given key, null if no entry 
     *     matched the given key
     */
    private String extractStringValue(Properties inProps, String inKey) {
        String returnStr = null;
        // getProperty yields null for a key whose value is not a String.
        if (inProps.containsKey(inKey)) {
            returnStr = inProps.getProperty(inKey);
        }

        return returnStr;
    }

    /** @return -1 if value is not a number or unspecified */
    private int extractIntValue(Properties inProps, String inKey) {
        int rc = DEFAULT_INT_PROP_VALUE;
        if (inProps.containsKey(inKey)) {
            String portString = inProps.getProperty(inKey);
            try {
                rc = Integer.parseInt(portString);
            } catch (NumberFormatException nfe) {
                LOG_RES.logger().warn("0205.0366", portString);
                rc = DEFAULT_INT_PROP_VALUE;
            }
        }

        return rc;
    }

    /**
     * Accepts a Boolean or a String. Any string other than "true" (case-insensitive) gives false;
     * a value of any other type gives null.
     */
    private Boolean extractBooleanValue(Properties inProps, String inKey) {
        Boolean rc = null;
        if (inProps.containsKey(inKey)) {
            Object flagObj = inProps.get(inKey);
            if (flagObj instanceof Boolean) {
                rc = (Boolean) flagObj;
            } else if (flagObj instanceof String) {
                rc = Boolean.valueOf((String) flagObj);
            }
        }
        return rc;
    }

    /** 
     * Extract the report interval value from the incoming parameters.  
     * @return -1 if the interval is undefined or not a number
     */
    private int extractReportingIntervalProp(Properties inProps) {
        // Zero and negative numbers parse here and are filtered later in updatePerfDataInterval.
        int rc = DEFAULT_INT_PROP_VALUE;
        if (inProps.containsKey(PERF_DATA_INTERVAL_PROP_KEY)) {
            String intervalString = inProps.getProperty(PERF_DATA_INTERVAL_PROP_KEY);
            try {
                rc = Integer.parseInt(intervalString);
            } catch (NumberFormatException nfe) {
                LOG_RES.logger().warn("0030.0109", intervalString);
                rc = DEFAULT_INT_PROP_VALUE;
            }
        }

        return rc;
    }

    /**
     * Create an ObserverProps instance using the attribute values from the 
     * UddiPublisher that is to be touched by this Observer.
     * @return the current publisher, gateway and performance data values
     */
    private ObserverProps extractPublisherProps() {
        // populate the props object from the publisher
        ObserverProps returnProps = new ObserverProps();
        // Snapshot of the values currently in effect, compared against the incoming ones. The
        // password is read from the store, not from the publisher.
        returnProps.protocol = uddiPublisher.getProtocol();
        returnProps.hostName = uddiPublisher.getHostName();
        returnProps.userName = uddiPublisher.getUsername();
        returnProps.uddiPort = uddiPublisher.getUddiPort();
        returnProps.password = this.lookupPassword();
        // For the current state, this means a non-empty password exists in the store.
        returnProps.pwHasValue = CollectionUtils.neitherNullNorEmpty(returnProps.password);
        returnProps.targetName = PolicyGateway.getInstance().getTargetName();
        returnProps.enablePerfData = this.isPdEnabled();
        int reportInterval = PgMenConfiguration.inst().getReportInterval();
        returnProps.perfDataInterval = reportInterval;

        return returnProps;
    }

    /** 
     * Method will return true if testing was attempted and if it succeeded, or
     * if no test was needed. It will return false otherwise.
     */
    private boolean testNewValues(ObserverProps inNewProps, ObserverProps inOrigProps) {
        // Re-checks needToTest itself, so callers that skip the check still get true when no test
        // is needed.
        boolean rc = false;
        if (this.needToTest(inNewProps, inOrigProps)) {
            try {
                String protocol = this.protocolForTest(inNewProps, inOrigProps);
                String userName = this.userForTest(inNewProps, inOrigProps);
                String hostName = this.hostForTest(inNewProps, inOrigProps);
                int portInt = this.portForTest(inNewProps, inOrigProps);
                String password = this.passwordForTest(inNewProps, inOrigProps);
                // Tests the merged values: incoming ones where they would be set, the current ones
                // otherwise.
                uddiPublisher.test(protocol, userName, hostName, portInt, password);
                rc = true;
            } catch (Exception e) {
                Object[] params = {e.toString()};
                LOG_RES.logger().error("0030.0370", params);
                LocalizedMessage msg = LOG_RES.newMessage("0030.0370", params);
                this.errorMsgs.add(msg.getMessage());
            }
        } else { // pretend we tested and that it worked... 
            rc = true;
        }

        return rc;
    }

    /**
     * Only the incoming performance data flag decides; inOrigProps is not consulted.
     */
    private boolean needToTest(ObserverProps inNewProps, ObserverProps inOrigProps) {

        return this.notNullAndTrue(inNewProps.enablePerfData);
    }

    private String userForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {
        boolean needToSet = needToSet(inNewProps.userName, inOrigProps.userName);
        return needToSet ? inNewProps.userName : inOrigProps.userName;
    }

    private int portForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {
        boolean needToSet = this.updatedValue(inNewProps.uddiPort, inOrigProps.uddiPort);
        int port = needToSet ? inNewProps.uddiPort : inOrigProps.uddiPort;
        return this.portStringToInt("" + port, uddiPublisher.getUddiPort());
    }

    private String hostForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {
        boolean needToSet = needToSet(inNewProps.hostName, inOrigProps.hostName);
        return needToSet ? inNewProps.hostName : inOrigProps.hostName;
    }

    private String protocolForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {
        boolean needToSet = needToSet(inNewProps.protocol, inOrigProps.protocol);
        return needToSet ? inNewProps.protocol : inOrigProps.protocol;
    }

    /**
     * An empty or null result falls back to the stored password. For example, incoming "" with
     * stored "x" tests with "x", not with an empty password.
     */
    private String passwordForTest(ObserverProps inNewProps, ObserverProps inOrigProps) {
        boolean needToSet = needToSet(inNewProps.password, inOrigProps.password);
        String pw = needToSet ? inNewProps.password : inOrigProps.password;
        if (eitherNullOrEmpty(pw)) {
            // we don't stash an instance var with the current pwd in case it changes externally
            pw = this.lookupPassword();
        }
        return pw;
    }

    /** @return the parsed value, or the default if the string is not a number */
    private int portStringToInt(String inString, int inDefault) {
        int rc = inDefault;
        try {
            rc = Integer.parseInt(inString);
        } catch (NumberFormatException nfe) {
            rc = inDefault;
            Object[] params = {inString, "" + inDefault};
            LOG_RES.logger().error("0030.0371", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0371", params);
            this.errorMsgs.add(msg.getMessage());
        }
        return rc;
    }

    /**
     * Order: target name, performance data flag, interval and deployment come first, then the
     * publisher fields.
     */
    private void saveUpdatedProps(ObserverProps inNewProps, ObserverProps inOrigProps, boolean inTestWorked) {
        // PG and performance data properties
        this.updateNonPublisherProps(inNewProps, inOrigProps, inTestWorked);

        // publisher instance variables
        this.updateProtocol(inNewProps, inOrigProps);
        this.updateHostName(inNewProps, inOrigProps);
        this.updateUddiPort(inNewProps, inOrigProps);
        this.updateUserName(inNewProps, inOrigProps);
        this.updatePassword(inNewProps, inOrigProps);

    }

    /** 
     * Look up the password for the UDDI publisher user.
     */
    private String lookupPassword() {
        // Returns "" rather than null when lookup fails, so pwHasValue is false in that case. The
        // error is queued for the properties manager.
        String returnString = "";

        try {
            returnString = UddiClientAdapter.lookupPassword();
        } catch (Exception e) {
            Object[] params = {e.getClass().getName(), e.getLocalizedMessage()};
            LOG_RES.logger().error("0030.0366", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0366", params);
            this.errorMsgs.add(msg.getMessage());
        }

        return returnString;
    }

    private void updateProtocol(ObserverProps inNewProps, ObserverProps inOrigProps) {
        // Checked only when assertions are enabled.
        assert uddiPublisher != null;

        String newProtocol = null;
        boolean needToSet = needToSet(inNewProps.protocol, inOrigProps.protocol);
        if (needToSet) {
            newProtocol = inNewProps.protocol;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = {"protocol", newProtocol};
                LOG_RES.logger().debug("0030.0093", params);
            }
            uddiPublisher.setProtocol(newProtocol);
        }
    }

    private void updateHostName(ObserverProps inNewProps, ObserverProps inOrigProps) {
        assert uddiPublisher != null;

        String newName = null;
        boolean needToSet = needToSet(inNewProps.hostName, inOrigProps.hostName);
        if (needToSet) {
            newName = inNewProps.hostName;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = {"host name", newName};
                LOG_RES.logger().debug("0030.0093", params);
            }
            uddiPublisher.setHostName(newName);
        }
    }

    private void updateUddiPort(ObserverProps inNewProps, ObserverProps inOrigProps) {
        assert uddiPublisher != null;

        boolean needToSet = this.updatedValue(inNewProps.uddiPort, inOrigProps.uddiPort);
        if (needToSet) {
            int newPort = inNewProps.uddiPort;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = {"uddiPort", newPort};
                LOG_RES.logger().debug("0030.0093", params);
            }
            uddiPublisher.setUddiPort(newPort);
        }
    }

    private void updateUserName(ObserverProps inNewProps, ObserverProps inOrigProps) {
        assert uddiPublisher != null;

        String newName = null;
        boolean needToSet = needToSet(inNewProps.userName, inOrigProps.userName);
        if (needToSet) {
            newName = inNewProps.userName;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = {"user name", newName};
                LOG_RES.logger().debug("0030.0093", params);
            }
            uddiPublisher.setUsername(newName);
        }
    }

    private void updatePassword(ObserverProps inNewProps, ObserverProps inOrigProps) {
        assert uddiPublisher != null;

        // Only the cached copy is dropped here. The store itself is changed later in
        // storePassword.
        if (this.notNullAndTrue(inNewProps.pwHasValue)) {
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = {"password", "***"};
                LOG_RES.logger().debug("0030.0093", params);
            }
            // tell publisher instance to clear any cached value
            uddiPublisher.clearInMemoryPassword();
            // now rely on value in password store
        }
    }

    /** 
     * Update the non-publisher properties -- i.e.: those values managed by the
     * PolicyGateway and PgMenConfiguration classes. If password needs updating, 
     * we don't do it here. Note that we need to update PG's target name even if
     * the test of publisher properties failed.
     */
    private void updateNonPublisherProps(ObserverProps inNewProps, ObserverProps inOrigProps, boolean inTestWorked) {
        // The target name is applied whether or not the test passed. The performance data flag is
        // applied only after a passed test and is otherwise forced off.
        this.updateTargetName(inNewProps, inOrigProps);
        if (inTestWorked) {
            this.updatePerfDataFlag(inNewProps);
        } else {
            this.setPdEnabled(false);
        }

        // The interval is applied regardless of the test result.
        this.updatePerfDataInterval(inNewProps);

        this.notifyPerfDataDeployer(inNewProps, inOrigProps, inTestWorked);
    }

    private void updateTargetName(ObserverProps inNewProps, ObserverProps inOrigProps) {
        String newName = null;
        boolean needToSet = needToSet(inNewProps.targetName, inOrigProps.targetName);
        if (needToSet) {
            newName = inNewProps.targetName;
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = {"target name", newName};
                LOG_RES.logger().debug("0030.0093", params);
            }
            PolicyGateway.getInstance().setTargetName(newName);
        }
    }

    /**
     * Null means the key was absent, so keep the old value. For example, new null gives false; new
     * "" with old "a" gives true (clear); new "" with old "" or null gives false; new "b" with old
     * "a" gives true.
     */
    private boolean needToSet(String inNewStr, String inOldStr) {
        boolean needToSet = false;
        if (inNewStr != null) {
            if (inNewStr.length() == 0) {
                if (CollectionUtils.neitherNullNorEmpty(inOldStr)) {
                    needToSet = true;
                }
            } else if (!inNewStr.equals(inOldStr)) {
                needToSet = true;
            }
        }

        return needToSet;
    }

    private void updatePerfDataFlag(ObserverProps inProps) {
        // An absent flag leaves the current setting unchanged.
        if (inProps.enablePerfData != null) {
            boolean newFlagValue = inProps.enablePerfData.booleanValue();
            this.setPdEnabled(newFlagValue);
        }
    }

    private void updatePerfDataInterval(ObserverProps inProps) {
        int newInterval = inProps.perfDataInterval;
        // Zero, negative and -1 (absent or unparsable) intervals leave the current interval
        // unchanged.
        if (newInterval > 0) {
            PgMenConfiguration.inst().setReportInterval(newInterval);
        }
    }

    private void notifyPerfDataDeployer(ObserverProps inNewProps, ObserverProps inOrigProps, boolean inTestWorked) {
        IPGServiceDeployer svcDeployer = this.getServiceDeployer();
        if (svcDeployer != null && (inNewProps.enablePerfData != null || !inTestWorked)) {
            // Undeploys before deploying, so enabling while already enabled removes and then
            // reinstalls the services.
            this.undeployPerfDataIfNeeded(svcDeployer, inOrigProps);
            this.deployPerfDataIfNeeded(svcDeployer, inNewProps, inTestWorked);
        }
    }

    private void undeployPerfDataIfNeeded(IPGServiceDeployer inDeployer, ObserverProps inProps) {
        // The original flag comes from isPdEnabled and is never null, so this undeploys only when
        // collection was on before this update.
        if (this.pdEnabledOrNull(inProps)) {
            // remove (synchronously)
            PerformanceDataDeployer pdDeployer = new PerformanceDataDeployer(inDeployer, false);
            // The outcome of the undeploy is not checked.
            pdDeployer.run();
            // don't care what happens next
        } else {
            LOG_RES.logger().debug("0030.0369");
        }
    }

    private void deployPerfDataIfNeeded(IPGServiceDeployer inDeployer, ObserverProps inProps, boolean inTestWorked) {
        // Deploys only when the test passed and the incoming flag is explicitly true; an absent
        // flag never deploys.
        if (inTestWorked && this.pdEnabledButNotNull(inProps)) {
            // install (synchronously)
            PerformanceDataDeployer pdDeployer = new PerformanceDataDeployer(inDeployer, true);
            pdDeployer.run();
            if (!pdDeployer.isSuccess()) {
                Throwable exc = pdDeployer.getThrownException();
                Object[] params = new Object[2];
                if (exc != null) {
                    params[0] = exc.getClass().getName();
                    params[1] = exc.getLocalizedMessage();
                } else {
                    // No exception was recorded, so both message parameters read "null".
                    params[1] = params[0] = "null";
                }
                LOG_RES.logger().error("0030.0367", params);
                LocalizedMessage msg = LOG_RES.newMessage("0030.0367", params);
                this.errorMsgs.add(msg.getMessage());
            }
        } else {
            LOG_RES.logger().debug("0030.0368", String.valueOf(inTestWorked));
        }
    }

    private boolean pdEnabledOrNull(ObserverProps inProps) {
        return inProps != null && nullOrTrue(inProps.enablePerfData);
    }

    private boolean pdEnabledButNotNull(ObserverProps inProps) {
        return inProps != null && notNullAndTrue(inProps.enablePerfData);
    }

    private boolean isPdEnabled() {
        return PgMenConfiguration.inst().isPdCollectionEnabled();
    }

    private void setPdEnabled(boolean inFlag) {
        PgMenConfiguration.inst().setPdCollectionEnabled(inFlag);
    }

    /**
     * True if any known key was supplied; the remaining work is skipped when none was.
     */
    private boolean paramValuesPresent(ObserverProps inProps) {
        // Reference comparison against the null default, so this is a plain null check.
        boolean protocolPresent = inProps.protocol != DEFAULT_STRING_PROP_VALUE;
        boolean hostPresent = inProps.hostName != DEFAULT_STRING_PROP_VALUE;
        boolean targetPresent = inProps.targetName != DEFAULT_STRING_PROP_VALUE;
        boolean userPresent = inProps.userName != DEFAULT_STRING_PROP_VALUE;
        // The password counts as present only through the changed flag, never through the password
        // key alone.
        boolean pwPresent = this.notNullAndTrue(inProps.pwHasValue);
        boolean portPresent = inProps.uddiPort != DEFAULT_INT_PROP_VALUE;
        boolean perfPubPresent = inProps.enablePerfData != DEFAULT_BOOLEAN_PROP_VALUE;
        boolean intervalPresent = inProps.perfDataInterval != DEFAULT_INT_PROP_VALUE;
        return protocolPresent || hostPresent || targetPresent || userPresent || pwPresent || perfPubPresent || intervalPresent || portPresent;
    }

    private boolean paramValuesChanged(ObserverProps inNewProps, ObserverProps inOrigProps) {
        boolean protocolUpdated = this.updatedValue(inNewProps.protocol, inOrigProps.protocol);
        boolean hostUpdated = this.updatedValue(inNewProps.hostName, inOrigProps.hostName);
        boolean targetUpdated = this.updatedValue(inNewProps.targetName, inOrigProps.targetName);
        boolean userUpdated = this.updatedValue(inNewProps.userName, inOrigProps.userName);
        boolean portUpdated = this.updatedValue(inNewProps.uddiPort, inOrigProps.uddiPort);
        // Counts as a change whenever the changed flag is true, even if the value equals the
        // stored one.
        boolean pwUpdated = this.notNullAndTrue(inNewProps.pwHasValue);
        boolean perfPubUpdated = this.updatedValue(inNewProps.enablePerfData, inOrigProps.enablePerfData);
        boolean intervalUpdated = this.updatedValue(inNewProps.perfDataInterval, inOrigProps.perfDataInterval);
        return protocolUpdated || hostUpdated || targetUpdated || userUpdated || pwUpdated || perfPubUpdated || intervalUpdated || portUpdated;
    }

    private static boolean notNullAndTrue(Boolean inBool) {
        return ((inBool == null) ? false : inBool.booleanValue());
    }

    private static boolean nullOrTrue(Boolean inBool) {
        return ((inBool == null) ? true : inBool.booleanValue());
    }

    /**
     * Trims first, so "  " counts as empty. needToSet does not trim.
     */
    private static boolean eitherNullOrEmpty(String inString) {
        return inString == null || inString.trim().length() == 0;
    }

    /**
     * Unlike needToSet, null counts the same as empty here. New null or "" with old "a" gives
     * true; new "b" with old "a" gives true; new null with old null or "" gives false.
     */
    private boolean updatedValue(String inNewValue, String inOldValue) {
        boolean rc = false;
        int newSize = inNewValue == null ? 0 : inNewValue.length();
        int oldSize = inOldValue == null ? 0 : inOldValue.length();
        if (newSize > 0) {
            rc = !inNewValue.equals(inOldValue);
        } else {
            rc = oldSize > 0;
        }
        return rc;
    }

    /**
     * @return true if the incoming value is set and differs from the old value
     */
    private boolean updatedValue(Boolean inNewValue, Boolean inOldValue) {
        boolean rc = false;
        if (inNewValue != null) {
            rc = inNewValue.booleanValue() != inOldValue.booleanValue();
        }
        return rc;
    }

    private boolean updatedValue(int inNewValue, int inOldValue) {
        // Negative values, including -1 for absent or unparsable, never count as updates.
        return (inNewValue >= 0 && inNewValue != inOldValue);
    }

    private void storePassword(ObserverProps inProps) {
        // Acts only when the changed flag is true. A non-empty value is stored; an empty or absent
        // value removes the stored password.
        if (this.notNullAndTrue(inProps.pwHasValue)) {
            String newPw = inProps.password;
            // if the pwd value is being set to non-empty, store it; otherwise, 
            // remove the old pwd from storage
            if (CollectionUtils.neitherNullNorEmpty(newPw)) {
                this.storePassword(PW_HANDLE, newPw);
            } else {
                this.removePasswordFromStorage();
            }
        }
    }

    private void storePassword(String inHandle, String inPw) {
        try {
            IPasswordManager pwMgr = this.getPassMan();
            pwMgr.storePassword(inHandle, inPw);
        } catch (Exception e) {
            this.errorMsgs.add(e.toString());
        }

        // even if storePassword throws exception, make sure in memory cache is cleared
        uddiPublisher.clearInMemoryPassword();
    }

    private void removePasswordFromStorage() {
        this.removePasswordFromStorage(PW_HANDLE);
    }

    private void removePasswordFromStorage(String inHandle) {
        try {
            IPasswordManager pwMgr = this.getPassMan();
            pwMgr.removePassword(inHandle);
        } catch (Exception e) {
            this.errorMsgs.add(e.toString());
        }
    }

    private void removePasswordFrom(Properties inProps) {
        if (inProps.containsKey(PASSWORD_PROP_KEY)) {
            inProps.remove(PASSWORD_PROP_KEY);
        }
    }

    /** Using bean helper, look up and cache the publisher instance */
    protected UddiPublisher getUddiPublisher() {
        // A failed lookup is not cached, so it is retried on the next call.
        if (this.uddiPublisher == null) {
            ConfigUtil beanHelper = ConfigUtil.getInstance();
            Object bean = beanHelper.getBean("uddiPublisher");
            if (bean instanceof UddiPublisher) {
                uddiPublisher = (UddiPublisher) bean;
                if (LOG_RES.logger().isDebugEnabled()) {
                    LOG_RES.logger().debug("0030.0091", bean);
                }
            } else { // this should never happen
                LOG_RES.logger().error("0030.0099", bean);
            }
        }

        return uddiPublisher;
    }

    protected IPasswordManager getPassMan() {
        if (passMan == null) {
            ConfigUtil beanHelper = ConfigUtil.getInstance();
            Object bean = beanHelper.getBean(IPasswordManager.DEFAULT_NAME);
            if (LOG_RES.logger().isDebugEnabled()) {
                LOG_RES.logger().debug("0030.0090", bean);
            }
            // A null bean leaves passMan null and is retried next time. The resulting
            // NullPointerException in the store or remove calls is caught there and queued as a
            // message.
            passMan = (IPasswordManager) bean;
        }

        return passMan;
    }

    /**
     * Look up the IPGServiceDeployer instance
     * @return a reference to the bean, possibly null if it didn't load
     */
    protected IPGServiceDeployer getServiceDeployer() {
        // Looked up on every call; it is not cached.
        IPGServiceDeployer returnBean = null;

        ConfigUtil beanHelper = ConfigUtil.getInstance();
        Object bean = beanHelper.getBean(IPGServiceDeployer.BEAN_NAME);
        if (bean instanceof IPGServiceDeployer) {
            returnBean = (IPGServiceDeployer) bean;
            if (LOG_RES.logger().isDebugEnabled()) {
                LOG_RES.logger().debug("0030.0112", bean);
            }
        } else { // this should never happen
            LOG_RES.logger().error("0030.0113", bean);
        }

        return returnBean;
    }

    // default props used when initializing value to unspecified state & used 
    // when checking for presence/changes
    private static final String DEFAULT_STRING_PROP_VALUE = null;
    private static final Boolean DEFAULT_BOOLEAN_PROP_VALUE = null;
    private static final int DEFAULT_INT_PROP_VALUE = -1;

    /**
     * Holds one set of values. Null and -1 mean the value was not specified, and the presence and
     * change checks rely on that.
     */
    static class ObserverProps {
        String protocol = PropertiesObserver.DEFAULT_STRING_PROP_VALUE;
        String hostName = PropertiesObserver.DEFAULT_STRING_PROP_VALUE;
        int uddiPort = DEFAULT_INT_PROP_VALUE;
        String userName = PropertiesObserver.DEFAULT_STRING_PROP_VALUE;
        String password = PropertiesObserver.DEFAULT_STRING_PROP_VALUE;
        String targetName = PropertiesObserver.DEFAULT_STRING_PROP_VALUE;
        Boolean pwHasValue = PropertiesObserver.DEFAULT_BOOLEAN_PROP_VALUE;
        Boolean enablePerfData = PropertiesObserver.DEFAULT_BOOLEAN_PROP_VALUE;
        int perfDataInterval = DEFAULT_INT_PROP_VALUE;

        String dump(String inLabel) {
            StringBuilder buff = new StringBuilder();
            buff.append(inLabel).append(PropertiesObserver.NL);
            buff.append("..protocol: ").append(normalize(this.protocol)).append(PropertiesObserver.NL);
            buff.append("..host: ").append(normalize(this.hostName)).append(PropertiesObserver.NL);
            buff.append("..user: ").append(normalize(this.userName)).append(PropertiesObserver.NL);
            // The password itself is never written into the dump.
            buff.append("..password: not displayed").append(PropertiesObserver.NL);
            buff.append("....pw has value? ").append(this.pwHasValue).append(PropertiesObserver.NL);
            buff.append("..targetName: ").append(normalize(this.targetName)).append(PropertiesObserver.NL);
            buff.append("..enablePerfData: ").append(this.enablePerfData).append(PropertiesObserver.NL);
            buff.append("..perfDataInterval: ").append(normalize(this.perfDataInterval)).append(PropertiesObserver.NL);
            return buff.toString();
        }

        String normalize(String inStr) {
            return inStr == null ? "not set" : inStr;
        }

        String normalize(int inVal) {
            // Negative values, including the -1 default, print as "not set".
            return inVal < 0 ? "not set" : String.valueOf(inVal);
        }
    }
}
