package com.zallador.pg.pgmen.events.smtp;

import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.util.Set;

/**
 * An abstract for classes responsible for creating pieces of formatted email.
 */
public abstract class BaseEmailFormatter extends BaseEventFormatter {
  /** Internal Logging */
  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
      BaseEmailFormatter.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
  
  /** Message for an unknown consumer */
  protected static final LocalizedMessage UNKNOWN_CONSUMER = 
      LOG_RES.newMessage("0205.0363");
  /** A common way of separating text values in MT email messages */
  public static final String FIELD_DELIM = ",";

  protected String _payloadMimeType = null;

 
 /**
  * Creates a formatter for the given destination and event type.
  */
  public BaseEmailFormatter(DestinationConfigType inDestType, EventType inEventType) {
    super(inDestType, inEventType);
  }
  
  /**
   * Returns the MimeType for the payload injected into the email message
   * @return type
   */
  public String getPayloadMimeType() {
    return _payloadMimeType;
  }

  /**
   * Sets the MimeType for the email payload
   * @param contentType MimeType as a string
   */
  public void setPayloadMimeType(String contentType) {
    _payloadMimeType = contentType;
  }

  /**
   * Determine the body content sub type for the given content type
   * @param contentType resource content type
   * @return specific body content sub type used in the mime type string
   */
  public static String getMTSuffix(ResourceContentTypes contentType) {
    // The handler is fetched from the configuration bean on every call rather than cached here.
    EmailResourceHandler handler = 
        (EmailResourceHandler)ConfigUtil.getInstance().getBean(
            "EmailResourceHandler");
    String mtSuffix = handler.getResourceMimeTypes().get(contentType.getMimeType());

    // Any content type without a mapped suffix falls back to "alert", so callers always receive a
    // non-null suffix.
    if (mtSuffix == null) {
      // cannot determine the content type so simply use alert as the suffix
      mtSuffix = "alert";
    }
    return mtSuffix;
  }
  
  /**
   * Determine the resource body content type for the given mime sub type
   * @param mimeType sub mime type
   * @return specific email resource body content type
   */
  public ResourceContentTypes getResourceContentType(String mimeType) {
    ResourceContentTypes[] types = ResourceContentTypes.values();
    ResourceContentTypes foundType = null;
    
    // Scanning stops at the first exact, case-sensitive match. Null is returned when nothing
    // matches, including when mimeType is null.
    for (int idx = 0; idx < types.length; idx++) {
      if (types[idx].getMimeType().equals(mimeType)) {
        foundType = types[idx];
        break;
      }
    }
    return foundType;
  }

  /**
   * Generates the formatted list of logical connector names 
   * @param clientDetails connector names with their provider
   * @return formatted list
   */
  protected String getFormattedConnectorNames(Set<ClientDetails> clientDetails) {
    StringBuilder names = new StringBuilder();
    // A null set gives an empty string rather than an error.
    if (clientDetails != null) {
      int idx = 0;
      
      for (ClientDetails detail : clientDetails) {
        // The delimiter goes only between entries, with no spaces, so "a" and "b" give "a,b".
        // Order follows the set's iteration order.
        if (idx > 0) {
          names.append(FIELD_DELIM);
        }
        names.append(detail.getName());
        ++idx;
      }
    }
    return names.toString();
  }
  
  /**
   * Generates the formatted list of providers only for the logical connector names 
   * @param clientDetails connector names with their provider
   * @return formatted list of providers
   */
  protected String getFormattedProviders(Set<ClientDetails> clientDetails) {
    StringBuilder names = new StringBuilder();
    if (clientDetails != null) {
      int idx = 0;
      
      // Providers are listed in the set's iteration order, so each one pairs with a connector name
      // only when both lists come from the same unchanged set.
      for (ClientDetails detail : clientDetails) {
        if (idx > 0) {
          names.append(FIELD_DELIM);
        }
        names.append(detail.getProvider());
        ++idx;
      }
    }
    return names.toString();
  }
}
