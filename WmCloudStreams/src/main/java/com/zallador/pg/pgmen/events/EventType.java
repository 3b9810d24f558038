package com.zallador.pg.pgmen.events;

/**
 * The kinds of events that PG MEN publishes. The mnemonic names the event type in event markers.
 */
public enum EventType {
    Monitor("MON"),
    Transactional("TXN"),
    PolicyViolation("PV"),
    Error("ERR"),
    PerformanceData("PD"),
    Lifecycle("LC");

    private final String _mne;

    EventType(String inMne) {
        _mne = inMne;
    }

    public String getMne() {
        return _mne;
    }
}
