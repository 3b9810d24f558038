/*
 * Declares how a metadata model is exported as IData: summaries of its services, optionally
 * narrowed by a service filter, and the interactions of one named service, optionally filtered.
 */
package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.wm.data.IData;

public interface MetadataModelExporter {
    public IData[] getServicesInfo() throws MetadataHandlerException;

    public IData[] getServicesInfo(ServiceTypeFilter filter) throws MetadataHandlerException;

    public IData getServiceInteractions(String serviceName) throws MetadataHandlerException;

    public IData getServiceInteractions(String serviceName, InteractionTypeFilter filter) throws MetadataHandlerException;
}
