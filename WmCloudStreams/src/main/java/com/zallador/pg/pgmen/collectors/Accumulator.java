/*
 * Holds the running totals of one policy action's interval and derives averages, extremes and
 * availability from them on read. Data arrives through add, one invocation at a time together with
 * the Stat for the service state that invocation saw. The copy constructor takes a snapshot under
 * the source's monitor. Extremes start at -1, meaning no sample yet, and their getters clamp that
 * marker to 0.
 */
package com.zallador.pg.pgmen.collectors;

import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the invocation metrics of one policy action for one interval: counts of good and
 * faulted calls, their response times (total elapsed milliseconds), availability (share of
 * invocations that found the service up) and the number of rule breaches.
 */
public class Accumulator implements Serializable {
    private static final long serialVersionUID = 1L;
    protected MacMapHashkey _key;
    protected String _serviceName;
    protected String _collectionKey;
    /**
     * An empty list lets every consumer count, per isConsumerForAccumulator.
     */
    protected List<String> _consumerNames = new ArrayList<String>();
    protected String _targetEPR;
    protected DateRange _timeInterval = new DateRange();
    protected int _successCount;
    protected int _failureCount;
    protected int _breachCount;
    protected long _totalGoodMillis;
    protected long _totalMillis;
    /**
     * -1 marks no sample yet, so the first elapsed time becomes the fastest value instead of being
     * compared with 0.
     */
    protected long _fastestGood = -1;
    protected long _slowestGood = -1;
    protected long _fastest = -1;
    protected long _slowest = -1;
    protected int _upCount;
    protected int _downCount;
    protected boolean _serviceUp = true;
    /**
     * Uptime counts from construction until a down-to-up transition in add resets it.
     */
    protected long _upSinceMillis = System.currentTimeMillis();
    protected Set<ClientDetails> _clientDetails = new HashSet<ClientDetails>();

    /**
     * A null key leaves the service name and collection key null; the consumers are added to this
     * object's own list.
     */
    public Accumulator(MacMapHashkey inKey, List<String> inConsumers) {
        _key = inKey;
        if (inKey != null) {
            _serviceName = inKey.getServiceName();
            _collectionKey = inKey.getCollectionKey();
        }
        if (inConsumers != null)
            _consumerNames.addAll(inConsumers);
    }

    /** Copies the accumulator, so the copy can be evaluated while the original keeps collecting. */
    public Accumulator(Accumulator inOther) {
        // Locks the source with the same monitor add uses, so the counts form a consistent
        // snapshot; the list, set and date range are copied, so later changes to the source do not
        // reach the copy.
        synchronized (inOther) {
        _key = inOther._key;
        _serviceName = inOther._serviceName;
        _collectionKey = inOther._collectionKey;
        _consumerNames = new ArrayList<String>(inOther._consumerNames);
        _targetEPR = inOther._targetEPR;
        _timeInterval = new DateRange(inOther._timeInterval.getStart(), inOther._timeInterval.getStop());
        _successCount = inOther._successCount;
        _failureCount = inOther._failureCount;
        _breachCount = inOther._breachCount;
        _totalGoodMillis = inOther._totalGoodMillis;
        _totalMillis = inOther._totalMillis;
        _fastestGood = inOther._fastestGood;
        _slowestGood = inOther._slowestGood;
        _fastest = inOther._fastest;
        _slowest = inOther._slowest;
        _upCount = inOther._upCount;
        _downCount = inOther._downCount;
        _serviceUp = inOther._serviceUp;
        _upSinceMillis = inOther._upSinceMillis;
        _clientDetails = new HashSet<ClientDetails>(inOther._clientDetails);
        }
    }

    /** Adds one invocation. */
    public synchronized void add(ServiceInvokeEvent inEvent, Stat inStat) {
        // A negative elapsed time counts as 0.
        long elapsed = Math.max(0, inEvent.getTotalElapsedMillis());
        // Either fault kind counts as one failure; a failed call still enters the combined total
        // and extremes, but not the good-call figures.
        boolean fault = inEvent.isServiceFault() || inEvent.isProcessingFault();
        _totalMillis += elapsed;
        _fastest = (_fastest < 0) ? elapsed : Math.min(_fastest, elapsed);
        // Works with the -1 start because every elapsed value here is at least 0.
        _slowest = Math.max(_slowest, elapsed);
        if (fault) {
            _failureCount++;
        } else {
            _successCount++;
            _totalGoodMillis += elapsed;
            _fastestGood = (_fastestGood < 0) ? elapsed : Math.min(_fastestGood, elapsed);
            _slowestGood = Math.max(_slowestGood, elapsed);
        }
        // A missing Stat counts as up.
        boolean up = inStat == null || inStat.isServiceUp();
        if (up) _upCount++; else _downCount++;
        // Only a down-to-up transition restarts uptime, using the Stat's timestamp when it is
        // positive and the current time otherwise; consecutive ups keep the earlier start.
        if (up && !_serviceUp)
            _upSinceMillis = (inStat != null && inStat.getTimestamp() > 0) ? inStat.getTimestamp() : System.currentTimeMillis();
        _serviceUp = up;
        // Null values keep the previous target and add no client.
        if (inEvent.getTargetEPR() != null)
            _targetEPR = inEvent.getTargetEPR();
        if (inEvent.getClientDetails() != null)
            _clientDetails.add(inEvent.getClientDetails());
    }

    /** Ends the interval this accumulator collects. */
    public void closeInterval() { _timeInterval.stop(); }

    public MacMapHashkey getKey() { return _key; }
    public String getServiceName() { return _serviceName; }
    public String getCollectionKey() { return _collectionKey; }
    public List<String> getConsumerNames() { return _consumerNames; }
    public String getTargetEPR() { return _targetEPR; }
    public DateRange getTimeInterval() { return _timeInterval; }
    public Set<ClientDetails> getClientDetails() { return _clientDetails; }
    public int getSuccessCount() { return _successCount; }
    public int getFailureCount() { return _failureCount; }
    public int getBreachCount() { return _breachCount; }
    public void incrementBreachCount() { _breachCount++; }
    /**
     * These getters clamp the -1 no-sample marker to 0.
     */
    public long getFastestGoodInvoke() { return Math.max(0, _fastestGood); }
    public long getSlowestGoodInvoke() { return Math.max(0, _slowestGood); }
    public long getFastestInvoke() { return Math.max(0, _fastest); }
    public long getSlowestInvoke() { return Math.max(0, _slowest); }

    public float getAverageSuccess() {
        // Mean good-call time; for example, 3 good calls totalling 300 ms give 100.0. Gives 0 with
        // no good calls.
        return _successCount == 0 ? 0f : (float) _totalGoodMillis / _successCount;
    }

    public float getCombinedAverage() {
        int total = _successCount + _failureCount;
        // Mean over all calls, faults included; 0 when there were none.
        return total == 0 ? 0f : (float) _totalMillis / total;
    }

    /** Percentage of invocations that found the service up; 100 when there were none. */
    public int getAvailability() {
        int total = _upCount + _downCount;
        // Rounded percentage; for example, 2 up of 3 gives round(66.67) = 67.
        return total == 0 ? 100 : Math.round(100f * _upCount / total);
    }

    public boolean isServiceUpNow() { return _serviceUp; }

    /** Milliseconds the service has been up since it was last seen down; 0 while down. */
    public long getServiceUptime() {
        // Measured against the current time, so it grows between calls while the service stays up.
        return _serviceUp ? System.currentTimeMillis() - _upSinceMillis : 0;
    }

    /** True when the accumulator has no consumer list or the consumer is in it. */
    public boolean isConsumerForAccumulator(String inConsumer) {
        // An empty list accepts any consumer, null included.
        return _consumerNames.isEmpty() || _consumerNames.contains(inConsumer);
    }

    @Override
    public String toString() {
        return "Accumulator[" + _key + ", ok=" + _successCount + ", fail=" + _failureCount + ", breaches=" + _breachCount + "]";
    }
}
