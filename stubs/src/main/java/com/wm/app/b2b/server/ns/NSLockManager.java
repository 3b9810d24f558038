/* Stand-in for the host integration server's API: node locks (local locking; the one user holds every lock). */
package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NSLockManager {
    /** Lock status: the node is locked by the current user. */
    public static final int LOCKED_BY_CURRENT_USER = 2;
    /** Lock status: the node is not locked. */
    public static final int NOT_LOCKED = 3;
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    public static String getLockingMode() { return "local"; }
    public static void lockNode(String name) { if (name != null) LOCKS.add(name); }
    public static void unlockNode(String name) { if (name != null) LOCKS.remove(name); }

    public static IData getLockDetails(String name) {
        IData d = IDataFactory.create();
        ValuesEmulator.put(d, "name", name);
        ValuesEmulator.put(d, "locked", String.valueOf(name != null && LOCKS.contains(name)));
        return d;
    }

    public static int getLockStatus(IData details) {
        return "true".equals(ValuesEmulator.getString(details, "locked")) ? LOCKED_BY_CURRENT_USER : NOT_LOCKED;
    }
}
