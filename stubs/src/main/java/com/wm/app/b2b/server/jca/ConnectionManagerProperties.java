/* Stand-in for the host integration server's API: the settings of a connection pool (poolable, minimumPoolSize, maximumPoolSize, blockingTimeout ms). */
package com.wm.app.b2b.server.jca;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class ConnectionManagerProperties {
    private final boolean poolable;
    private final int minimumPoolSize, maximumPoolSize;
    private final long blockingTimeout;

    public ConnectionManagerProperties(IData props) {
        poolable = !"false".equalsIgnoreCase(str(props, "poolable", "true"));
        minimumPoolSize = (int) num(props, "minimumPoolSize", 0);
        maximumPoolSize = (int) Math.max(1, num(props, "maximumPoolSize", 10));
        blockingTimeout = num(props, "blockingTimeout", 1000);
    }

    private static String str(IData d, String key, String def) {
        Object v = d == null ? null : ValuesEmulator.get(d, key);
        return v == null || v.toString().trim().isEmpty() ? def : v.toString().trim();
    }

    private static long num(IData d, String key, long def) {
        try { return Long.parseLong(str(d, key, String.valueOf(def))); } catch (NumberFormatException e) { return def; }
    }

    public boolean isPoolable() { return poolable; }
    public int getMinimumPoolSize() { return minimumPoolSize; }
    public int getMaximumPoolSize() { return maximumPoolSize; }
    public long getBlockingTimeout() { return blockingTimeout; }
}
