/*
 * Follows package load and unload events to keep connection nodes, CloudStreams services and
 * listener subscribers in step with their package. After a package loads, it enables again the
 * enabled connection nodes of that package, registers its unregistered services, and enables again
 * its enabled listener nodes. Before the package unloads, it disables the subscribers of those
 * listener nodes. The singleton registers itself with PackageManager on creation, and destroy
 * removes it again.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.PackageListener;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;

public class CloudStreamsPackageListener implements PackageListener {

    /**
     * Guarded by the class lock, which getInstance and destroy both take.
     */
    private static CloudStreamsPackageListener _instance = null;

    /**
     * Creating the instance is what registers the listener, so this call is enough to start
     * receiving package events.
     */
    public static void initialize() {
        getInstance();
    }

    public static synchronized CloudStreamsPackageListener getInstance() {
        if (_instance == null) {
            _instance = new CloudStreamsPackageListener();
        }
        return _instance;
    }

    /**
     * Every instance built registers itself, so creating instances outside getInstance would
     * deliver each event more than once.
     */
    protected CloudStreamsPackageListener() {
        PackageManager.addPackageListener(this);
    }

    @Override
    public void preload(String pkgName) throws Exception {
        // not used
    }
    
    @Override
    public void postload(String pkgName) throws Exception {
        processArtifactPostLoading(pkgName);
    }
    
    /**
     * Returns early, skipping services and listeners as well, when no connection data nodes exist.
     * It also stops, after logging 0502.0038, while the configuration context is not yet loaded.
     */
    public static void processArtifactPostLoading(String pkgName) {
        CloudstreamConnectionDataNodeManager instance = CloudstreamConnectionDataNodeManager.getInstance();
        
        if (instance.isEmpty()) {
            return;
        }
        
        // Check that the configuration context is loaded
        if (!ConfigUtil.getInstance().isContextLoaded()) {
            ICloudStreamsLogger.connectionLogger.info("0502.0038");
            return;
        }
        
        
        for (CloudstreamConnectionDataNode node: instance.listConnectionDataNodes()) {
            try {
                // Package names are compared ignoring case. A failure on one node is logged and
                // the loop moves on to the next node.
                if (node.isEnabled() && node.getPackage().getName().equalsIgnoreCase(pkgName)) {
                    // enable connection node again
                    node.enable();
                }
            } catch (DetailedException e) {
                ICloudStreamsLogger.connectionLogger.warn("0502.0032", new String[] { node.getNodeName() }, e);
                ServerAPI.logError(e);
            }
        }
        
        String[] cloudstreamServiceNames = CloudstreamServiceManager.getInstance().getCloudstreamServiceNames();
        // A null name array is treated as empty.
        if (cloudstreamServiceNames == null) {
            cloudstreamServiceNames = new String[0];
        }
        
        for (String cloudstreamServiceName : cloudstreamServiceNames) {
            CloudstreamServiceNode cloudstreamServiceNode = CloudstreamServiceManager.getInstance()
                    .getCloudstreamServiceNode(cloudstreamServiceName);

            if (cloudstreamServiceNode.getPackage().getName().equalsIgnoreCase(pkgName)) {
                // The registration flag keeps a service from being registered twice when its
                // package is loaded again.
                if (!cloudstreamServiceNode.isConnectorServiceRegistered) {
                    //register CloudStreams service
                    cloudstreamServiceNode.registerConnectorService();
                }
            }         
        }
        // re-enable listener nodes enabled
        CloudStreamsListenerNodeManager listenerInstance = CloudStreamsListenerNodeManager.getManager();
        if (listenerInstance != null) {
            for (CloudStreamsListenerNode node : listenerInstance.listListenerNodes()) {
                try {
                    // Each listener is enabled using its own node name as the alias.
                    if (node.isListenerEnabled() && node.getPackage().getName().equalsIgnoreCase(pkgName)) {
                        // enable listener node again
                        node.enable(node.getNodeName());
                    }
                } catch (DetailedException e) {
                    ICloudStreamsLogger.connectionLogger.warn("0502.0032", new String[] { node.getNodeName() }, e);
                    ServerAPI.logError(e);
                }
            }
        }
    }

    @Override
    public void preunload(String pkgName) throws Exception {
        // disable the subscribers of enabled listener nodes in this package
        CloudStreamsListenerNodeManager listenerNodeManager = CloudStreamsListenerNodeManager.getManager();
        if (listenerNodeManager != null) {
            for (CloudStreamsListenerNode listenerNode : listenerNodeManager.listListenerNodes()) {
                try {
                    if (listenerNode.isListenerEnabled() && listenerNode.getPackage().getName().equalsIgnoreCase(pkgName)) {
                        // The new subscriber holds only the node name and connector flag, and
                        // disable hands that config to the subscriber manager.
                        CloudStreamsListenerNodeSubscriber listenerNodeSubscriber = new CloudStreamsListenerNodeSubscriber(listenerNode);
                        listenerNodeSubscriber.disable();
                    }
                } catch (DetailedException e) {
                    ICloudStreamsLogger.connectionLogger.warn("0502.0032", new String[] { listenerNode.getNodeName() }, e);
                    ServerAPI.logError(e);
                }
            }
        }
    }

    @Override
    public void postunload(String pkgName) throws Exception {
    // not used
    }

    /**
     * This detaches from PackageManager and clears _instance, so a later getInstance registers
     * again.
     */
    public void destroy() {
        // Clearing the field under the class lock, and only when it still points to this object,
        // keeps an older instance's destroy from discarding a newer one. A later getInstance then
        // builds and registers a fresh listener.
        PackageManager.removePackageListener(this);
        synchronized (CloudStreamsPackageListener.class) {
            if (_instance == this) {
                _instance = null;
            }
        }
    }
}
