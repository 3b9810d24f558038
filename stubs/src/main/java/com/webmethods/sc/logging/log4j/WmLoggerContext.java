/* Stand-in for the host integration server's API: the bundle and component of an (older) journal logger. */
package com.webmethods.sc.logging.log4j;

public class WmLoggerContext extends com.webmethods.sc.logging.log4j2.logger.WmLoggerContext {
    protected WmLoggerContext(String resourceBundleName, String componentId, String subcomponentId) {
        super(resourceBundleName, componentId, subcomponentId, null);
    }

    public static WmLoggerContext getInstance(String resourceBundleName, String componentId, String subcomponentId) {
        return new WmLoggerContext(resourceBundleName, componentId, subcomponentId);
    }
}
