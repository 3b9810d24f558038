package com.zallador.cloudstreams.conn.api;

import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.Serializable;

/**
 * <p>
 * This class is responsible for providing global logging capabilities for the 
 * Connection Factory.  It serves as a central location where a logging instance can
 * be referenced, stored and used throughout the entire component.
 * </p>
 */
public interface IConnectionFactoryLogger {

  /** Bean Identifier */ 
  public static final String BEAN_NAME = "connFactoryLogger";

  /**
   * Set the product component. Example: "Chatter Adapter".
   * 
   * @param comp
   */
  public void setProductComponent(String comp);

  /**
   * Set the bundle name.  This setting is a requirement for logging and raising
   * exceptions.
   * 
   * @param bundleName
   */
  public void setBundleName(String bundleName);
  
  
  /**
   * Set the global logger instance.
   * @param logger
   */
  public void setLogger(WmJournalLogger logger);
  
  /**
   * Log the exception data, and also raise a ConnectionFactoryException

   * @param msgKey
   * @param substitutions
   * @throws ConnectionFactoryException
   */
  public void raiseExceptionAndLog(String msgKey, Object[] substitutions);

  /**
   * Log exception data, and also raise a ConnectionFactoryException
   * 
   * @param msgKey
   * @param substitutions
   * @param cause
   * @throws ConnectionFactoryException
   */
  public void raiseExceptionAndLog(String msgKey, Object[] substitutions,
          Throwable cause) throws ConnectionFactoryException;

  /**
   * Log exception data, and also raise a ConnectionFactoryException
   * 
   * @param msgKey
   * @param substitutions
   * @throws ConnectionFactoryException
   */
  public void raiseException(String msgKey, Object[] substitutions)
          throws ConnectionFactoryException;


  /**
   * Log exception data, and also raise a ConnectionFactoryException
   * 
   * @param msgKey
   * @param substitutions
   * @param cause
   * @throws ConnectionFactoryException
   */
  public void raiseException(String msgKey, Object[] substitutions,
          Throwable cause) throws ConnectionFactoryException;
  
  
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
          throws ConnectionFactoryInvalidValueException ;
  

  /**
   * Retrieve a Logger instance.
   *  
   * @return WmJournalLogger
   */
  public WmJournalLogger getLogger();
  

  /**
   * @return True indicating whether wire logging is enabled.
   */
  public boolean isWireLoggingEnabled();
  
  /**
   * @param wireLogging True to enable wire logging, False to disable.
   */
  public void setWireLoggingEnabled(boolean wireLogging);

  /**
   * Retrieve the message resource given the key
   * @param msgKey
   * @param substitutions
   * @return the localized message
   */
  public String getResourceMessage(String msgKey, Object[] substitutions);

}
