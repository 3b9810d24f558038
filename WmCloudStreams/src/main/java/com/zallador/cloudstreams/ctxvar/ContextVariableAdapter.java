/*
 * Reads and writes the values of built-in Context Variables for one Axis2 MessageContext, choosing
 * by ContextVariableType which source backs each variable. Some variables come straight from
 * message context properties, the Axis service or operation, the local host, the gateway or the
 * per-service interval metrics reporter. Others are held on the ContextVariable objects that
 * ContextVariableManager keeps per message. SOAP and protocol headers can be handled as a whole or
 * as one item chosen by a key. Writes go back to the same place that getValue reads, so a value
 * written through setValue reads back through getValue.
 */
package com.zallador.cloudstreams.ctxvar;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.util.ConfigUtil;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;

/**
 * This class reads and writes the values of defined Context Variables.
 */
class ContextVariableAdapter {

  /**
   * Shared by every instance; every message ID logged or thrown below is resolved through this
   * logging resource.
   */
  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
      ContextVariableAdapter.class, PGLoggingResources.LoggingFacility.CORE);

  protected final String BUNDLE_NAME = LOG_RES.bundleName();

  protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

  /**
   * Message context property key that getValue reads for the current user when no authorization
   * manager is configured.
   */
  static final String IS_USER = "is.currentUser";

  static final String JAAS_MSG_SUBJECT = "sin.jaas.transport.subject";

  // //////////////////
  // package methods
  // //////////////////
  /**
   * Retrieves a Context Variable without a key qualifier.
   *
   * @param ctxVarType the Context Variable without key qualifier
   * @param msgCtx the {@code MessageContext}
   * @return the value, or null
   * @throws ContextVariableException
   */
  public Serializable getValue(ContextVariableType ctxVarType,
      MessageContext msgCtx) throws ContextVariableException {
    // A null key means the whole value: the full header list for SOAP_HEADERS, or a copied map of
    // all headers for PROTOCOL_HEADERS.
    return getValue(ctxVarType, msgCtx, null);
  }

  /**
   * Retrieves a multi-valued Context Variable.
   * <p>
   * This method retrieves multi-valued Context Variables using the
   * {@code keyName}: an index for SOAP headers, or a header name for protocol
   * headers. For example, to read the protocol header {@code foo}, pass
   * {@code ContextVariableType.PROTOCOL_HEADERS} and {@code foo} as the
   * {@code keyName}.
   *
   * @param ctxVarType - the Context Variable without key qualifier
   * @param msgCtx - the {@code MessageContext}
   * @param keyName - the name of a single-valued item
   * @return the value, or null
   * @throws ContextVariableException
   */
  public Serializable getValue(ContextVariableType ctxVarType,
      MessageContext msgCtx, String keyName) throws ContextVariableException {
    // Stays null for any branch whose source is missing, except the interval metrics, which fall
    // back to 0 or -1.
    Serializable serValue = null;

    try {
      // current user
      if (ctxVarType == ContextVariableType.IS_USER) {
        // the session user of the authorization manager, if any, takes
        // precedence over the message context
        serValue = (String) msgCtx.getProperty(IS_USER);
        // If a session user is available from the authorization manager bean, it replaces the
        // property value read just above.
        IAuthorizationManager authMgr = (IAuthorizationManager) ConfigUtil
            .getInstance().getBean(IAuthorizationManager.DEFAULT_NAME);
        if (authMgr != null) {
          serValue = authMgr.getSessionUser();
        }
      } else if (ctxVarType == ContextVariableType.INBOUND_METHOD) {
        serValue = (String) msgCtx.getProperty("HTTP_METHOD_OBJECT");
      } else if (ctxVarType == ContextVariableType.INBOUND_REQUEST_URI) {
        serValue = (String) msgCtx.getProperty("TransportInURL");
      } else if (ctxVarType == ContextVariableType.ROUTING_METHOD) {
        // ROUTING_METHOD, BUILDER_TYPE and NATIVE_PROVIDER_ERROR have no message property of their
        // own, so they read the value that setValue stored on the ContextVariable found for this
        // message under the variable's QName.
        ContextVariable ctxVar = ContextVariableManager.inst()
            .getContextVariable(msgCtx, ctxVarType.toQName());
        if (ctxVar != null) {
          serValue = ctxVar.getValue();
        }
      } else if (ctxVarType == ContextVariableType.MESSAGE_TYPE) {
        serValue = (String) msgCtx.getProperty("messageType");
      } else if (ctxVarType == ContextVariableType.BUILDER_TYPE) {
        ContextVariable ctxVar = ContextVariableManager.inst()
            .getContextVariable(msgCtx, ctxVarType.toQName());
        if (ctxVar != null) {
          serValue = ctxVar.getValue();
        }
      } else if (ctxVarType == ContextVariableType.INBOUND_PROTOCOL) {
        serValue = msgCtx.getIncomingTransportName();
      } else if (ctxVarType == ContextVariableType.CONSUMER_APP) {
        serValue = (String) msgCtx.getProperty("pg.service.consumer.name");
      } else if (ctxVarType == ContextVariableType.VIRTUAL_SERVICE_NAME) {
        // Without a service, and likewise without an operation below, the result is null rather
        // than an error.
        AxisService as = msgCtx.getAxisService();
        if (as != null) {
          serValue = as.getName();
        }
      } else if (ctxVarType == ContextVariableType.OPERATION_NAME) {
        AxisOperation ao = msgCtx.getAxisOperation();
        if (ao != null) {
          serValue = ao.getName();
        }
      } else if (ctxVarType == ContextVariableType.NATIVE_PROVIDER_ERROR) {
        ContextVariable ctxVar = ContextVariableManager.inst()
            .getContextVariable(msgCtx, ctxVarType.toQName());
        if (ctxVar != null) {
          serValue = ctxVar.getValue();
        }
      } else if (ctxVarType == ContextVariableType.INBOUND_IP) {
        serValue = (String) msgCtx.getProperty("REMOTE_ADDR");
      } else if (ctxVarType == ContextVariableType.HOSTNAME) {
        // An UnknownHostException here is wrapped by the general catch below as message 0050.0322.
        serValue = InetAddress.getLocalHost().getHostName();
      } else if (ctxVarType == ContextVariableType.SERVER_IP) {
        serValue = InetAddress.getLocalHost().getHostAddress();
      } else if (ctxVarType == ContextVariableType.TARGET_NAME) {
        serValue = PolicyGateway.getInstance().getTargetName();
      } else if (ctxVarType == ContextVariableType.SOAP_HEADERS) {
        SOAPEnvelope soapEnv = msgCtx.getEnvelope();
        boolean cloneMe = false;
        // A message with no envelope yields null for SOAP_HEADERS, with only a trace entry logged.
        if (soapEnv == null) {
          LOG_RES.logger().trace("0050.0320", new Object[] { msgCtx });
        } else {
          SoapEnvelopeWrapper serWrapper = new SoapEnvelopeWrapper(soapEnv,
              cloneMe, msgCtx.isSOAP11());
          // Without a key the whole list of header blocks is returned; with a key the block at
          // that position is returned as a string.
          if (keyName == null) {
            serValue = serWrapper.getHeaderBlocks();
          } else {
            try {
              // The key must be a decimal index counted from zero, so "2" selects the third block;
              // a key that is not a number or is out of range is logged and thrown as 0050.0345.
              int idx = Integer.parseInt(keyName);
              serValue = serWrapper.getHeaderBlocks()
                  .get(idx).toString();
            } catch (Exception e) {
              LOG_RES.logger().error("0050.0345",
                  new Object[] { keyName, e.getMessage() }, e);
              throw new ContextVariableException(getClass(), "0050.0345",
                  new Object[] { keyName, e.getMessage() }, e);
            }
          }
        }

      } else if (ctxVarType == ContextVariableType.PROTOCOL_HEADERS) {
        // fetch the transport headers map
        Map transportMap = (Map) msgCtx
            .getProperty(MessageContext.TRANSPORT_HEADERS);

        // no keyName implies get a serialized map of headers
        if (keyName == null) {
          // Copying into a new LinkedHashMap returns a serializable snapshot, so later changes to
          // the returned map do not reach the message headers.
          HashMap<String, String> hashMap = new LinkedHashMap<String, String>();
          try {
            // A null or empty transport map gives an empty map, never null.
            if (transportMap != null && transportMap.size() > 0) {
              hashMap.putAll(transportMap);
            }
          } catch (NullPointerException npe) {
            // ignore: no op
          }
          serValue = hashMap;
        } else {
          // if unmatched, get returns null
          if (transportMap != null) {
            // An unmatched header name gives null; a header value that is not Serializable fails
            // the cast and is wrapped as 0050.0322.
            serValue = (Serializable) transportMap.get(keyName);
          }
        }
      } else if (ctxVarType == ContextVariableType.INTERVAL_FAULT_COUNT) {
        AxisService as = msgCtx.getAxisService();
        if (as != null) {
          PerfDataEvent perfData = PgMenFactory.getReporter()
              .getCurrentMetricsInfo(as.getName());
          if (perfData != null) {
            serValue = perfData.getAccumulator().getFailureCount();
          }
        }
        // Counts default to 0 when there is no service or no current metrics, so callers always
        // get a number.
        if (serValue == null) {
          serValue = 0;
        }
      } else if (ctxVarType == ContextVariableType.INTERVAL_SUCCESS_COUNT) {
        AxisService as = msgCtx.getAxisService();
        if (as != null) {
          PerfDataEvent perfData = PgMenFactory.getReporter()
              .getCurrentMetricsInfo(as.getName());
          if (perfData != null) {
            serValue = perfData.getAccumulator().getSuccessCount();
          }
        }
        if (serValue == null) {
          serValue = 0;
        }
      } else if (ctxVarType == ContextVariableType.INTERVAL_TOTAL_COUNT) {
        AxisService as = msgCtx.getAxisService();
        if (as != null) {
          PerfDataEvent perfData = PgMenFactory.getReporter()
              .getCurrentMetricsInfo(as.getName());
          if (perfData != null) {
            int good = perfData.getAccumulator().getSuccessCount();
            int bad = perfData.getAccumulator().getFailureCount();
            // The total is the sum of both counters, e.g. 7 successes and 2 failures give 9.
            serValue = good + bad;
          }
        }
        if (serValue == null) {
          serValue = 0;
        }
      } else if (ctxVarType == ContextVariableType.INTERVAL_AVG_SUCCESS_TIME) {
        AxisService as = msgCtx.getAxisService();
        if (as != null) {
          PerfDataEvent perfData = PgMenFactory.getReporter()
              .getCurrentMetricsInfo(as.getName());
          if (perfData != null) {
            // The average success time is rounded to a whole number, e.g. 12.5 becomes 13.
            serValue = Math.round(perfData.getAccumulator()
                .getAverageSuccess());
          }
        }
        // Timing values use -1 instead of 0 when no metrics exist, so "no data" differs from a
        // measured zero.
        if (serValue == null) {
          serValue = -1;
        }
      } else if (ctxVarType == ContextVariableType.INTERVAL_FASTEST_SUCCESS_INVOKE) {
        AxisService as = msgCtx.getAxisService();
        if (as != null) {
          PerfDataEvent perfData = PgMenFactory.getReporter()
              .getCurrentMetricsInfo(as.getName());
          if (perfData != null) {
            serValue = perfData.getAccumulator().getFastestGoodInvoke();
          }
        }
        if (serValue == null) {
          serValue = -1;
        }
      } else if (ctxVarType == ContextVariableType.INTERVAL_SLOWEST_SUCCESS_INVOKE) {
        AxisService as = msgCtx.getAxisService();
        if (as != null) {
          PerfDataEvent perfData = PgMenFactory.getReporter()
              .getCurrentMetricsInfo(as.getName());
          if (perfData != null) {
            serValue = perfData.getAccumulator().getSlowestGoodInvoke();
          }
        }
        if (serValue == null) {
          serValue = -1;
        }

      } else {// invalid Context Variable
        // Any type with no branch here, including a null type, ends in error 0050.0321.
        LOG_RES.logger().error("0050.0321", new Object[] { ctxVarType });
        throw new ContextVariableException(getClass(), "0050.0321", ctxVarType);
      }
      return serValue;
    } catch (ContextVariableException ce) {
      // Errors already raised with their own message ID are passed on unchanged rather than
      // wrapped again.
      throw ce;
    } catch (PgMenException pe) {
      throw pe;
    } catch (Exception e) {
      // Every other failure, such as a failed cast or a host lookup error, is logged and wrapped
      // with the type as 0050.0322.
      LOG_RES.logger().error("0050.0322", new Object[] { ctxVarType.name() }, e);
      throw new ContextVariableException(getClass(), "0050.0322",
          new Object[] { ctxVarType }, e);
    }
  } // end-of-getValue(3)

  /**
   * This method handles setting of Context Variables without a key qualifier.
   *
   * @param ctxVar the {@code ContextVariable}
   * @param serValue the value to set
   * @param msgCtx the {@code MessageContext}
   */
  void setValue(ContextVariable ctxVar, Serializable serValue,
      MessageContext msgCtx) {
    // Passes a null key, so headers are replaced or merged as a whole rather than per item.
    setValue(ctxVar, serValue, msgCtx, null);
  }

  /**
   * Sets the value of a Context Variable, optionally qualified by a key.
   * Read-only Context Variables are left unchanged.
   *
   * @param ctxVar the {@code ContextVariable}
   * @param serValue the value to set
   * @param msgCtx - the {@code MessageContext}
   * @param keyName the key value
   */
  void setValue(ContextVariable ctxVar, Serializable serValue,
      MessageContext msgCtx, String keyName) {
    // Custom variables have a null type, match no branch below and so have their value stored on
    // the ContextVariable itself.
    ContextVariableType ctxVarType = ctxVar.getContextVariableType();
    // A write to a read-only variable is ignored without logging or an error.
    if (!ctxVar.isReadOnly()) {
      if (ctxVarType == ContextVariableType.MESSAGE_TYPE) {
        // Stored in the same property that getValue reads for MESSAGE_TYPE, so the new type reads
        // back at once.
        msgCtx.setProperty("messageType", (String) serValue);
      } else if (ctxVarType == ContextVariableType.SOAP_HEADERS) {
        SOAPEnvelope soapEnv = msgCtx.getEnvelope();
        if (soapEnv == null) {
          LOG_RES.logger().debug("0050.0320", new Object[] { msgCtx });

        } else {
          boolean cloneMe = false;
          SoapEnvelopeWrapper soapWrapper = new SoapEnvelopeWrapper(soapEnv,
              cloneMe, msgCtx.isSOAP11());
          if (keyName == null) {
            // With no key, null removes all header blocks, a List replaces them, and any other
            // type is rejected as 0050.0344.
            if (serValue == null) {
              soapWrapper.removeSoapHeaderBlocks();
            } else if (!(serValue instanceof List)) {
              String badClassName = serValue.getClass().getName();
              LOG_RES.logger().error("0050.0344",
                  new Object[] { ContextVariableType.SOAP_HEADERS.name(),
                      badClassName, List.class.getName() });
              throw new ContextVariableException(getClass(), "0050.0344",
                  ContextVariableType.SOAP_HEADERS.name(), badClassName,
                  List.class.getName());
            } else {
              soapWrapper.setHeaderBlocks((List) serValue);
            }
          } else { // update the header block at the given index
            // The key is parsed as a zero-based index and is not caught here, so a key that is not
            // a number escapes as NumberFormatException; a null value removes the block at that
            // index, otherwise the string is set there.
            int pos = Integer.parseInt(keyName);
            if (serValue == null) {
              soapWrapper.removeHeaderBlock(pos);
            } else {
              soapWrapper.setHeaderBlockString((String) serValue, pos);
            }
          }
        } // end-of-else-valid-envelope

      } else if (ctxVarType == ContextVariableType.PROTOCOL_HEADERS) {
        if (keyName == null) {
          /*
           * A null key implies a Map of values for PROTOCOL_HEADERS
           */
          if (!(serValue instanceof Map)) {
            // For the whole-map form only a Map is accepted; null is reported as "null" in the
            // 0050.0344 error, so it cannot be used to clear the headers.
            String badClassName = (serValue == null) ? "null" : serValue
                .getClass().getName();
            LOG_RES.logger().error("0050.0344",
                new Object[] { ContextVariableType.PROTOCOL_HEADERS.name(),
                    badClassName, Map.class.getName() });
            throw new ContextVariableException(getClass(), "0050.0344",
                ContextVariableType.PROTOCOL_HEADERS.name(), badClassName,
                Map.class.getName());
          } else {// Map assignment is valid
            Map transportMap = (Map) msgCtx
                .getProperty(MessageContext.TRANSPORT_HEADERS);
            // The transport headers map is created and attached to the message when it is absent,
            // so the later put or putAll has a target.
            if (transportMap == null) {
              transportMap = new HashMap<String, Object>();
              msgCtx.setProperty(MessageContext.TRANSPORT_HEADERS, transportMap);
            }
            // putAll merges the given entries: headers not named in the given map are kept, and
            // headers that are named get the new value.
            transportMap.putAll((Map) serValue);
          }
        } else { // update a specific Transport Header value
          // the Transport Headers map is created lazily
          Map hdrsMap = (Map) msgCtx
              .getProperty(MessageContext.TRANSPORT_HEADERS);
          if (hdrsMap == null) {
            hdrsMap = new HashMap();
            msgCtx.setProperty(MessageContext.TRANSPORT_HEADERS, hdrsMap);
          }
          // Stores the value under the header name, replacing any earlier value for that name.
          hdrsMap.put(keyName, serValue);
        }

      } else {
        // Routing method, builder type, native provider error and all other types not handled
        // above keep their value on the ContextVariable object, which is where getValue finds it.
        ctxVar.setValue(serValue);
      } // end-of-else-assign-other-variable-types
    } // end-of-else-update-the-variable
  } // end-of-setValue

}
