/*
 * Handles one failed service invocation. It publishes either a policy-violation event or an error
 * event, each through SNMP and JDBC, depending on the fault and on the publishing flags in the
 * configuration. exec picks the event kind. The create methods build the event, adding a service
 * key taken from the deployed service's description and, when markers are enabled, an event
 * marker.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.events.ErrorEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventMarkerFactory;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PolicyViolationEvent;
import com.zallador.pg.pgmen.events.jdbc.JdbcEventPublisher;
import com.zallador.pg.pgmen.events.snmp.SnmpEventPublisher;
import com.zallador.pg.util.ConfigUtil;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

public class BadInvocationProcessor extends DCProcessor {

    protected static PGLoggingResources LOG_RES = new PGLoggingResources(BadInvocationProcessor.class,
            PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    /**
     * The invocation being reported. It is set once by the constructor and read by every step of
     * exec.
     */
    private ServiceInvokeEvent svcInvokeEvent;

    public BadInvocationProcessor(ServiceInvokeEvent inEvent) {
        super();
        svcInvokeEvent = inEvent;
    }

    @Override
    protected void exec() throws Exception {
        // Violation with violation publishing on gives a violation event. Violation with violation
        // publishing off falls back to an error event if error publishing is on. A non-violation
        // fault gives an error event only if error publishing is on. Otherwise nothing is
        // published.
        if (isPolicyViolation(svcInvokeEvent)) {
            if (pvEventsPublished()) {
                publishPolicyViolationEvent(svcInvokeEvent);
            } else if (errorEventsPublished()) {
                publishErrorEvent(svcInvokeEvent);
            }
        } else {
            if (errorEventsPublished()) {
                publishErrorEvent(svcInvokeEvent);
            }
        }
    }

    private boolean isPolicyViolation(ServiceInvokeEvent inEvent)
            throws Exception {
        Throwable cause = inEvent.getFaultReason();
        // instanceof is false for a null fault reason, so a missing cause is handled as an
        // ordinary error.
        return (cause instanceof PolicyViolationException);
    }

    private void publishPolicyViolationEvent(ServiceInvokeEvent inEvent)
            throws Exception {
        PolicyViolationEvent evt = createPolicyViolationEvent(inEvent);
        // Both publishers receive the event. Each one decides for itself, through
        // publishIfAppropriate, whether to send it.
        SnmpEventPublisher publisher = new SnmpEventPublisher(evt);
        publisher.publishIfAppropriate();
        JdbcEventPublisher.publishIfAppropriate(evt);
    }

    private boolean pvEventsPublished() throws Exception {
        PgMenConfiguration cfg = ConfigManager.inst().getConfigurationBean();
        // A missing configuration bean is logged and counts as publishing disabled, not as an
        // exception.
        if (cfg == null) {
            LOG_RES.logger().error("0206.0018");
            return false;
        }
        boolean rc = cfg.isPolicyViolationEventPublished();
        LOG_RES.logger().debug("0206.0019", Boolean.valueOf(rc));
        return rc;
    }

    private boolean errorEventsPublished() throws Exception {
        PgMenConfiguration cfg = ConfigManager.inst().getConfigurationBean();
        if (cfg == null) {
            LOG_RES.logger().error("0206.0018");
            return false;
        }
        boolean rc = cfg.isErrorEventPublished();
        LOG_RES.logger().debug("0206.0020", Boolean.valueOf(rc));
        return rc;
    }

    private void publishErrorEvent(ServiceInvokeEvent inEvent) throws Exception {
        ErrorEvent evt = createErrorEvent(inEvent);
        SnmpEventPublisher publisher = new SnmpEventPublisher(evt);
        publisher.publishIfAppropriate();
        JdbcEventPublisher.publishIfAppropriate(evt);
    }

    private PolicyViolationEvent createPolicyViolationEvent(ServiceInvokeEvent inEvent) throws Exception {
        PolicyViolationEvent returnEvt = new PolicyViolationEvent(inEvent);
        Throwable cause = inEvent.getFaultReason();
        // The cast is safe only because exec calls this method after isPolicyViolation has
        // confirmed the type.
        PolicyViolationException pvCause = (PolicyViolationException) cause;
        returnEvt.setServiceKey(getServiceKey(inEvent.getServiceName()));
        returnEvt.setAlertSource(pvCause.getPolicyName());
        returnEvt.setDescription(pvCause.getDescription());
        if (EventMarkerFactory.inst().isEventMarkerEnabled()) {
            EventMarker eventMarker = EventMarkerFactory.inst().createMarker(inEvent.getServiceName(),
                    EventType.PolicyViolation.getMne());
            returnEvt.setEventMarker(eventMarker);
        }
        return returnEvt;
    }

    private ErrorEvent createErrorEvent(ServiceInvokeEvent inEvent) throws Exception {
        ErrorEvent returnEvt = new ErrorEvent(inEvent);
        returnEvt.setServiceKey(getServiceKey(inEvent.getServiceName()));
        Throwable cause = inEvent.getFaultReason();
        returnEvt.setErrorSource(inEvent.getServiceName());
        // Without a fault reason the description is left unset.
        if (cause != null)
            returnEvt.setDescription(cause.getLocalizedMessage());
        if (EventMarkerFactory.inst().isEventMarkerEnabled()) {
            EventMarker eventMarker = EventMarkerFactory.inst().createMarker(inEvent.getServiceName(),
                    EventType.Error.getMne());
            returnEvt.setEventMarker(eventMarker);
        }
        return returnEvt;
    }

    /**
     * Gives null unless the deployer bean, the named service, a VSD element whose QName is
     * SERVICE_ELEMENT, and its service-key attribute are all present.
     */
    private String getServiceKey(String serviceName) {
        String serviceKey = null;
        IPGServiceDeployer deployer = (IPGServiceDeployer) ConfigUtil.getInstance().getBean(IPGServiceDeployer.BEAN_NAME);
        if (deployer != null) {
            PGService pgService = deployer.getServices().get(serviceName);
            if (pgService != null) {
                OMElement vsdOM = pgService.getVSDElement();
                if (vsdOM != null && PGService.SERVICE_ELEMENT.equals(vsdOM.getQName())) {
                    OMAttribute csKey = vsdOM.getAttribute(PGServiceFactory.Q_SERVICE_KEY_ATTRIBUTE);
                    if (csKey != null)
                        serviceKey = csKey.getAttributeValue();
                }
            }
        }
        return serviceKey;
    }

}
