/*
 * A serializable settings holder for one policy destination. The type is fixed at construction,
 * while payload inclusion and log level can change; they default to no request or response payload
 * and INFO level.
 */
package com.zallador.pg.pgmen.policy.config;

import java.io.Serializable;

/**
 * One destination of a policy: its type, when it includes payloads and the level it logs at.
 */
public class DestinationConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Set only by the constructor, so each subclass chooses it through super().
     */
    protected final DestinationConfigType _destType;
    protected PayloadType _includeRequest = PayloadType.NONE;
    protected PayloadType _includeResponse = PayloadType.NONE;
    /**
     * These defaults hold for every destination type until the setters run, as PolicyConfigFactory
     * does for log policies.
     */
    protected LogLevelType _logLevel = LogLevelType.INFO;

    public DestinationConfig(DestinationConfigType inType) {
        _destType = inType;
    }

    public DestinationConfigType getDestinationType() { return _destType; }
    public PayloadType getIncludeRequest() { return _includeRequest; }
    public void setIncludeRequest(PayloadType inType) { _includeRequest = inType; }
    public PayloadType getIncludeResponse() { return _includeResponse; }
    public void setIncludeResponse(PayloadType inType) { _includeResponse = inType; }
    public LogLevelType getLogLevel() { return _logLevel; }
    public void setLogLevel(LogLevelType inLevel) { _logLevel = inLevel; }
}
