/*
 * Carries monitoring alert data built either from an accumulator or from a single service
 * invocation, taking its timestamp, target endpoint and consumer names from that source.
 * addPolicyAttributes then copies service identity, the breached rule expression, the alert type,
 * the alert source and the description from a policy, in that order, and adds the collection key
 * and an event marker when those are available. Consumer names are kept as a list but reach the
 * base class as one comma-joined ID through getConsumerId and setConsumerId.
 */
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

/**
 * Common attributes and utility methods for monitoring-related events.
 */
public class MonitorEvent extends DCEvent {
    private static final long serialVersionUID = 1L;
    protected Accumulator _acc = null;
    protected AlertType _alertType = null;
    protected String _alertSource = null;
    protected String _targetEPR = null;
    protected String _monitoredAttribute = null;
    /**
     * Null until a constructor or setConsumerId fills it; the accumulator constructor takes the
     * accumulator's list as returned, while the invocation constructor builds a one-element list.
     */
    protected List<String> _consumerNames = null;
    public MonitorEvent(Accumulator acc) {
        super(acc);
        // Starts as the current time and is replaced by the interval stop time only when that is
        // positive, so a stop of 0 keeps the creation time.
        _timestamp = Calendar.getInstance();
        if (acc.getTimeInterval().getStop() > 0)
            _timestamp.setTimeInMillis(acc.getTimeInterval().getStop());
        _targetEPR = acc.getTargetEPR();
        _consumerNames = acc.getConsumerNames();
    }
    public MonitorEvent(Accumulator acc, ServiceInvokeEvent sie) {
        super(sie);
        _timestamp = Calendar.getInstance();
        // Same rule as the accumulator constructor, but the request time of the invocation is used
        // instead of the interval stop.
        if (sie.getRequestInMillis() > 0)
            _timestamp.setTimeInMillis(sie.getRequestInMillis());
        _targetEPR = acc.getTargetEPR();
        // The list stays null when the invocation has no consumer, and getConsumerId then returns
        // an empty string.
        if (sie != null && CollectionUtils.neitherNullNorEmpty(sie.getConsumer())) {
            _consumerNames = new ArrayList<String>();
            _consumerNames.add(sie.getConsumer());
        }
    }
    @Override
    public EventType getEventType() { return EventType.Monitor; }
    public void setAlertType(AlertType type) { _alertType = type; }
    public AlertType getAlertType() { return _alertType; }
    public String getAlertSource() { return _alertSource; }
    public void setAlertSource(String source) { _alertSource = source; }
    public String getTargetEPR() { return _targetEPR; }
    public String getMonitoredAttribute() { return _monitoredAttribute; }
    public void setMonitoredAttribute(String breachedAttribute) { _monitoredAttribute = breachedAttribute; }
    public List<String> getConsumerNames() { return _consumerNames; }
    @Override
    public void setConsumerId(String id) {
        if (_consumerNames == null)
            _consumerNames = new ArrayList<String>();
        else
            _consumerNames.clear();
        if (CollectionUtils.neitherNullNorEmpty(id))
            _consumerNames.add(id);
    }
    @Override
    public String getConsumerId() {
        // Joins the names with commas and no trailing separator: ["a","b"] gives "a,b", a single
        // name is returned unchanged, and a null or empty list gives "".
        StringBuilder ids = new StringBuilder();
        int sz = _consumerNames == null ? 0 : _consumerNames.size();
        for(int idx = 0; idx < sz; ++ idx ) {
            ids.append(_consumerNames.get(idx));
            if ((idx + 1) < sz)
                ids.append(",");
        }
        return ids.toString();
    }
    public void addPolicyAttributes(IPolicyInfo inInfo, PolicyActionKey inActionKey) {
        setServiceKey(inInfo.getServiceKey());
        setServiceName(inInfo.getServiceName());
        // Each helper acts only when the policy info is of its own subtype, so a policy may
        // receive both sets of attributes, one of them or neither.
        addConditionalPolicyAttrs(inInfo);
        PolicyType policyType = inInfo.getPolicyType();
        // Any other policy type leaves a previously set alert type unchanged.
        if (policyType == PolicyType.SlaAlert)
            setAlertType(AlertType.Sla);
        else if (policyType == PolicyType.MonitorAlert)
            setAlertType(AlertType.Monitor);
        addAlertedPolicyAttrs(inInfo);
        if (inActionKey != null) setCollectionKey(inActionKey.getCollectionKey());
        // The marker is built from the same policy info, so it is created only after the other
        // attributes have been copied.
        if (EventMarkerFactory.inst().isEventMarkerEnabled()) {
            EventMarker eventMarker = EventMarkerFactory.inst().createMarker(inInfo);
            setEventMarker(eventMarker);
        }
    }
    private void addConditionalPolicyAttrs(IPolicyInfo inInfo) {
        if (inInfo instanceof ConditionalPolicyInfo) {
            ConditionalPolicyInfo condInfo = (ConditionalPolicyInfo)inInfo;
            List<PolicyRuleConfig> rules = condInfo.getRules().getRuleset();
            String breachedAttribute = null;
            // Only the first rule's expression is recorded; with no rules the attribute becomes an
            // empty string rather than staying null.
            if (rules != null && rules.size() > 0)
                breachedAttribute = rules.get(0).getExpression();
            else breachedAttribute = "";
            setMonitoredAttribute(breachedAttribute);
        }
    }
    private void addAlertedPolicyAttrs(IPolicyInfo inInfo) {
        if (inInfo instanceof AlertedPolicyInfo) {
            
            AlertedPolicyInfo alertInfo = (AlertedPolicyInfo)inInfo;
            // The report name becomes the alert source and the alert message becomes the
            // description, with "" used when the policy has no alert config.
            setAlertSource(inInfo.getReportName());
            AlertConfig alertCfg = alertInfo.getAlertConfig();
            String alertMsg = alertCfg == null ? "" : alertCfg.getAlertMessage();
            setDescription(alertMsg);
        }
    }
}
