/* Stand-in for the host integration server's API: cluster membership (this server runs alone). */
package com.wm.app.b2b.server.cluster;

public class ClusterManager {
    public static boolean isClusterAware() { return Boolean.getBoolean("watt.server.cluster.aware"); }
}
