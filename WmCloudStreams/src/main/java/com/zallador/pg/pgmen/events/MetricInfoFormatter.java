/*
 * Turns performance-data events into serializable metrics payloads by wrapping a PerfDataEvent and
 * copying its interval, service identity, availability and up/down state from the event's
 * accumulator. Any other event type is logged and rejected with a PgMenException.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class MetricInfoFormatter extends BaseEventFormatter implements IEventFormatter
{
    public static final String METRICS_FORMATTER_BEAN_NAME = "MetricsFormatter";

    // Indicates whether we should include new faults since the last report
    protected boolean  _includeFaults = false;
    
    /**
     * C'tor
     */
    public MetricInfoFormatter() {
        super(DestinationConfigType.METRICS, EventType.PerformanceData);
    }
    
    /**
     * @see com.zallador.pg.pgmen.events.IEventFormatter#format(DCEvent, DestinationConfig)
     */
    @Override
    public Serializable format(final DCEvent inEvent, 
                               @SuppressWarnings("unused") final DestinationConfig inCfg) 
                                throws PgMenException 
    {
        // Output depends only on the event and the includeFaults flag; the destination config is
        // not consulted.
        MetricsInfoWrapper miw = null;
        if (inEvent instanceof PerfDataEvent) {
            PerfDataEvent pdEvt = (PerfDataEvent) inEvent;
            // The flag is read on every call, so a setIncludeFaults between calls changes only
            // later wrappers.
            miw = new MetricsInfoWrapper(pdEvt, isIncludeFaults());
            miw.setTimeInterval(pdEvt.getAccumulator().getTimeInterval());
            miw.setServiceName(pdEvt.getServiceName());
            miw.setServiceKey(pdEvt.getServiceKey());
            miw.setAvailability(pdEvt.getAccumulator().getAvailability());
            miw.setServiceLiveliness(pdEvt.getAccumulator().isServiceUpNow());
            return miw;
        } else {
            // The same params array, naming this formatter and the rejected event class, feeds
            // both the log entry and the thrown exception.
            Object[] params = new Object[] { getClass().getName(), inEvent.getClass().getName() };
            LOG_RES.logger().error("0205.0017", params);
            throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
        }
    }

    ///////////// Bean accessor methods ////////////////////
    
    /**
     * @return the includeFaults
     */
    public boolean isIncludeFaults() {
        return _includeFaults;
    }
    
    /**
     * @param includeFaults the includeFaults to set
     */
    public void setIncludeFaults(boolean includeFaults) {
        this._includeFaults = includeFaults;
    }
}
