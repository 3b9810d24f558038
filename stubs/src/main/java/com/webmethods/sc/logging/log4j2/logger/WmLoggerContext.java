/* Stand-in for the host integration server's API: the bundle and component of a journal logger. */
package com.webmethods.sc.logging.log4j2.logger;

public class WmLoggerContext {
    private final String resourceBundleName, componentId, subcomponentId;
    private final Class<?> resourceClass;

    protected WmLoggerContext(String resourceBundleName, String componentId, String subcomponentId, Class<?> resourceClass) {
        this.resourceBundleName = resourceBundleName;
        this.componentId = componentId;
        this.subcomponentId = subcomponentId;
        this.resourceClass = resourceClass;
    }

    public static WmLoggerContext getInstance(String resourceBundleName, String componentId, String subcomponentId, Class<?> resourceClass) {
        return new WmLoggerContext(resourceBundleName, componentId, subcomponentId, resourceClass);
    }

    public String getResourceBundleName() { return resourceBundleName; }
    public String getComponentId() { return componentId; }
    public String getSubcomponentId() { return subcomponentId; }
    public Class<?> getResourceClass() { return resourceClass; }
    public ClassLoader getResourceClassLoader() {
        return resourceClass != null && resourceClass.getClassLoader() != null ? resourceClass.getClassLoader() : WmLoggerContext.class.getClassLoader();
    }
}
