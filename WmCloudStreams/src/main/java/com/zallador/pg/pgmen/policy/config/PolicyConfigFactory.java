package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.xml.namespace.QName;
import org.apache.axiom.om.OMElement;

/**
 * Builds policies of a service from their mediator elements. A log policy element carries the
 * attributes name, destinations (comma-separated destination types, default JDBC), logRequest and
 * logResponse (payload types, default NONE), logLevel and, for SMTP, emailAddresses
 * (comma-separated). A monitor policy element carries name, destinations (default SMTP) and
 * emailAddresses as well, alertMessage, alertFrequency (ONCE or EVERY, default EVERY), interval (the
 * seconds its calls are aggregated over and evaluated at the end of, default 60), matchAll (default
 * true) and its rules as children: rule with attribute (a metric such as averageResponseTime),
 * operator (default &gt;) and value.
 */
public class PolicyConfigFactory {
    protected final String _serviceName;

    public PolicyConfigFactory(String inServiceName) {
        _serviceName = inServiceName;
    }

    public ScheduledPolicyInfo createLogPolicy(OMElement inElem) {
        String name = attr(inElem, "name", "logInvocation");
        LogPolicyInfo info = new LogPolicyInfo(name, _serviceName);
        PayloadType req = PayloadType.valueOf(attr(inElem, "logRequest", "NONE").toUpperCase());
        PayloadType resp = PayloadType.valueOf(attr(inElem, "logResponse", "NONE").toUpperCase());
        LogLevelType level = LogLevelType.valueOf(attr(inElem, "logLevel", "INFO").toUpperCase());
        for (String type : attr(inElem, "destinations", "JDBC").split(",")) {
            if (type.trim().isEmpty()) continue;
            DestinationConfig cfg = createDestination(DestinationConfigType.valueOf(type.trim().toUpperCase()), inElem);
            cfg.setIncludeRequest(req);
            cfg.setIncludeResponse(resp);
            cfg.setLogLevel(level);
            info.setDestinationConfig(cfg);
        }
        return new ScheduledPolicyInfo(info, null, false);
    }

    public ScheduledPolicyInfo createMonitorPolicy(OMElement inElem) {
        MonitorPolicyInfo info = new MonitorPolicyInfo(attr(inElem, "name", "monitorAlert"), _serviceName);
        AlertConfig alert = new AlertConfig();
        alert.setAlertMessage(attr(inElem, "alertMessage", ""));
        alert.setFrequency(AlertFrequencyType.valueOf(attr(inElem, "alertFrequency", "EVERY").toUpperCase()));
        alert.setInterval(Integer.parseInt(attr(inElem, "interval", "60")));
        info.setAlertConfig(alert);
        PolicyRulesConfig rules = new PolicyRulesConfig();
        rules.setMatchAll(Boolean.parseBoolean(attr(inElem, "matchAll", "true")));
        for (Iterator<?> it = inElem.getChildrenWithLocalName("rule"); it.hasNext();) {
            OMElement rule = (OMElement) it.next();
            rules.getRuleset().add(new PolicyRuleConfig(attr(rule, "attribute", null), attr(rule, "operator", ">"),
                    Double.parseDouble(attr(rule, "value", "0"))));
        }
        info.setRules(rules);
        for (String type : attr(inElem, "destinations", "SMTP").split(",")) {
            if (!type.trim().isEmpty())
                info.setDestinationConfig(createDestination(DestinationConfigType.valueOf(type.trim().toUpperCase()), inElem));
        }
        Schedule schedule = new Schedule();
        schedule.setFrequency(alert.getInterval());
        schedule.setUnit(TimeUnit.Seconds);
        return new ScheduledPolicyInfo(info, schedule, true);
    }

    protected DestinationConfig createDestination(DestinationConfigType inType, OMElement inElem) {
        switch (inType) {
            case JDBC: return new JdbcConfig();
            case SNMP: return new SnmpConfig();
            case METRICS: return new MetricsConfig();
            case SMTP:
                SmtpConfig smtp = new SmtpConfig();
                List<String> addrs = new ArrayList<String>();
                for (String a : attr(inElem, "emailAddresses", "").split(","))
                    if (!a.trim().isEmpty()) addrs.add(a.trim());
                smtp.setToEmailAddresses(addrs);
                return smtp;
            default: return new DestinationConfig(inType);
        }
    }

    private static String attr(OMElement inElem, String inName, String inDefault) {
        String val = inElem.getAttributeValue(new QName(inName));
        return (val == null || val.isEmpty()) ? inDefault : val;
    }
}
