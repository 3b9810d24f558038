/*
 * Builds an email message from a monitor event. format casts the event and the configuration to
 * their monitor and SMTP types, fills the body through createMessageBody, picks a subject and
 * takes the recipients from the SMTP config. The subject and the body each switch between two
 * message templates on ProductUtils.isExecutingCloudStreams(). The target name from PolicyGateway
 * fills either subject.
 */
package com.zallador.pg.pgmen.events.smtp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.SmtpConfig;
import com.zallador.pg.util.ProductUtils;
import com.zallador.pg.util.PropertyUtils;

import java.io.Serializable;

/**
 * Formats a MonitorEvent MT message payload for email consumers
 */
public class EmailMonitorFormatter extends BaseEmailFormatter {

  public static final String BEAN_NAME = "EmailMonitorFormatter";

  public EmailMonitorFormatter() {
    super(DestinationConfigType.SMTP, EventType.Monitor);
  }

  /**
   * Builds an email message with subject, body and recipients for the given monitor event.
   */
  @Override
  public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
    // A different event or config type fails here with ClassCastException rather than
    // PgMenException.
    SmtpConfig smtpConfig = (SmtpConfig) inCfg;
    MonitorEvent monEvent = (MonitorEvent) inEvent;
    EmailMessage eMsg = new EmailMessage();

    eMsg.setMessageBody(createMessageBody(monEvent, smtpConfig));
    // Both subject templates take the same single argument and differ only in their message key.
    if (ProductUtils.isExecutingCloudStreams()) {
      eMsg.setSubject(LOG_RES.newMessage("0205.0394",
          new Object[] { PolicyGateway.getInstance().getTargetName() }).getMessage());      
    } else {
      eMsg.setSubject(LOG_RES.newMessage("0205.0361",
          new Object[] { PolicyGateway.getInstance().getTargetName() }).getMessage());
    }
    eMsg.setRecipients(smtpConfig.getToEmailAddresses());
    return eMsg;
  }

  protected String createMessageBody(MonitorEvent monEvent, SmtpConfig smtpConfig) {
    StringBuilder strBuilder = new StringBuilder();
    String consumerId = monEvent.getConsumerId();
    // Only a null consumer id is replaced with the localized unknown-consumer text, while an empty
    // one is kept as is.
    if (consumerId == null) {
      consumerId = UNKNOWN_CONSUMER.getMessage();
    }
    if (ProductUtils.isExecutingCloudStreams()) {
      // This template puts comma-joined connector names and providers ahead of the seven values
      // the other template takes; a null client details set gives two empty strings.
      strBuilder.append(LOG_RES.newMessage("0205.0395", new Object[] {
              getFormattedConnectorNames(monEvent.getClientDetails()), 
              getFormattedProviders(monEvent.getClientDetails()), 
              monEvent.getAlertSource(), monEvent.getServiceName(), monEvent.getAlertType(), monEvent.getMonitoredAttribute(),
          consumerId, monEvent.getDescription(), PropertyUtils.NL }).getMessage());      
    } else {
      strBuilder.append(LOG_RES.newMessage("0205.0362", new Object[] {
          monEvent.getAlertSource(), monEvent.getServiceName(), monEvent.getAlertType(), monEvent.getMonitoredAttribute(),
          consumerId, monEvent.getDescription(), PropertyUtils.NL }).getMessage());
    }
    return strBuilder.toString();
  }

}
