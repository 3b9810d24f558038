package com.zallador.pg.pgmen.config;

import com.zallador.pg.util.ConfigUtil;

/**
 * The settings of metrics collection and event publishing: the tick interval (seconds) that
 * drives the interval manager, the performance-data report interval (minutes), whether
 * performance data are collected, which events are published, and how many collected
 * invocations per service are buffered before they are applied. The bean "PgMenConfiguration"
 * is used when defined.
 */
public class PgMenConfiguration {
    public static final String BEAN_NAME = "PgMenConfiguration";
    private static PgMenConfiguration _default = null;

    protected int _tickInterval = 60;
    protected int _reportInterval = 60;
    protected boolean _pdCollectionEnabled = true;
    protected boolean _errorEventPublished = true;
    protected boolean _lifeCycleEventPublished = true;
    protected boolean _policyViolationEventPublished = true;
    protected int _sieFlushThreshold = 100;

    public static synchronized PgMenConfiguration inst() {
        ConfigUtil cu = ConfigUtil.getInstance();
        Object bean = cu.containsBean(BEAN_NAME) ? cu.getBean(BEAN_NAME) : null;
        if (bean instanceof PgMenConfiguration)
            return (PgMenConfiguration) bean;
        if (_default == null)
            _default = new PgMenConfiguration();
        return _default;
    }

    public int getTickInterval() { return _tickInterval; }
    public void setTickInterval(int inSecs) { _tickInterval = inSecs; }
    public int getReportInterval() { return _reportInterval; }
    public void setReportInterval(int inMinutes) { _reportInterval = inMinutes; }
    public boolean isPdCollectionEnabled() { return _pdCollectionEnabled; }
    public void setPdCollectionEnabled(boolean inFlag) { _pdCollectionEnabled = inFlag; }
    public boolean isErrorEventPublished() { return _errorEventPublished; }
    public void setErrorEventPublished(boolean inFlag) { _errorEventPublished = inFlag; }
    public boolean isLifeCycleEventPublished() { return _lifeCycleEventPublished; }
    public void setLifeCycleEventPublished(boolean inFlag) { _lifeCycleEventPublished = inFlag; }
    public boolean isPolicyViolationEventPublished() { return _policyViolationEventPublished; }
    public void setPolicyViolationEventPublished(boolean inFlag) { _policyViolationEventPublished = inFlag; }
    public int getSieFlushThreshold() { return _sieFlushThreshold; }
    public void setSieFlushThreshold(int inCount) { _sieFlushThreshold = inCount; }
}
