package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;

/**
 * SnmpEventTrapDestination sends the event information to the configured DestinationConfig.
 * 
 * 
 */
public class SnmpEventTrapDestination extends EventSender {
  
  public static final String PGMEN_EID = "1783"; // private enterprise number
  public static final String PRIVATE_ENTERPRISE_ROOT_OID = "1.3.6.1.4.1"; // root Object ID for Private Enterprise OIDs

  public static final String PDU_BUILD_BEAN_NAME = "pduBuilder";
  
  protected PduBuilder _pduBuilder = null;
  protected AbstractSnmpTarget _snmpTarget = null;
  protected SnmpSender _snmpSender = null;

  protected int _sendDelay = 0;
  protected int _connectionTimeout = 0;
  protected boolean _closeAfterSend = false;
  
  protected boolean _toCs = false;
  
  protected PduType _pduType  = null;


  /**
   * Used whenever no target is set, in getPduType and in onLazyInit.
   */
  private static final PduType DEFAULT_PDU_TYPE = PduType.v3;

  /**
   * Constructor.
   */
  public SnmpEventTrapDestination() {
    // Starts as an SNMP destination. setToCs(true) switches the type to CENTRASITE.
    setDestinationConfigType(DestinationConfigType.SNMP);
  }

  @Override
  protected void onDestroy() throws Exception {
    // _snmpSender exists only after onLazyInit, so there is nothing to close before that.
    if (_snmpSender != null) {
      _snmpSender.close();
    }
  }

  @Override
  protected void onInit() throws Exception {
  }

  @Override
  public void onLazyInit() throws Exception {
    // force initialization of PduType
    _pduType = pduTypeFromTarget(getSnmpTarget());

    // fill snmpsender parameter
    _snmpSender = new SnmpSender();
    _snmpSender.setConnectionTimeOut(getConnectionTimeout());
    // The SnmpSender receives the target held at this moment. A later setSnmpTarget only replaces
    // this object's field.
    _snmpSender.setSnmpTarget(getSnmpTarget());
    _snmpSender.init();
    _snmpSender.setDelayBetweenSends(getSendDelay());
    _snmpSender.setCloseAfterSend(getCloseAfterSend());
  }

  /**
   * Convenience method - which type of PDU is this destination, based on the SnmpTarget property. If the SnmpTarget
   * property is not set, the default PDU type is returned.
   * 
   * @see SnmpEventTrapDestination#setSnmpTarget(AbstractSnmpTarget)
   * @see SnmpEventTrapDestination#getSnmpTarget()
   * 
   * @return PduType
   */
  public PduType getPduType() {
    // Computed once and then cached. A later setSnmpTarget does not change the result until
    // onLazyInit recomputes it.
    if (_pduType == null) {
      _pduType = pduTypeFromTarget(_snmpTarget);
    }
    return _pduType;
  }

  /**
   * Determine the correct PduType from the SnmpTarget, with a default value if the target is null.
   * 
   * @param inTarget - the SnmpTarget to extract the PduType from.
   * 
   * @return the PduType for the passed target, or the default value if it is null.
   */
  private static PduType pduTypeFromTarget(AbstractSnmpTarget inTarget) {
    return (inTarget == null) ? DEFAULT_PDU_TYPE : inTarget.getPduType();
  }

  /**
   * @param flag - bool flag, true when sending to CS, false if sending to third party.
   */
  public void setToCs(boolean flag) {
    this._toCs = flag;
    // true maps to CENTRASITE and false to SNMP, so the config type follows the flag on every
    // call.
    DestinationConfigType newType = _toCs ? DestinationConfigType.CENTRASITE : DestinationConfigType.SNMP;
    setDestinationConfigType(newType);
  }

  /**
   * @return boolean - true when sending to CS, false if sending to third party.
   */
  public boolean isToCs() {
    return this._toCs;
  }

  /**
   * Setter used by Spring IoC config.
   * 
   * @param target AbstractSnmpTarget
   */
  public void setSnmpTarget(AbstractSnmpTarget target) {
    this._snmpTarget = target;
  }

  /**
   * Getter used by Spring IoC config as well.
   * 
   * @return The configured AbstractSnmpTarget
   */
  public AbstractSnmpTarget getSnmpTarget() {
    return this._snmpTarget;
  }


  /**
   * Setter used by Spring IoC config.
   * 
   * @param sendDelay int
   */
  public void setSendDelay(int sendDelay) {
    this._sendDelay = sendDelay;
  }

  /**
   * Getter used by Spring IoC config as well.
   * 
   * @return The configured send delay.
   */
  public int getSendDelay() {
    return this._sendDelay;
  }

  /**
   * Setter used by Spring IoC config.
   * 
   * @param timeout int
   */
  public void setConnectionTimeout(int timeout) {
    this._connectionTimeout = timeout;
  }

  /**
   * Getter used by Spring IoC config as well.
   * 
   * @return The configured timeout delay.
   */
  public int getConnectionTimeout() {
    return this._connectionTimeout;
  }
  
  /**
   * @return the _closeAfterSend
   */
  public boolean getCloseAfterSend() {
    return _closeAfterSend;
  }

  /**
   * @param inCloseAfterSend the _closeAfterSend to set
   */
  public void setCloseAfterSend(boolean inCloseAfterSend) {
    _closeAfterSend = inCloseAfterSend;
  }

  /**
   * Setter used by Spring IoC config.
   * 
   * @param pduBuilder PduBuilder
   */
  public void setPduBuilder(PduBuilder pduBuilder) {
    this._pduBuilder = pduBuilder;
  }

  /**
   * Getter used by Spring IoC config as well.
   * 
   * @return The configured PduBuilder.
   */
  public PduBuilder getPduBuilder() {
    return _pduBuilder;
  }


  @Override
  protected void onSend(Serializable eventContent) throws PgMenException {
    try {
      // Null content is rejected before any PDU is built.
      if(eventContent == null) {
        LOG_RES.logger().error("0205.0018", new Object[0]);
        throw new PgMenException(BUNDLE_NAME, "0205.0018", new Object[0], CLASS_LOADER);
      }
      // validate, wrap and send
      if (!(eventContent instanceof PduInformationWrapper)) {
        LOG_RES.logger().error("0205.0019", new Object[]{eventContent.getClass().getName()});
        throw new PgMenException(BUNDLE_NAME, "0205.0019", new Object[]{eventContent.getClass().getName()},
            CLASS_LOADER);
      }
      PduInformationWrapper pduWrapper = (PduInformationWrapper) eventContent;
      PDU pdu = null;
      if (getPduType() == PduType.v3) {
        pdu = makeV3(pduWrapper);
      } else if (getPduType() == PduType.v1) {
        pdu = makeV1(pduWrapper);
      }

      _snmpSender.sendTrap(pdu);
    } catch (Throwable t) {
      LOG_RES.logger().error("0205.0020", new Object[]{t.getMessage()}, t);
      throw new PgMenException(BUNDLE_NAME, "0205.0020", new Object[]{t.getMessage()}, t, CLASS_LOADER);
    }
  }

  private PDU makeV1(PduInformationWrapper inInfo) throws PgMenException {
    PDU pdu = null;

    // use _pduBuilder to fill pdu
    Map<SnmpVariables, Object> vars = inInfo.getVarsMap();
    // the JVM uptime serves as trap timestamp
    RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
    // getUptime returns milliseconds since JVM start, for example 90 s of uptime gives 90000.
    pdu = _pduBuilder.getTrapV1Pdu(inInfo.getAlertType(), mx.getUptime(), vars);
    return pdu;
  }

  private ScopedPDU makeV3(PduInformationWrapper inInfo) throws PgMenException {
    ScopedPDU pdu;
    // use _pduBuilder to fill pdu
    Map<SnmpVariables, Object> vars = inInfo.getVarsMap();
    // the JVM uptime serves as trap timestamp
    RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
    pdu = _pduBuilder.getTrapV3Pdu(inInfo.getAlertType(), mx.getUptime(), vars);
    return pdu;
  }

}
