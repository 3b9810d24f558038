/*
 * Takes a performance-data event and copies its operation, its collection key, and the
 * accumulator's counts and response times. Service name, service key, time interval, availability
 * and liveliness are not taken from the event and must be set afterwards through their setters.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.util.DateRange;
import java.io.Serializable;

/**
 * The performance metrics of one service for one interval, in the form the metrics publisher
 * sends. Response times include faulted calls only when faults are included.
 */
public class MetricsInfoWrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    protected String _serviceName;
    protected String _serviceKey;
    protected String _operation;
    protected String _serviceBindingKey;
    protected DateRange _timeInterval;
    protected int _availability;
    protected boolean _serviceLiveliness;
    protected boolean _includeFaults;
    protected int _successCalls;
    protected int _failedCalls;
    protected String _avgResponseTime;
    protected String _minResponseTime;
    protected String _maxResponseTime;

    public MetricsInfoWrapper(PerfDataEvent inEvent, boolean inIncludeFaults) {
        _includeFaults = inIncludeFaults;
        _operation = inEvent.getOperationName();
        // The event's collection key is what this wrapper reports as the service binding key.
        _serviceBindingKey = inEvent.getCollectionKey();
        Accumulator acc = inEvent.getAccumulator();
        // Without an accumulator the call counts stay 0 and the three response times stay null.
        if (acc != null) {
            _successCalls = acc.getSuccessCount();
            _failedCalls = acc.getFailureCount();
            // The flag chooses each figure: with faults included, average, fastest and slowest
            // cover all calls; otherwise they cover only successful ones. Each figure is stored as
            // its text through String.valueOf.
            _avgResponseTime = String.valueOf(inIncludeFaults ? acc.getCombinedAverage() : acc.getAverageSuccess());
            _minResponseTime = String.valueOf(inIncludeFaults ? acc.getFastestInvoke() : acc.getFastestGoodInvoke());
            _maxResponseTime = String.valueOf(inIncludeFaults ? acc.getSlowestInvoke() : acc.getSlowestGoodInvoke());
        }
    }

    public String getServiceName() { return _serviceName; }
    public void setServiceName(String inName) { _serviceName = inName; }
    public String getServiceKey() { return _serviceKey; }
    public void setServiceKey(String inKey) { _serviceKey = inKey; }
    public String getOperation() { return _operation; }
    public String getServiceBindingKey() { return _serviceBindingKey; }
    public DateRange getTimeInterval() { return _timeInterval; }
    public void setTimeInterval(DateRange inRange) { _timeInterval = inRange; }
    public int getAvailability() { return _availability; }
    public void setAvailability(int inAvail) { _availability = inAvail; }
    public boolean getServiceLiveliness() { return _serviceLiveliness; }
    public void setServiceLiveliness(boolean inUp) { _serviceLiveliness = inUp; }
    public boolean getIncludeFaults() { return _includeFaults; }
    public int getSuccessServiceCalls() { return _successCalls; }
    public int getFailedServiceCalls() { return _failedCalls; }
    /**
     * Derived rather than stored: 8 successful and 2 failed calls give 10.
     */
    public int getTotalServiceCalls() { return _successCalls + _failedCalls; }
    public String getAvgResponseTime() { return _avgResponseTime; }
    public String getMinResponseTime() { return _minResponseTime; }
    public String getMaxResponseTime() { return _maxResponseTime; }
}
