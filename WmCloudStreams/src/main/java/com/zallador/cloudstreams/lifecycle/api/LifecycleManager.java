/*
 * Chooses and drives the lifecycle of a loaded component. getInstance picks a subclass from the
 * component's type, but only when the component declares a handler. Each subclass builds its info
 * object first and then calls getHandlerInst. That method loads the handler class through the
 * package's class loader and builds it with a constructor that takes the type from
 * getComponentInfoType. The caller then runs preLoad and postLoad, which the subclasses pass on to
 * that handler.
 */
package com.zallador.cloudstreams.lifecycle.api;

import com.zallador.cloudstreams.cdk.lifecycle.api.LifecycleHandler;
import com.zallador.cloudstreams.lifecycle.LifecycleComponent;
import com.zallador.cloudstreams.lifecycle.api.connector.ConnectorLifecycleManager;
import com.zallador.cloudstreams.lifecycle.api.service.ServiceLifecycleManager;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.HandlerType;
import com.wm.app.b2b.server.ServerClassLoader;

import java.lang.reflect.Constructor;

public abstract class LifecycleManager {

	public abstract void preLoad();
	public abstract void postLoad();
	public abstract Class<?> getComponentInfoType();
	
	/**
	 * A component with no handler, or with a type other than SERVICE or CONNECTOR, gets a
	 * DefaultLifecycleManager, whose hooks do nothing.
	 */
	public static final LifecycleManager getInstance(LifecycleComponent component, String packageName) {
	    if (component.getHandler() != null){
		    switch (component.getLifecycleComponentType()){
		    case SERVICE:
		    	return new ServiceLifecycleManager(component, packageName);
		    case CONNECTOR:
		    	return new ConnectorLifecycleManager(component, packageName);
		    default:
		    	return new DefaultLifecycleManager();
		  }
	    }
	    return new DefaultLifecycleManager();
	 }

	/**
	 * Returns null when there is no handler or the handler type is not "java". It also returns
	 * null when the class name is null, when loading or building the class throws, or when the
	 * built object is not a LifecycleHandler. Failures are logged and never thrown, so the
	 * caller's constructor always completes.
	 */
	protected <I> LifecycleHandler<?> getHandlerInst (LifecycleComponent component, String packageName, I componentInfo){
		LifecycleHandler<?> lifecycleHandler = null;
		HandlerType handler = component.getHandler();
		if (handler != null) {
			String type = handler.getType();
			// The type match ignores case, so "JAVA" and "Java" also select the class-based
			// handler.
			if ("java".equalsIgnoreCase(type)) {
				String classNs = handler.getNsName();
				Object handlerInstance = null;
				try {
					ICloudStreamsLogger.connectorLogger.debug("0501.0292", new Object[]{classNs, component.getLifecycleComponentType().toString(), component.getLifecycleComponentId()});
					if (classNs != null) {
						// the handler class is loaded from the package and built with the component info as its only argument
						ServerClassLoader packageLoader = ServerClassLoader.getPackageLoader(packageName);
						Class<?> c = Class.forName(classNs, true, packageLoader);
						// This uses the subclass's override, so the handler class needs a public
						// constructor taking exactly ConnectorInfo or ServiceInfo. An overload for
						// another type is not matched.
						Constructor<?> constructor = c.getConstructor (getComponentInfoType());
					    handlerInstance = constructor.newInstance(componentInfo);
					}
				} catch (Exception e) {
					ICloudStreamsLogger.connectorLogger.error("0501.0285", new Object[]{classNs, component.getLifecycleComponentType().toString(), component.getLifecycleComponentId(), e.getMessage()}, e);
				}
				if (handlerInstance instanceof LifecycleHandler) {
					lifecycleHandler = (LifecycleHandler<?>)handlerInstance;
				}
			}
		}
		return lifecycleHandler;
	}

}
