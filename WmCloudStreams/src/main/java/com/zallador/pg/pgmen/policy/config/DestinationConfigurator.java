package com.zallador.pg.pgmen.policy.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean that gives new performance-data policies their destinations. Without configured
 * destinations a policy gets a database destination without payloads.
 */
public class DestinationConfigurator {
    protected List<DestinationConfig> _destConfigs = new ArrayList<DestinationConfig>();

    public List<DestinationConfig> getDestinationConfigs() { return _destConfigs; }
    public void setDestinationConfigs(List<DestinationConfig> inCfgs) { _destConfigs = inCfgs; }

    public void applyDestConfigs(PolicyInfo inInfo) {
        if (_destConfigs == null || _destConfigs.isEmpty()) {
            JdbcConfig cfg = new JdbcConfig();
            inInfo.setDestinationConfig(cfg);
        } else {
            for (DestinationConfig cfg : _destConfigs)
                inInfo.setDestinationConfig(cfg);
        }
    }
}
