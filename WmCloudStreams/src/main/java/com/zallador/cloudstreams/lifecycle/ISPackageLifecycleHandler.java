package com.zallador.cloudstreams.lifecycle;

import com.zallador.cloudstreams.deployment.IPackageManager;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;

import java.io.File;
import java.util.Collection;
import java.util.Stack;

/**
 * Class for handling package's lifecycle events. We have this
 * class to support both Java initializations and NS deployments of packages. 
 */
public class ISPackageLifecycleHandler {

    public static final String BEAN_NAME = "packageInitializer";

    IPackageManager packageMgr;

    /**
     * Single shared instance. packageMgr and the listener collections are injected through setters
     * before startup or shutdown is used.
     */
    private static final ISPackageLifecycleHandler INSTANCE = new ISPackageLifecycleHandler();

    Collection<IPackageStartupListener> startupListeners;
    Collection<IPackageShutdownListener> shutdownListeners;

    /**
     * Hide the constructor
     */
    private ISPackageLifecycleHandler() {
        // manager set later via setPackageMgr
    }

    public static ISPackageLifecycleHandler get() {
        return INSTANCE;
    }

    /**
     * To get the name of the IS calling package.
     * 
     * This works if the lifecycle handler was invoked in a service. For example
     * whenever IS invokes startup service then the call stack would be like
     * <packageServicesName>.startup - svc name - < startup service method>
     * ISPackageLifecycleHandler.startup - svc name- <lifecycle handler method
     * name>
     * 
     * If the lifecycle handler was not invoked in a service then this method
     * can't be used, instead we can use the package name passed by IS via the
     * deployment webhooks.
     * 
     * @return the nsPackage Name, null if there is no parent service
     * 
     */
    private String getCallingPackageName() {
        String pkgName = null;
        InvokeState currState = InvokeState.getCurrentState();
        if (currState != null) {
            // remove ISPackageLifecycleHandler service info from stack.
            @SuppressWarnings("rawtypes")
            Stack svcStack = currState.getCallStack();

            // Pops this handler's own service entry so that peek returns the service that invoked
            // it. An empty stack afterwards yields null.
            svcStack.pop();
            if (!svcStack.isEmpty()) {
                NSService callingSvc = (NSService) svcStack.peek();
                if (callingSvc != null) {
                    NSPackage callingPkg = callingSvc.getPackage();
                    if (callingPkg != null) {
                        pkgName = callingPkg.getName();
                    }
                }
            }

        }
        return pkgName;
    }

    public void startup() {
        // The name comes from the calling service, so this overload only works when invoked as a
        // service.
        startup(getCallingPackageName());
    }
    
    public void shutdown() {
        shutdown(getCallingPackageName());
    }

    /**
     * Startup listeners will be invoked upon package's init in IS
     * 
     * @see IPackageStartupListener
     */
    public void startup(String packageName) {
        // A null name or no listeners logs warning 0101.0091 and does nothing.
        if (packageName == null || startupListeners == null || startupListeners.isEmpty()) {
            ICloudStreamsLogger.coreLogger.warn("0101.0091", new Object[] { packageName });
            return;
        }
        // The package directory is resolved under packageMgr's packages location, e.g.
        // <location>/MyPkg for "MyPkg".
        File pkgDir = new File(packageMgr.getPackagesLocation(), packageName);
        for (IPackageStartupListener listener : startupListeners) {
            // Each listener's Exception is logged and the loop goes on, so one failing listener
            // does not block the rest.
            try {
                listener.startup(pkgDir);
            } catch (Exception e) {
                ICloudStreamsLogger.coreLogger.warn("0101.0054",
                        new Object[] { listener.getClass().getName(), packageName, e.getMessage() });
            }
        }
    }

    /**
     * Shutdown listeners will be invoked upon package's shutdown in IS
     * 
     * @see IPackageShutdownListener
     */
    public void shutdown(String packageName) {
        // Unlike startup, shutdown returns without logging on a null name or no listeners.
        if (packageName == null || shutdownListeners == null || shutdownListeners.isEmpty())
            return;

        File pkgDir = new File(packageMgr.getPackagesLocation(), packageName);
        for (IPackageShutdownListener listener : shutdownListeners) {
            try {
                listener.shutdown(pkgDir);
            } catch (Exception e) {
                ICloudStreamsLogger.coreLogger.warn("0101.0053",
                        new Object[] { listener.getClass().getName(), packageName, e.getMessage() });
            }
        }
    }

    public void setPackageMgr(IPackageManager packageMgr) {
        this.packageMgr = packageMgr;
    }

    public void setStartupListeners(Collection<IPackageStartupListener> startupListeners) {
        this.startupListeners = startupListeners;
    }

    public void setShutdownListeners(Collection<IPackageShutdownListener> shutdownListeners) {
        this.shutdownListeners = shutdownListeners;
    }
}
