package com.zallador.pg.pgmen.policy.config;

import java.io.Serializable;

/**
 * The alert of a policy: its message, how often it is raised and the evaluation interval in
 * seconds.
 */
public class AlertConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    protected String _alertMessage = "";
    protected AlertFrequencyType _frequency = AlertFrequencyType.EVERY;
    protected int _interval = 60;

    public String getAlertMessage() { return _alertMessage; }
    public void setAlertMessage(String inMsg) { _alertMessage = inMsg; }
    public AlertFrequencyType getFrequency() { return _frequency; }
    public void setFrequency(AlertFrequencyType inFreq) { _frequency = inFreq; }
    public int getInterval() { return _interval; }
    public void setInterval(int inInterval) { _interval = inInterval; }
}
