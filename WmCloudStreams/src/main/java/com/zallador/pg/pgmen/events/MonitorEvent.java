package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.config.AlertConfig;
import com.zallador.pg.pgmen.policy.config.PolicyRuleConfig;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonitorEvent extends DCEvent {
    private static final long serialVersionUID = 1L;

    protected Accumulator _acc = null;

    // The policy type (SLA alert or monitor alert)
    protected AlertType _alertType = null;

    // The alert source (typically, the report config name that triggered the alert)
    protected String _alertSource = null;

    // The targetEPR
    protected String _targetEPR = null;

    // The attribute under monitoring at the time the alert was triggered 
    protected String _monitoredAttribute = null; 

    // The consumer(s) involved in the alert. This will only have one element if, for example
    // the service is invoked by one consumer, or if there are no consumers at all. Else, it
    // contains multiple elements if it is a shared service, as they are identified
    // using a consumer list.
    protected List<String> _consumerNames = null;

    /**
     * C'tor.
     * @param acc The accumulator generating this event.
     */
    public MonitorEvent(final Accumulator acc) {
        super(acc);
        _timestamp = Calendar.getInstance();
        // The timestamp defaults to creation time and is replaced by the interval stop time only
        // when that is positive.
        if (acc.getTimeInterval().getStop() > 0)
            _timestamp.setTimeInMillis(acc.getTimeInterval().getStop());
        _targetEPR = acc.getTargetEPR();
        _consumerNames = acc.getConsumerNames();
    }
    
    /**
     * Construct a monitor-event based on a service-invoke event.
     * @param acc The accumulator reporting the violation
     * @param sie The incoming request that triggered the alert.
     */
    public MonitorEvent(final Accumulator acc, final ServiceInvokeEvent sie) {
        super(sie);
        _timestamp = Calendar.getInstance();
        // The request time replaces the creation timestamp only when it is positive.
        if (sie.getRequestInMillis() > 0) {
            _timestamp.setTimeInMillis(sie.getRequestInMillis());
        }
        _targetEPR = acc.getTargetEPR();
        // With no consumer on the request, the list stays null and getConsumerId returns "".
        if (sie != null && CollectionUtils.neitherNullNorEmpty(sie.getConsumer())) {
            _consumerNames = new ArrayList<String>();
            _consumerNames.add(sie.getConsumer());
        }
    }

    /**
     * @return the eventType Monitor
     */
    @Override
    public EventType getEventType() {
        return EventType.Monitor;
    }

    /**
     * @param type
     *            (SLA or Monitor)
     */
    public void setAlertType(final AlertType type) {
        _alertType = type;
    }

    /**
     * @return type enum (SLA or Monitor)
     */
    public AlertType getAlertType() {
        return _alertType;
    }

    /**
     * This is typically the name or key of the report which actually is defined in
     * the policy. This is what will cause the alert item (also defined in the policy)
     * to be triggered. 
     * 
     * @return the alert source (e.g. the report name).
     */
    public String getAlertSource() {
        return _alertSource;
    }

    /**
     * @param source
     *            the alert source (e.g. the report name).
     */
    public void setAlertSource(final String source) {
        _alertSource = source;
    }

    /**
     * @return the targetEPR
     */
    public String getTargetEPR() {
        return _targetEPR;
    }

    /**
     * @return the attribute that was rule-breached and triggered this event.
     */
    public String getMonitoredAttribute() {
        return _monitoredAttribute;
    }

    /**
     * @param breachedAttribute the attribute that was rule-breached and triggered this event.
     */
    public void setMonitoredAttribute(final String breachedAttribute) {
        _monitoredAttribute = breachedAttribute;
    }

    /**
     * @return the consumer(s) involved in the alert. This will only have one element if, for example
     * the service is invoked by one consumer, or if there are no consumers at all. Else, it
     * contains multiple elements if it is a shared service, as they are identified
     * using a consumer list.
     */
    public List<String> getConsumerNames() {
        return _consumerNames;
    }

    @Override
    public void setConsumerId(final String id) {
        // Replaces every consumer name with the single id. A null or empty id leaves an empty
        // list, not null.
        if (_consumerNames == null) {
            _consumerNames = new ArrayList<String>();
        } else {
            _consumerNames.clear();
        }
        if (CollectionUtils.neitherNullNorEmpty(id)) {
            _consumerNames.add(id);
        }
    }
    
    // Returns the consumer names joined into a comma-separated list.
    @Override
    public String getConsumerId() {
        // Example: ["a", "b"] gives "a,b"; a null or empty list gives "".
        StringBuilder ids = new StringBuilder();
        int sz = _consumerNames == null ? 0 : _consumerNames.size();
        for (int idx = 0; idx < sz; idx++) {
            ids.append(_consumerNames.get(idx));
            if (idx + 1 < sz) {
                ids.append(",");
            }
        }
        return ids.toString();
    }
    
    /**
     * Populate this event, given the IPolicyInfo that generated it.
     * @param inInfo
     */
    public void addPolicyAttributes(final IPolicyInfo inInfo, final PolicyActionKey inActionKey) {
        setServiceKey(inInfo.getServiceKey());
        setServiceName(inInfo.getServiceName());
        
        // The purpose of this is to show which attribute was breached
        addConditionalPolicyAttrs(inInfo);
        
        // Policy types other than SLA and monitor alerts leave the alert type as it was, null
        // unless set earlier.
        PolicyType policyType = inInfo.getPolicyType(); 
        if (policyType == PolicyType.SlaAlert) {
            setAlertType(AlertType.Sla);
        } else if (policyType == PolicyType.MonitorAlert) {
            setAlertType(AlertType.Monitor);
        }
        addAlertedPolicyAttrs(inInfo);

        // The collection key is set only when an action key is supplied; otherwise any earlier
        // value is kept.
        if (inActionKey != null) {
            setCollectionKey(inActionKey.getCollectionKey());
        }
        
        // Complete more infor if need be.
        if (EventMarkerFactory.inst().isEventMarkerEnabled()) {
            EventMarker eventMarker = EventMarkerFactory.inst().createMarker(inInfo);
            setEventMarker(eventMarker);
        }
    }
    
    private void addConditionalPolicyAttrs(final IPolicyInfo inInfo) {
        if (inInfo instanceof ConditionalPolicyInfo) {
            ConditionalPolicyInfo condInfo = (ConditionalPolicyInfo) inInfo;
            // Only the first rule's expression is reported. An empty or missing ruleset gives "",
            // so a conditional policy always sets the monitored attribute.
            List<PolicyRuleConfig> rules = condInfo.getRules().getRuleset();
            String breachedAttribute = null;
            if (rules != null && rules.size() > 0) {
                breachedAttribute = rules.get(0).getExpression();   // XXX switch to jexpr if we need more than 1
            } else {
                breachedAttribute = "";
            }
            setMonitoredAttribute(breachedAttribute);
        }
    }
    
    private void addAlertedPolicyAttrs(final IPolicyInfo inInfo) {
        if (inInfo instanceof AlertedPolicyInfo) {
            AlertedPolicyInfo alertInfo = (AlertedPolicyInfo) inInfo;
            // The alert source is the policy's report name.
            setAlertSource(inInfo.getReportName());
            AlertConfig alertCfg = alertInfo.getAlertConfig();
            // With no alert config, the description is set to "" rather than left unchanged.
            String alertMsg = alertCfg == null ? "" : alertCfg.getAlertMessage();
            setDescription(alertMsg);
        }
    }
}
