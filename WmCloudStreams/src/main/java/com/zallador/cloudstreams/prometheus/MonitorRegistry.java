/*
 * Process-wide singleton that tracks live monitors by unique identifier and offers two ways of
 * removing them. A plain unregister removes the entry at once. A delayed one only records the
 * identifier in a second map. The next getRegisteredMonitors call then returns a snapshot that
 * still holds the monitor, and only afterwards purges it from both maps.
 */
package com.zallador.cloudstreams.prometheus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MonitorRegistry {
    private static final MonitorRegistry INSTANCE = new MonitorRegistry();
    private Map<String, IMonitor> registeredMonitors = new ConcurrentHashMap<>();
    private Map<String, IMonitor> markedForUnregisteredMonitors = new ConcurrentHashMap<>();

    private MonitorRegistry() {
    }

    public List<IMonitor> getRegisteredMonitors() {
        List<IMonitor> registeredMonitorsCopy = new ArrayList<>(registeredMonitors.values());
        //update registeredMonitor to remove the items available in markedForUnregisteredMonitors
        registeredMonitors.entrySet().removeIf(entry -> markedForUnregisteredMonitors.remove(entry.getValue().getUniqueIdentifier()) != null);

        // Callers get an unmodifiable list that later registry changes do not affect.
        return List.copyOf(registeredMonitorsCopy);
    }

    public void register(IMonitor monitor) {
        // A monitor with the same identifier replaces the earlier one.
        registeredMonitors.put(monitor.getUniqueIdentifier(), monitor);
    }

    public void unregister(IMonitor monitor) {
        if (!monitor.isDelayedUnregister()) {
            registeredMonitors.remove(monitor.getUniqueIdentifier());
        } else {
            markedForUnregisteredMonitors.put(monitor.getUniqueIdentifier(), monitor);
        }
    }

    public IMonitor getMonitor(String uniqueIdentifier) {
        return registeredMonitors.get(uniqueIdentifier);
    }

    public static MonitorRegistry getInstance() {
        return INSTANCE;
    }
}
