package com.zallador.pg.pgmen.events.locallog;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.AlertType;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.LogLevelType;

import java.io.Serializable;

/**
 * This class extracts data from an {@link MonitorEvent} and writes it to an object suitable for
 * logging to the local server log.
 */
public class LocalLogMonitorFormatter extends LocalLogBaseFormatter {
  /** The key for the message this object writes. */
  protected static final String MSG_KEY = "0001.0001";
  /** The count of message parameters in the message this object writes. */
  protected static final int MY_PARAM_COUNT = 9;

  /** Default constructor, for the Monitor event type. */
  public LocalLogMonitorFormatter() {
    super(EventType.Monitor);
  }

  /**
   * This formatter takes an MonitorEvent and puts all the reported values into a LocalLogMessage
   * string array. Leaves the DestinationConfig untouched.
   * 
   * @param inEvent a generic reference to the event to write to
   * @return a LocalLogMessage containing data from the provided event
   * @exception PgMenException if the provided event is not an MonitorEvent object
   */
  @Override
  public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
    LocalLogMessage returnMessage = null;
    // inCfg is read only for the log level; the event class decides whether a message is built at
    // all.
    if (inEvent instanceof MonitorEvent == true) {
      LogLevelType level = extractLevel(inCfg);
      returnMessage = initMessage(MSG_KEY, level);
      MonitorEvent monEvent = (MonitorEvent) inEvent;
      String[] params = createMyParams(monEvent);
      returnMessage.setSubstitutionParameters(params);
    } else {
      Object[] params = { getClass().getName(), inEvent.getClass().getName() };
      LOG_RES.logger().error("0205.0017", params);
      throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
    }
    return returnMessage;
  }

  /**
   * Internal utility for unpacking data from the {@link MonitorEvent} and preparing it to be a set
   * of substitution parameters.
   * 
   * @param inEvent the {@link MonitorEvent} to pull data from
   * @return a String[] capable of providing substituion parameters to a {@link LocalLogMessage}
   */
  private String[] createMyParams(MonitorEvent inEvent) {
    // The array size must equal the number of assignments below (9); adding a field means raising
    // MY_PARAM_COUNT and the message text behind MSG_KEY together.
    String[] returnParams = new String[MY_PARAM_COUNT];

    // Slot order is the positional order of the substitution parameters in the message, so it must
    // not be rearranged.
    int ndx = 0;
    returnParams[ndx++] = extractType(inEvent);
    returnParams[ndx++] = inEvent.getServiceName();
    returnParams[ndx++] = extractDate(inEvent);
    // Slot 4 is a line break, which splits the message into a header line and a detail line.
    returnParams[ndx++] = NL;
    returnParams[ndx++] = inEvent.getAlertSource();
    // Free-text and consumer-supplied values pass through normalizeForLog; type, service name and
    // alert source do not.
    returnParams[ndx++] = normalizeForLog(inEvent.getDescription());
    returnParams[ndx++] = normalizeForLog(inEvent.getConsumerId());
    returnParams[ndx++] = normalizeForLog(inEvent.getConsumerIP());
    returnParams[ndx++] = normalizeForLog(inEvent.getMonitoredAttribute());
    return returnParams;
  }

  /**
   * Internal convertor for event types.
   * 
   * @param inEvent a MonitorEvent to get the type for
   * @return a String image for the type of inEvent; converts Sla to ALL CAPS to draw attention, but
   *         adds no white space
   */
  private String extractType(MonitorEvent inEvent) {
    // A null alert type is logged as "unknown" rather than as null.
    String returnStr = UNK_LITERAL;
    AlertType type = inEvent.getAlertType();
    if (type != null) {
      returnStr = type.toString();
      // Only Sla is upper-cased, for example "Sla" becomes "SLA"; other types keep toString() as
      // is.
      if (type == AlertType.Sla) {
        returnStr = returnStr.toUpperCase();
      }
    }
    return returnStr;
  }
}
