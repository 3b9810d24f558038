package com.zallador.cloudstreams.conn.api;

import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j2.logger.LoggerFactoryContext;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.webmethods.sc.logging.log4j2.logger.WmLoggerContext;
import com.webmethods.sc.logging.log4j2.logger.WmLoggerFactory;
import com.webmethods.sc.logging.log4j2.util.Log4j2ConfigurationTools;

import java.io.Serializable;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * <p>
 *   This class is responsible for providing global logging capabilities for the 
 *   Connection Factory.  It serves as a central location where a logging instance can
 *   be referenced, stored and used throughout the entire component.
 * </p>
 *   <ul>
 *    <li>Note that a set of messages can be declared and used in the code from
 *     a message resource property file.</li>
 *    <li>The location of the property file is at 'resources/messages/'.</li>
 *    <li>Note the following conventions should be kept in mind:
 *     <ul>
 *      <li>1> For invoking ConnectionFactoryException, caught exceptions and/or runtime exceptions, 
 *       always call 'raiseExceptionAndLog'.</li>
 *      <li>2> For logging, retrieve a reference to the IJournalLogger</li>
 *      <li>3> Any string constants put in place for display messages must be placed in a
 *       property file and referenced here after this class sets some basic variables: bundle name and
 *       product-component.  For an example, see ChatterLogger.java.</li>
 *     </ul>
 *   </li>
 *   </ul>
 */
public final class ConnectionFactoryLogger implements IConnectionFactoryLogger {

  // ----- Singleton Pattern -------------------------
  private static IConnectionFactoryLogger me = null;
  
  /**
   * Created lazily on first call under the class lock; bundle name and product component start out
   * null.
   */
  public static synchronized IConnectionFactoryLogger getInstance() {
    if (me == null) {
      me = new ConnectionFactoryLogger();
    }
    return me;
  }


  // ----- Fields -------------------------
  private String productComp = null;
  private String bundleName = null;

  private WmJournalLogger logger = null;
  private boolean wireLogging = false;
  
  /** Facility name */
  public static final String FACILITY_NAME = "ConnectionFactory";

  /** Facility code */
  public static final String FACILITY_CODE = "0300";

  // ----- Constructor -------------------------
  private ConnectionFactoryLogger() {
    super();
    // Note: No other instaniations of this class can occur (singleton pattern)
  }

  private void init() {
    // Both setters must run first, or the first log or exception call fails here.
    if ((productComp == null) || (bundleName == null)) {
      throw new IllegalArgumentException("Must call #setProductComp() and #setBundleName() methods before ConnectionFactory#init()");
    }
    // Note: No other initialization is required
  }

  void destroy() {
    // The next getLogger() call rebuilds the logger and applies the wire logging settings again.
    this.logger = null;
  }

  // --------------------------------------------------------------
  // ----- Getters and Setters for Fields
  // --------------------------------------------------------------

  /**
   * Set the product component. Example: "Chatter Adapter".
   * 
   * @param comp
   */
  public void setProductComponent(String comp) {
    this.productComp = comp;
  }


  /**
   * Get the product component. See  IJournalLogger.java for more details
   * 
   * @return String
   */
  public String getProductComponent() {
    return this.productComp;
  }


  /**
   * Set the bundle name.  This setting is a requirement for logging and raising
   * exceptions.
   * 
   * @param bundleName
   */
  public void setBundleName(String bundleName) {
    this.bundleName = bundleName;
  }


  /**
   * Get the bundle name.
   * 
   * @return String
   */
  public String getBundleName() {
    return this.bundleName;
  }


  /**
   * Log the exception data, and also raise a ConnectionFactoryException

   * @param msgKey
   * @param substitutions
   * @throws ConnectionFactoryException
   */
  public void raiseExceptionAndLog(String msgKey, Object[] substitutions) {
    // Same as the three-argument form with no cause.
    raiseExceptionAndLog(msgKey, substitutions, null);
  }

  /**
   * Log exception data, and also raise a ConnectionFactoryException
   * 
   * @param msgKey
   * @param substitutions
   * @param cause
   * @throws ConnectionFactoryException
   */
  public void raiseExceptionAndLog(String msgKey, Object[] substitutions, Throwable cause)
  throws ConnectionFactoryException {
    // Note:  If the cause is already a CFE, ignore this raise
    if (cause instanceof ConnectionFactoryException) {
      // An existing ConnectionFactoryException is rethrown unchanged and not logged again.
      throw (ConnectionFactoryException) cause;   
    }
    getLogger().error(msgKey, substitutions, cause);  
    raiseException(msgKey, substitutions, cause);
  }

  /**
   * Log exception data, and also raise a ConnectionFactoryException
   * 
   * @param msgKey
   * @param substitutions
   * @throws ConnectionFactoryException
   */
  public void raiseException(String msgKey, Object[] substitutions)
  throws ConnectionFactoryException {

    // This goes through raiseExceptionAndLog, so this path also logs before it throws.
    raiseExceptionAndLog(msgKey, substitutions, null);
  }

  /**
   * Log exception data, and also raise a ConnectionFactoryException
   * 
   * @param msgKey
   * @param substitutions
   * @param cause
   * @throws ConnectionFactoryException
   */
  public void raiseException(String msgKey, Object[] substitutions,
          Throwable cause) throws ConnectionFactoryException {
    // Note:  If the cause is already a CFE, ignore this raise
    if (cause instanceof ConnectionFactoryException) {
      throw (ConnectionFactoryException) cause;   
    }
    // Therefore, throw a new CFE based on the incoming data
    throw new ConnectionFactoryException(msgKey, substitutions, cause, 
            getBundleName(), getClassLoader());
  }


  /**
   * Raise a ConnectionFactoryInvalidValueException that declares a specific field key,
   * as well as its value.
   * 
   * @param msgKey
   * @param substitutions
   * @param cause
   * @param fieldKey
   * @param fieldValue
   * @throws ConnectionFactoryInvalidValueException
   */
  public void raiseInvalidValueExceptionAndLog(String msgKey, Object[] substitutions,
          Throwable cause, String fieldKey, Serializable fieldValue)
  throws ConnectionFactoryInvalidValueException {
    // Note:  If the cause is already a CFE, ignore this raise
    if (cause instanceof ConnectionFactoryInvalidValueException) {
      // Only an invalid value exception passes through; any other cause, including a plain
      // ConnectionFactoryException, is wrapped in a new invalid value exception.
      throw (ConnectionFactoryInvalidValueException) cause;   
    }
    getLogger().error(msgKey, substitutions, cause);  
    // Therefore, create a new Invalid Value Exception based on the incoming data
    ConnectionFactoryInvalidValueException invalidValueException =
      new ConnectionFactoryInvalidValueException(msgKey, substitutions, cause,
              getBundleName(),
              getClassLoader());
    invalidValueException.setFieldKey(fieldKey);
    invalidValueException.setFieldValue(fieldValue);
    throw invalidValueException;
  } 

  /**
   * Retrieve a Logger instance.
   *  
   * @return WmJournalLogger
   */
  public WmJournalLogger getLogger() {
    // Built lazily; init() throws if the bundle name or product component is missing.
    if (this.logger == null) {
      init();
    
      // Retrieve a context instance
      String facilityCode = FACILITY_CODE;
      WmLoggerContext ctx = WmLoggerContext.getInstance(this.getBundleName(), this.getProductComponent(), facilityCode, this.getClass());
    
      String inId = "localhost:port";
      String inType = "WEBMETHODS";
      String inLoggerName = "IS";
      LoggerFactoryContext lfCtx = LoggerFactoryContext.getInstance(inId, inType, inLoggerName);
      WmLoggerFactory wmlf = WmLoggerFactory.getInstance(lfCtx);
    
      // The field must be set before the call to getInstance().getLogger() below. That call then
      // returns this logger instead of starting the build again.
      this.logger = wmlf.create(ctx);
    
      // Add HttpClient4 wire logger to the logger appenders
      Level level = isWireLoggingEnabled() ? Level.ALL : Level.OFF;
    
      WmJournalLogger wmLogger = getInstance().getLogger();
      Logger log4jLogger       = LogManager.getLogger(wmLogger.getLoggerName());
      // The journal logger's appenders are copied to the HttpClient wire logger so wire output
      // goes to the same place.
      Map<String, Appender> appenders = getAppendersForLogger(log4jLogger);

      Logger wireLogger = LogManager.getLogger("org.apache.http.wire");
      if (wireLogger != null) {
        LoggerContext loggerCtx = Log4j2ConfigurationTools.getLoggerContext(false);
        Log4j2ConfigurationTools.setLoggerLevel(wireLogger.getName(), level, true, loggerCtx);
        if (appenders != null && appenders.size() > 0) {
          // addAppenders adds nothing if the wire logger already has appenders of its own.
          addAppenders(wireLogger, appenders);
        }
      }
    }
    
    return this.logger;
  }


  /**
   * Set the global logger instance.
   * @param logger
   */
  public void setLogger(WmJournalLogger logger) {
    // The wire level follows the current flag: ALL when enabled, OFF otherwise.
    Level level = isWireLoggingEnabled() ? Level.ALL : Level.OFF;
    Logger log4jLogger = logger.getLog4jLogger();
    Map<String, Appender> appenders = getAppendersForLogger(log4jLogger);
    
    // Set HttpClient4 wire logging level
    Logger wireLogger = LogManager.getLogger("org.apache.http.wire");
    if (wireLogger != null) {
      Log4j2ConfigurationTools.setLoggerLevel(wireLogger.getName(), level, true);
      if (appenders != null && appenders.size() > 0) {
        addAppenders(wireLogger, appenders);
      }
    }
    
    // The logger is stored only after the wire logger is set up, so a failure above leaves the
    // previous logger in place.
    this.logger = logger;
  }
  
  private void addAppenders(Logger targetLogger, Map<String, Appender> appenders) {
    Map<String, Appender> currentAppenders = getAppendersForLogger(targetLogger);
    boolean hasAppenders = (currentAppenders != null && currentAppenders.size() > 0);
    
    // All or nothing: appenders are copied only if the target has none, so repeated calls don't
    // add duplicates.
    if ((!hasAppenders) && (appenders != null)) {
      Appender appender = null;
      
      for (String appenderKey : appenders.keySet()) {
        appender = appenders.get(appenderKey);
        Log4j2ConfigurationTools.addAppender(targetLogger, appender, null, Log4j2ConfigurationTools.getLoggerContext(false));
      }
    }
  }
  
  private Map<String, Appender> getAppendersForLogger(Logger logger) {
    // Only log4j core loggers expose appenders; any other logger gives null, which callers treat
    // as "nothing to copy".
    if (logger != null && logger instanceof org.apache.logging.log4j.core.Logger) {
      org.apache.logging.log4j.core.Logger coreLogger = (org.apache.logging.log4j.core.Logger) logger;
      return coreLogger.getAppenders();
    } 
      
    return null;
  }
  
  /**
   * @return True indicating whether wire logging is enabled.
   */
  public boolean isWireLoggingEnabled() {
    return this.wireLogging;
  }

  private ClassLoader getClassLoader() {
    // The class's own loader, not the thread context loader, so the bundle resolves from this
    // component.
    ClassLoader loader = this.getClass().getClassLoader();
    return loader;
  }

  /**
   * @param enabled True to enable wire logging, False to disable.
   */
  public void setWireLoggingEnabled(boolean enabled) {
    // The level is changed now only if a logger exists and the flag really changes. Otherwise the
    // flag is just stored and applied when the logger is next built or set.
    if (this.logger != null && enabled != this.wireLogging) {
      
      Logger log4jLogger = logger.getLog4jLogger();
      if (log4jLogger != null) {
        Logger wireLogger = LogManager.getLogger("org.apache.http.wire");
        if (wireLogger != null) {
          Level level = enabled ? Level.ALL : Level.OFF;
          Log4j2ConfigurationTools.setLoggerLevel(wireLogger.getName(), level, true);
        }
      }
    }
    
    this.wireLogging = enabled;
  }

  /**
   * Retrieve the message resource given the key
   * @param msgKey
   * @param substitutions
   * @return the localized message
   */
  public String getResourceMessage(String msgKey, Object[] substitutions) {
    // Resolved against the current bundle name, so setBundleName must already have been called.
    LocalizedMessage lm = new LocalizedMessage(msgKey, substitutions, getBundleName(), this.getClassLoader());
    return lm.getMessage();
  }

}
