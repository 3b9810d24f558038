package com.zallador.pg.pgmen.events.locallog;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.LogLevelType;
import com.zallador.pg.pgmen.policy.config.PayloadType;

import java.io.Serializable;

/**
 * This class extracts data from an {@link TransactionEvent} and writes it to an object suitable for
 * logging to the local server log.
 */
public class LocalLogTransactionFormatter extends LocalLogBaseFormatter {
    
  /** The key for the message this object writes. */ 
  protected static final String BASE_MSG_KEY = "0001.0002";
  /** The key for the message this object writes when request is included. */
  protected static final String MSG_REQ_KEY = "0001.0003";
  /** The key for the message this object writes when response is included. */
  protected static final String MSG_RESP_KEY = "0001.0004";
  /** The key for the message this object writes when request and response are included. */
  protected static final String MSG_REQ_RESP_KEY = "0001.0005";
  /** The count of message parameters in the message this object writes. */
  protected static final int MY_BASE_PARAM_COUNT = 11;
  
  /** Default constructor, for the Transactional event type. */
  public LocalLogTransactionFormatter() {
    super(EventType.Transactional);
  }

  /**
   * This formatter takes an TransactionEvent and puts all the reported values into a LocalLogMessage
   * string array. 
   * 
   * @param inEvent a generic reference to the event to write to
   * @return a LocalLogMessage containing data from the provided event
   * @exception PgMenException if the provided event is not an TransactionEvent object
   */
  @Override
  public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
    LocalLogMessage returnMessage = null;
    if (inEvent instanceof TransactionEvent == true) {
      TransactionEvent xActEvent = (TransactionEvent)inEvent;
      boolean includingRequest = false;
      // The count starts at 11 and grows by one for each payload included, so it is 13 when both
      // request and response are included.
      int paramCount = MY_BASE_PARAM_COUNT;
      if (includeRequest(xActEvent, inCfg) == true) {
        includingRequest = true;
        paramCount++;
      }
      boolean includingResponse = false;
      if (includeResponse(xActEvent, inCfg) == true) {
        includingResponse = true;
        paramCount++;
      }
      LogLevelType level = extractLevel(inCfg);
      // The key must agree with the flags, since each key names a message with a different
      // parameter layout.
      String messageKey = determineMessageKey(includingRequest, includingResponse);
      returnMessage = initMessage(messageKey, level);
      String[] params = new String[paramCount];
      populateMyParams(params, xActEvent, includingRequest, includingResponse);
      returnMessage.setSubstitutionParameters(params);      
    } else {
      Object[] params = { getClass().getName(), inEvent.getClass().getName() };
      LOG_RES.logger().error("0205.0017", params);
      throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
    }
    return returnMessage;
  }
  
  /**
   * Unpack data from the provided TransactionEvent into the provided array, so that it can then be
   * used as parameter substitution values.
   * 
   * @param inParams array to put parameters into
   * @param inEvent the TransactionEvent to took for data
   * @param inIncludeRequest a flag indicating whether request content should be included
   * @param inIncludeResponse a flag indicating whether response content should be included
   */
  private void populateMyParams(String[] inParams, TransactionEvent inEvent, 
                                boolean inIncludeRequest,
                                boolean inIncludeResponse) {
    // Slot order is the positional order of the message parameters. Nine fixed values come first,
    // followed by one request slot and one response slot.
    int ndx = 0;
    inParams[ndx++] = inEvent.getServiceName();
    inParams[ndx++] = inEvent.timestampToString();
    inParams[ndx++] = NL;
    inParams[ndx++] = inEvent.formattedDescription();
    inParams[ndx++] = TransactionEvent.normalizeForLog(inEvent.getConsumerId());
    inParams[ndx++] = TransactionEvent.normalizeForLog(inEvent.getConsumerIP());
    inParams[ndx++] = inEvent.getEventSource();
    inParams[ndx++] = inEvent.getSessionId();
    inParams[ndx++] = inEvent.formattedEventStatus();
    ServiceInvokeEvent sie = inEvent.getServiceInvokeEvent();
    // The request slot is always written: the payload, a placeholder when there is no invoke
    // event, or "" when it is not included.
    if (inIncludeRequest == true) {
      if (sie == null) {
        inParams[ndx++] = "no invoke event";  
      } else {
        String payload = inEvent.getRequestPayload();
        inParams[ndx++] = trimPayload(payload);
      }
    } else {
      inParams[ndx++] = "";
    }
    // The response slot is written under the same rules as the request slot.
    if (inIncludeResponse == true) {
      if (sie == null) {
        inParams[ndx++] = "no invoke event";  
      } else {
        String payload = inEvent.getResponsePayload();
        inParams[ndx++] = trimPayload(payload);
      }
    } else {
      inParams[ndx++] = "";
    }
  }
  
  /**
   * Determine if the request should be included in the formatted message object.
   * 
   * @param inEvent the event specified by the calling thread 
   * @param inCfg the destination configuration
   * @return true if the event config indicates that the request should be included
   */
  private boolean includeRequest(TransactionEvent inEvent, DestinationConfig inCfg) {
    PayloadType payType = inCfg.getIncludeRequest();
    return includePayload(inEvent, payType);
  }
  
  /**
   * Very much the same as includeRequest except that the definitions of the configuration data are
   * different.
   */
  private boolean includeResponse(TransactionEvent inEvent, DestinationConfig inCfg) {
    PayloadType payType = inCfg.getIncludeResponse();
    return includePayload(inEvent, payType);
  }
  
  /**
   * Central implementation for determing whether provided payload type indicates that the payload
   * should be included.
   */
  private boolean includePayload(TransactionEvent inEvent, PayloadType inType) {
    // NONE gives false and ALWAYS gives true without looking at the event. Any other value, null
    // included, checks the outcome: ONSUCCESS matches only a success and ONERROR only a failure.
    boolean rc = false;
    if (inType != PayloadType.NONE) {
      if (inType == PayloadType.ALWAYS) {
        rc = true;
      } else {
        // Only this branch reads the service invoke event, so NONE and ALWAYS never depend on it.
        if (eventSucceeded(inEvent)) {
          rc = (inType == PayloadType.ONSUCCESS);
        } else {
          rc = (inType == PayloadType.ONERROR);
        }
      }
    }
    return rc;
  }
  
  /**
   * Internal routine for simple error checking on the provided TransactionEvent object. All that's
   * tested for are faults, things like corrupt messages are not considered.
   */
  private boolean eventSucceeded(TransactionEvent inEvent) {
    boolean rc = true;                              // Assume events succeed until proven guilty
    ServiceInvokeEvent sie = inEvent.getServiceInvokeEvent();
    if (sie == null) {
      return rc;
    }
    
    /*
     * A processing or service fault marks the event as failed without testing the individual fault
     * attributes of the SIE.
     */
    if(sie.isProcessingFault() == true || sie.isServiceFault() == true) {
      rc = false;
    } else {
      // An empty fault code or message counts as no fault, but any non-null fault reason counts as
      // a failure.
      if (nullOrEmpty(sie.getFaultCode()) == false ||
          nullOrEmpty(sie.getFaultMessage()) == false ||
          sie.getFaultReason() != null) {
        rc = false;
      }
    }
    return rc;
  }
  
  /**
   * Internal routine that turns a null or empty string into an empty one, so that "null" never
   * ends up in a report.
   * 
   * @param inStr a String to reformat for logging
   * @return a String safe to log
   */
  private String trimPayload(String inStr) {
    // Null and empty both become "", so the literal "null" never appears where a payload is shown.
    return nullOrEmpty(inStr) ? "" : inStr;
  }
  
  /**
   * Internal routine for determining the appropriate key to use for looking up the message we'll
   * used for our logging.
   * 
   * @param inReqFlag set to true if request payload should be included in the message
   * @param inRespFlag set to true if response payload should be included in the message
   * @return a key for a loggable base message
   */
  private String determineMessageKey(boolean inReqFlag, boolean inRespFlag) {
    // The four flag combinations map one to one: neither gives the base key, request only gives
    // MSG_REQ_KEY, response only gives MSG_RESP_KEY, and both give MSG_REQ_RESP_KEY.
    String returnKey = BASE_MSG_KEY;
    if (inReqFlag == true) {
      returnKey = (inRespFlag == true) ? MSG_REQ_RESP_KEY : MSG_REQ_KEY;
    } else if (inRespFlag == true) {
      returnKey = MSG_RESP_KEY;
    } 
    return returnKey;
  }

}
