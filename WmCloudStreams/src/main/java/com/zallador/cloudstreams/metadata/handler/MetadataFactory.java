/*
 * Builds one process-wide registry of metadata handlers. The first getInstance call instantiates
 * each class in defaultHandlers through its no-argument constructor and stores it under the name
 * its handler info reports. Callers then look handlers up by that name or take them all. Creation
 * runs inside the synchronized getInstance, so once it succeeds the registry is built only once.
 */
package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.rest.RestConnectorMetadataHandler;
import com.zallador.cloudstreams.metadata.handler.wsdl11.WsdlConnectorMetadataHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MetadataFactory {
    static final Class<?>[] defaultHandlers = new Class<?>[] {
            WsdlConnectorMetadataHandler.class,
            RestConnectorMetadataHandler.class
    };

    private static MetadataFactory instance = null;

    Map<String, CloudstreamMetadataHandler> metadataHandlers = null;

    private MetadataFactory() throws MetadataHandlerException {
        this(MetadataFactory.class.getClassLoader());
    }

    private MetadataFactory(ClassLoader classLoader) throws MetadataHandlerException {
        metadataHandlers = new HashMap<String, CloudstreamMetadataHandler>();
        locateImplementations(classLoader);
    }

    /**
     * If the constructor throws, instance stays null and the next call tries again.
     */
    public static synchronized MetadataFactory getInstance() throws MetadataHandlerException {
        if (instance == null) {
            instance = new MetadataFactory();
        }
        return instance;
    }

    private void locateImplementations(ClassLoader classLoader) throws MetadataHandlerException {
        for (Class<?> handlers : defaultHandlers) {
            try {
                CloudstreamMetadataHandler impl = (CloudstreamMetadataHandler) handlers.newInstance();
                String handlerName = impl.getHandlerInfo().getName();
                // A handler reporting a name already present replaces the earlier entry.
                metadataHandlers.put(handlerName, impl);
            } catch (Exception e) {
                // Any failure aborts the whole registry, so one broken handler leaves no factory
                // at all.
                throw new MetadataHandlerException(e);
            }
        }

        ICloudStreamsLogger.connectorLogger.info("0501.0238", new Object[] { metadataHandlers.size() });

    }

    public Collection<CloudstreamMetadataHandler> getMetadataHandlers() {
        return metadataHandlers.values();
    }

    public CloudstreamMetadataHandler getMetadataHandler(String handlerName) {
        // Returns null for an unregistered name.
        return metadataHandlers.get(handlerName);
    }

}
