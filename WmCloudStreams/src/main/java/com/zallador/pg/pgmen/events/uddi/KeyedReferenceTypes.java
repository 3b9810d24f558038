/*
 * Lists the metric keyed references, each with a tModel key and a display name. The key is built
 * once, at construction, from KEY_PREFIX and the suffix in lower case, so getKey returns it ready
 * to use.
 */
package com.zallador.pg.pgmen.events.uddi;

/**
 * The keyed references of a performance-metrics tModel in the registry: each metric's tModel key
 * and key name.
 */
public enum KeyedReferenceTypes {
    METRICS_TYPE("metricsType", "Metrics type"),
    METRICS_REF("metricsRef", "Metrics reference"),
    SERVICE_KEY("serviceKey", "Service key"),
    SERVICE_BINDING_KEY("serviceBindingKey", "Service binding key"),
    OPERATION_NAME("operationName", "Operation name"),
    TARGET_NAME("targetName", "Target name"),
    INTERVAL_START("intervalStart", "Interval start"),
    INTERVAL_STOP("intervalStop", "Interval stop"),
    AVG_RESP_TIME("avgResponseTime", "Average response time"),
    MIN_RESP_TIME("minResponseTime", "Minimum response time"),
    MAX_RESP_TIME("maxResponseTime", "Maximum response time"),
    SUCCESS_COUNT("successCount", "Success count"),
    FAULT_COUNT("faultCount", "Fault count"),
    TOTAL_COUNT("totalCount", "Total count"),
    INCLUDE_FAULTS("includeFaults", "Include faults"),
    SERVICE_AVAILABILITY("availability", "Service availability"),
    SERVICE_LIVELINESS("liveliness", "Service liveliness");

    public static final String KEY_PREFIX = "uddi:zallador.com:pg:metrics:";

    private final String _key;
    private final String _name;

    KeyedReferenceTypes(String inKeySuffix, String inName) {
        // Lower-casing flattens the camel-case suffixes. For example, AVG_RESP_TIME gets
        // KEY_PREFIX + "avgresponsetime", and two suffixes that differ only in case would give the
        // same key.
        _key = KEY_PREFIX + inKeySuffix.toLowerCase();
        _name = inName;
    }

    public String getKey() { return _key; }
    public String getName() { return _name; }
}
