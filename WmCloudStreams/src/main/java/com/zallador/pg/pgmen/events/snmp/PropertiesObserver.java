package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.PasswordFilter;
import com.zallador.pg.util.PropertyUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

/**
 * The class is observing {@link IPropertiesManagerWithMessages} So it is invoked if some properties are changed in that
 * {@link IPropertiesManagerWithMessages}.
 *
 */
public class PropertiesObserver implements Observer, SnmpConfigurationConstants {
  
  /** Logging resources. */
  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
    PropertiesObserver.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

  /**
   * Intern array for catching exceptions, during update. If an error occurs, then there will be an entry in this list.
   * After updating is finished the errors will be reported to the {@link IPropertiesManagerWithMessages}
   * 
   */
  private ArrayList<String> errorMsgs;

  /**
   * Initialization of the observer
   */
  public void init() {
    // errorMsgs exists only after init(); update() writes to it and reads it, so init() must run
    // before the first notification.
    errorMsgs = new ArrayList<>();
  }

  protected void shutdown() {
  }

  /*
   * @see java.util.Observer#update(java.util.Observable, java.lang.Object) <code>params</code> could be
   * <code>null</code>
   */
  @Override
  public void update(Observable inSender, Object inParams) {
    // A sender of any other type is only logged, because there is no manager to hand the error
    // messages to.
    if (!(inSender instanceof IPropertiesManagerWithMessages)) {
      LOG_RES.logger().error("0205.0411", inSender);
    } else {
      IPropertiesManagerWithMessages mgr = (IPropertiesManagerWithMessages) inSender;
      // Any exception from processing is caught here so that messages already collected still
      // reach the manager below.
      try {
        update(inParams);
      } catch (Exception exe) {
        final Object[] params = {exe.getClass().getName(), exe.getLocalizedMessage()};
        LOG_RES.logger().error("0205.0407", params, exe);
        LocalizedMessage msg = LOG_RES.newMessage("0205.0407", params);
        errorMsgs.add(msg.getMessage());
      }
      // Messages from every step of this update go to the manager in one batch. Clearing the list
      // lets the next update start empty.
      if (errorMsgs.size() > 0) {
        for (String nextMsg : errorMsgs) {
          mgr.addMessage(nextMsg);
        }
        errorMsgs.clear();
      }
    }
  }

  /**
   * A null or non-Properties argument fails the instanceof check, and nothing is applied.
   */
  private void update(Object inParams) {
    if (inParams instanceof Properties) {
      update((Properties) inParams);
    } else {
      final Object[] params = {inParams};
      LOG_RES.logger().error("0205.0401", params);
      LocalizedMessage msg = LOG_RES.newMessage("0205.0401", params);
      errorMsgs.add(msg.getMessage());
    }
  }

  /**
   * The incoming values are read before anything is changed. Absent keys stay null and mean "leave
   * as is".
   */
  private void update(Properties inProps) {
    /* get the properties which were send through the update message */
    ObserverProps newLocalProps = extractIncomingProps(inProps);

    /* check the properties which are used by this observer now. They are NOT the same as the incoming properties but
     * could be equal from time to time.
     */
    ObserverProps originalProps = extractOriginalProps();

    if (LOG_RES.logger().isTraceEnabled()) {
      LOG_RES.logger().trace("0030.0136", new Object[] {
          "current pg-config.properties: " + PropertyUtils.toString(inProps, new PasswordFilter()),
          newLocalProps.dump("incoming props"), originalProps.dump("original props"), PropertyUtils.NL });
    }

    /* create updater objects for all targets */
    UserPropertiesObserver csObserver = new UserPropertiesObserver(UserTargetKeys.CENTRASITE, inProps);
    // All observers read inProps here, before processCsUpdates and processUserUpdates strip their
    // keys from it. Creating them later would hide those keys.
    UserPropertiesObserver userObserver = new UserPropertiesObserver(UserTargetKeys.THIRD_PARTY, inProps);
    CommunityPropertiesObserver communityObserver = new CommunityPropertiesObserver(inProps);

    /* check parameter values */
    if (paramValuesFound(newLocalProps, originalProps, csObserver, userObserver, communityObserver)) {
      /* check and manage the local parameters */
      processLocalUpdates(inProps, newLocalProps);
      /* check and manage central site parameters */
      processCsUpdates(inProps, newLocalProps, csObserver);
      /* check and manage 3rd party parameters */
      processUserUpdates(inProps, newLocalProps, userObserver);

      /*
       * community target special
       */
      processCommunityUpdates(inProps, newLocalProps, communityObserver);
    }
  }

  /**
   * Check and manage updated properties concerned to local configuration, i.e. the sender active flags and the event
   * publishing flags.
   * 
   * @param inProps all incoming properties
   */
  private void processLocalUpdates(Properties inProps, ObserverProps inLocalProps) {
    // Sender active flags are set first, because processCsUpdates later reads the CS sender's
    // active flag rather than the incoming value.
    updateCsSenderActive(inLocalProps);
    update3pSenderActive(inLocalProps);
    PgMenConfiguration pgMenCfg = PgMenConfiguration.inst();

    if (pgMenCfg != null) {
      saveConfigFlags(inLocalProps, pgMenCfg);
    } else {
      LOG_RES.logger().error("0205.0412");
      LocalizedMessage msg = LOG_RES.newMessage("0205.0412");
      errorMsgs.add(msg.getMessage());
    }
  }

  /**
   * Only flags present in this update are written. A missing flag keeps the configured value.
   */
  private void saveConfigFlags(ObserverProps inProps, PgMenConfiguration inCfg) {
    if (inProps.enableLifeCycleEvents != null) {
      inCfg.setLifeCycleEventPublished(inProps.enableLifeCycleEvents);
    }
    if (inProps.enableErrorEvents != null) {
      inCfg.setErrorEventPublished(inProps.enableErrorEvents);
    }
    if (inProps.enablePolicyViolationEvents != null) {
      inCfg.setPolicyViolationEventPublished(inProps.enablePolicyViolationEvents);
    }
  }

  /**
   * Check and manage updated properties concerned to third party configuration.
   * 
   * @param inProps all incoming properties
   */
  private void processUserUpdates(Properties inProps, ObserverProps inLocalProps, UserPropertiesObserver inObserver) {
    /* user target activated? */
    if (isUserTargetEnabled(inLocalProps)) {
      // Order: persist the changed values, then point the third party sender at the user target,
      // then activate the new values.
      saveUpdatedProps(inObserver);
      connectTargetToSender(inLocalProps);
      inObserver.activateUpdatedProps();
    }

    /* always remove properties from properties store manager */
    /* if no information removed the properties are not persistent */
    inObserver.removeKeysFrom(inProps);

    /* add error messages of 3rd party configuration */
    collectErrorMessages(inObserver);
  }

  /**
   * A null or empty array adds nothing.
   */
  private void collectErrorMessages(UserPropertiesObserver inObserver) {
    String[] errs = inObserver.getErrorMessages();
    if ((errs != null) && (errs.length > 0)) {
      List<String> asList = Arrays.asList(errs);
      errorMsgs.addAll(asList);
    }
  }

  /**
   * Unlike the CS and user paths, this path does not remove any keys from inProps.
   */
  private void processCommunityUpdates(Properties inProps, ObserverProps inLocalProps,
      CommunityPropertiesObserver inObserver) {

    // Runs only when this same update carries a true third party send flag and the target name
    // "communityTarget".
    if (isCommunityTargetEnabled(inLocalProps)) {
      saveUpdatedProps(inObserver);
      connectTargetToSender(inLocalProps);
      inObserver.activateUpdatedProps();
    }

    /* add error messages of community configuration */
    collectErrorMessages(inObserver);
  }

  private void collectErrorMessages(CommunityPropertiesObserver inObserver) {
    String[] errs = inObserver.getErrorMessages();
    if ((errs != null) && (errs.length > 0)) {
      List<String> asList = Arrays.asList(errs);
      errorMsgs.addAll(asList);
    }
  }

  /**
   * Both conditions must come from the incoming update. An update without the send flag does not
   * reconfigure the user target, even if the sender is already active.
   */
  private boolean isUserTargetEnabled(ObserverProps inProps) {
    return isThirdPartyTargetEnabled(inProps) && "userTarget".equals(inProps.customTarget);
  }

  private boolean isThirdPartyTargetEnabled(ObserverProps inProps) {
    return notNullAndTrue(inProps.thirdPartyEnableSend);
  }

  /**
   * customTarget holds one string, so at most one of the user and community paths runs per update.
   */
  private boolean isCommunityTargetEnabled(ObserverProps inProps) {
    return isThirdPartyTargetEnabled(inProps) && "communityTarget".equals(inProps.customTarget);
  }

  /**
   * Check and manage updated properties concerned to central site configuration.
   * 
   * @param inProps all incoming properties
   */
  private void processCsUpdates(Properties inProps, ObserverProps inLocalProps, UserPropertiesObserver inObserver) {
    // Depends on the CS sender's current active flag, which may have just been set by
    // processLocalUpdates, and not on the incoming csEnableSend.
    if (isCsSenderActive()) {
      saveUpdatedProps(inObserver);
      inObserver.activateUpdatedProps();
    }

    /* always remove properties from properties store manager */
    /* if no information removed the properties are not persistent */
    inObserver.removeKeysFrom(inProps);

    /* add error messages concerned to CS */
    collectErrorMessages(inObserver);
  }

  private static final String NL = System.getProperty("line.separator"); //$NON-NLS-1$

  /**
   * Assigns the target indicated in the properties to the third party sender.
   */
  private void connectTargetToSender(ObserverProps inProps) {
    // If either bean is missing or has the wrong type, the sender keeps its current target.
    SnmpEventTrapDestination sender = get3rdPartySender();
    AbstractSnmpTarget target = getTargetIndicatedIn(inProps);

    if ((sender != null) && (target != null)) {
      sender.setSnmpTarget(target);
    }
  }

  private AbstractSnmpTarget getTargetIndicatedIn(ObserverProps inProps) {
    AbstractSnmpTarget returnTarget = null;

    // Any customTarget other than "userTarget", including null, selects the "communityTarget"
    // bean.
    if (notNullAndTrue(inProps.thirdPartyEnableSend)) {
      if ("userTarget".equals(inProps.customTarget)) {
        returnTarget = getTarget(USER_TARGET_BEAN);
      } else {
        returnTarget = getTarget(COMMUNITY_TARGET_BEAN);
      }
    }

    return returnTarget;
  }

  private ObserverProps extractIncomingProps(Properties inProps) {
    ObserverProps returnProps = new ObserverProps();
    // Keys absent from the update stay null, which localParamValuesFound reads as "not present".
    returnProps.customTarget = extractStringValue(inProps, "pg.snmp.customTarget"); //$NON-NLS-1$
    returnProps.csEnableSend = extractBooleanValue(inProps, "pg.cs.snmpTarget.sendTraps"); //$NON-NLS-1$
    returnProps.thirdPartyEnableSend = extractBooleanValue(inProps, "pg.snmp.customTarget.sendTraps"); //$NON-NLS-1$
    returnProps.enableLifeCycleEvents =
      extractBooleanValue(inProps, "pg.PgMenConfiguration.publishLifeCycleEvents"); //$NON-NLS-1$
    returnProps.enableErrorEvents =
      extractBooleanValue(inProps, "pg.PgMenConfiguration.publishErrorEvents"); //$NON-NLS-1$
    returnProps.enablePolicyViolationEvents =
      extractBooleanValue(inProps, "pg.PgMenConfiguration.publishPolicyViolationEvents"); //$NON-NLS-1$

    return returnProps;
  }

  /**
   * containsKey checks only the table itself and not the defaults, so a key found only in defaults
   * yields null.
   */
  private String extractStringValue(Properties inProps, String inKey) {
    String returnStr = null;

    if (inProps.containsKey(inKey)) {
      returnStr = inProps.getProperty(inKey);
    }

    return returnStr;
  }

  /**
   * Booleans pass through and Strings go through Boolean.valueOf: "TRUE" gives true, "yes" gives
   * false. Any other value type counts as absent.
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
   * Captures the runtime state before any change. The event flags stay null when no
   * PgMenConfiguration instance exists.
   */
  private ObserverProps extractOriginalProps() {
    ObserverProps returnProps = new ObserverProps();
    returnProps.customTarget = determineCustomTarget();
    returnProps.csEnableSend = isCsSenderActive();
    returnProps.thirdPartyEnableSend = is3rdPartySenderActive();

    PgMenConfiguration pgMenCfg = PgMenConfiguration.inst();
    if (pgMenCfg != null) {
      returnProps.enableLifeCycleEvents = pgMenCfg.isLifeCycleEventPublished();
      returnProps.enableErrorEvents = pgMenCfg.isErrorEventPublished();
      returnProps.enablePolicyViolationEvents = pgMenCfg.isPolicyViolationEventPublished();
    }

    return returnProps;
  }

  /**
   * An active CS sender takes precedence and gives null. Otherwise the result is named by the
   * class of the active third party sender's target, or null if neither matches.
   */
  private String determineCustomTarget() {
    String returnStr = null;

    if (!isCsSenderActive()) {
      if (is3rdPartyUserSenderActive()) {
        returnStr = "userTarget";
      } else if (is3rdPartyCommunitySenderActive()) {
        returnStr = "communityTarget";
      }
    }

    return returnStr;
  }

  /**
   * Save incoming user properties in the {@link IPropertiesManagerWithMessages} So that the properties are persistent.
   * First check if some user properties are changed.
   * 
   * @param inObserver This is an observer for only the user properties
   */
  private void saveUpdatedProps(UserPropertiesObserver inObserver) {
    // Saves only when the observer reports changed values. A failed save is recorded as a message
    // rather than rethrown, so the remaining steps still run.
    if (inObserver != null) {
      if (inObserver.paramValuesChanged()) {
        try {
          inObserver.saveUpdatedProps();
        } catch (Exception exe) {
          Object[] params = {exe.getClass().getName(), exe.getLocalizedMessage()};
          LOG_RES.logger().error("0205.0421", params, exe);
          LocalizedMessage msg = LOG_RES.newMessage("0205.0421", params);
          errorMsgs.add(msg.getMessage());
        }
      } else {
        LOG_RES.logger().debug("0205.0400");
      }
    } else {
      LOG_RES.logger().error("0205.0402");
      LocalizedMessage msg = LOG_RES.newMessage("0205.0402");
      errorMsgs.add(msg.getMessage());
    }
  }

  /**
   * Save incoming community properties in the {@link IPropertiesManagerWithMessages} So that the properties are
   * persistent. First check if some community properties are changed.
   * 
   * @param inObserver This is an observer for only the community properties
   */
  private void saveUpdatedProps(CommunityPropertiesObserver inObserver) {
    if (inObserver != null) {
      if (inObserver.paramValuesChanged()) {
        try {
          inObserver.saveUpdatedProps();
        } catch (Exception exe) {
          Object[] params = {exe.getClass().getName(), exe.getLocalizedMessage()};
          LOG_RES.logger().error("0205.0442", params, exe);
          LocalizedMessage msg = LOG_RES.newMessage("0205.0442", params);
          errorMsgs.add(msg.getMessage());
        }
      } else {
        LOG_RES.logger().debug("0205.0403");
      }
    } else {
      LOG_RES.logger().error("0205.0404");
      LocalizedMessage msg = LOG_RES.newMessage("0205.0404");
      errorMsgs.add(msg.getMessage());
    }
  }

  /**
   * Update {@link SnmpEventTrapDestination#setActive(boolean)} for Centrasite connection.
   * 
   * @param inProps incoming {@link IPropertiesManagerWithMessages} properties.
   */
  private void updateCsSenderActive(ObserverProps inProps) {
    // An absent flag leaves the sender's active state untouched. A missing sender bean is ignored
    // here and logged in getCsSender.
    if (inProps.csEnableSend != null) {
      SnmpEventTrapDestination sender = getCsSender();
      if (sender != null) {
        sender.setActive(inProps.csEnableSend);
      }
    }
  }

  /**
   * Update {@link SnmpEventTrapDestination#setActive(boolean)} for third party target.
   * 
   * @param inProps incoming {@link IPropertiesManagerWithMessages} properties.
   */
  private void update3pSenderActive(ObserverProps inProps) {
    if (inProps.thirdPartyEnableSend != null) {
      SnmpEventTrapDestination sender = get3rdPartySender();
      if (sender != null) {
        sender.setActive(inProps.thirdPartyEnableSend);
      }
    }
  }

  /**
   * Check value of parameters. Only the local parameters are evaluated.
   * 
   * @param inNewProps incoming local properties
   * @return boolean value <code>true</code> if at least one local parameter is present. Otherwise it is
   *         <code>false</code>.
   */
  private boolean paramValuesFound(ObserverProps inNewProps,
                                   ObserverProps inOrigProps,
                                   UserPropertiesObserver inCsObserver,
                                   UserPropertiesObserver inUserObserver,
                                   CommunityPropertiesObserver inCommObserver) {
    // Only the six incoming local values decide. If none is present, no path runs, and the CS and
    // user keys also remain in inProps.
    return localParamValuesFound(inNewProps);
  }

  private boolean localParamValuesFound(ObserverProps inProps) {
    // Present means the key was in the update with a Boolean or String value, since the defaults
    // are null.
    boolean csEnabledPresent = inProps.csEnableSend != DEFAULT_BOOLEAN_PROP_VALUE;
    boolean thirdPartyEnablePresent = inProps.thirdPartyEnableSend != DEFAULT_BOOLEAN_PROP_VALUE;
    boolean customTargetPresent = inProps.customTarget != DEFAULT_STRING_PROP_VALUE;
    boolean pubLifeCycleEventsPresent = inProps.enableLifeCycleEvents != DEFAULT_BOOLEAN_PROP_VALUE;
    boolean pubErrorEventsPresent = inProps.enableErrorEvents != DEFAULT_BOOLEAN_PROP_VALUE;
    boolean pubPolViolEventsPresent = inProps.enablePolicyViolationEvents != DEFAULT_BOOLEAN_PROP_VALUE;

    return csEnabledPresent || thirdPartyEnablePresent || customTargetPresent || pubLifeCycleEventsPresent
        || pubErrorEventsPresent || pubPolViolEventsPresent;
  }

  protected static boolean neitherNullNorEmpty(String inStr) {
    return ((inStr != null) && (inStr.length() > 0));
  }

  private static boolean notNullAndTrue(Boolean inBool) {
    return ((inBool != null) && inBool.booleanValue());
  }

  /**
   * @return <code>true</code> if active flag for central site sender is true. Otherwise returns <code>false</code>.
   */
  private boolean isCsSenderActive() {
    SnmpEventTrapDestination sender = getCsSender();
    return (sender != null) && sender.isActive();
  }

  /**
   * A missing bean or one of another type logs an error and returns null, which callers treat as
   * an inactive sender.
   */
  private SnmpEventTrapDestination getCsSender() {
    SnmpEventTrapDestination returnSender = null;

    ConfigUtil beanHelper = ConfigUtil.getInstance();
    Object bean = beanHelper.getBean(CS_SENDER_BEAN);
    if (bean instanceof SnmpEventTrapDestination) {
      returnSender = (SnmpEventTrapDestination) bean;
      if (LOG_RES.logger().isDebugEnabled()) {
        LOG_RES.logger().debug("0205.0405", bean);
      }
    } else {
      LOG_RES.logger().error("0205.0408", bean);
      returnSender = null;
    }

    return returnSender;
  }

  /**
   * @return <code>true</code> if active flag for third party sender is true. Otherwise returns <code>false</code>.
   */
  private boolean is3rdPartySenderActive() {
    SnmpEventTrapDestination dest3p = get3rdPartySender();
    return ((dest3p != null) && dest3p.isActive());
  }

  /**
   * @return <code>true</code> if the third party sender is active and uses a user target. Otherwise returns
   *         <code>false</code>.
   */
  private boolean is3rdPartyUserSenderActive() {
    boolean rc = false;

    SnmpEventTrapDestination sender = get3rdPartySender();
    if ((sender != null) && sender.isActive()) {
      AbstractSnmpTarget customTarget = sender.getSnmpTarget();
      rc = customTarget instanceof SnmpUserTarget;
    }

    return rc;
  }

  /**
   * @return <code>true</code> if the third party sender is active and uses a community target. Otherwise returns
   *         <code>false</code>.
   */
  private boolean is3rdPartyCommunitySenderActive() {
    boolean rc = false;

    SnmpEventTrapDestination sender = get3rdPartySender();
    if ((sender != null) && sender.isActive()) {
      AbstractSnmpTarget customTarget = sender.getSnmpTarget();
      rc = customTarget instanceof SnmpCommunityTarget;
    }

    return rc;
  }

  private SnmpEventTrapDestination get3rdPartySender() {
    SnmpEventTrapDestination sender = null;

    ConfigUtil beanHelper = ConfigUtil.getInstance();
    Object bean = beanHelper.getBean("Snmp3rdPartySender");
    if (bean instanceof SnmpEventTrapDestination) {
      sender = (SnmpEventTrapDestination) bean;
      if (LOG_RES.logger().isDebugEnabled()) {
        LOG_RES.logger().debug("0205.0406", bean);
      }
    } else {
      LOG_RES.logger().error("0205.0408", bean);
      sender = null;
    }

    return sender;
  }
  
  /**
   * You get the {@link AbstractSnmpTarget} from the Spring bean configuration.
   * 
   * @param inBeanName name of the target bean ("communityTarget" or "userTarget")
   * @return the target, or <code>null</code> if no such target bean exists
   */
  protected AbstractSnmpTarget getTarget(String inBeanName) {
    AbstractSnmpTarget returnTarget = null;

    if (returnTarget == null) {
      ConfigUtil beanHelper = ConfigUtil.getInstance();
      // A missing bean or one that is not an AbstractSnmpTarget logs an error and yields null.
      Object bean = beanHelper.getBean(inBeanName);
      if (bean instanceof AbstractSnmpTarget) {
        returnTarget = (AbstractSnmpTarget) bean;
        if (LOG_RES.logger().isDebugEnabled()) {
          LOG_RES.logger().debug("0205.0409", returnTarget.getClass().getName());
        }
      } else {
        LOG_RES.logger().error("0205.0410", bean);
      }
    }

    return returnTarget;
  }
  
  /**
   * null is the "not in this update" marker. Changing these defaults changes what
   * localParamValuesFound counts as present.
   */
  private static final String DEFAULT_STRING_PROP_VALUE = null;
  private static final Boolean DEFAULT_BOOLEAN_PROP_VALUE = null;

  static class ObserverProps {
    Boolean csEnableSend = DEFAULT_BOOLEAN_PROP_VALUE;
    String customTarget = DEFAULT_STRING_PROP_VALUE;
    Boolean thirdPartyEnableSend = DEFAULT_BOOLEAN_PROP_VALUE;
    Boolean enableLifeCycleEvents = DEFAULT_BOOLEAN_PROP_VALUE;
    Boolean enableErrorEvents = DEFAULT_BOOLEAN_PROP_VALUE;
    Boolean enablePolicyViolationEvents = DEFAULT_BOOLEAN_PROP_VALUE;

    /**
     * Produces a string showing the current values of all member fields. Useful for logging and debugging.
     * 
     * @param inLabel descriptive label for the output
     * @return string dump of current member field values
     */
    String dump(String inLabel) {
      StringBuilder buff = new StringBuilder();

      buff.append(inLabel).append(NL);
      buff.append("..cs send enabled? ").append(csEnableSend).append(NL); //$NON-NLS-1$
      buff.append("..target: ").append(normalize(customTarget)).append(NL); //$NON-NLS-1$
      buff.append("..3rd party send enabled? ").append(thirdPartyEnableSend).append(NL); //$NON-NLS-1$
      buff.append("..pub life cycle events: ").append(enableLifeCycleEvents).append(NL); //$NON-NLS-1$
      buff.append("..pub error events: ").append(enableErrorEvents).append(NL); //$NON-NLS-1$
      buff.append("..pub policy violation events: ").append(enablePolicyViolationEvents).append(NL); //$NON-NLS-1$

      return buff.toString();
    }

    String normalize(String inStr) {
      return (inStr == null) ? "not set" : inStr;
    }

    /**
     * Negative values print as not set: -1 gives "not set", 5 gives "5".
     */
    String normalize(int inVal) {
      return (inVal < 0) ? "not set" : String.valueOf(inVal);
    }
  } // ObserverProps
}
