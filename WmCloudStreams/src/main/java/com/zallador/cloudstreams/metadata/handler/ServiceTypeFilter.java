package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.metadata.model.CloudstreamsService;

import java.util.Collection;

public class ServiceTypeFilter {
    private Collection<String> servicesExposedByConnectorExt;

    /**
     * Limits when queried for services to return only the list.
     * If not set, method {@link #accept(CloudstreamsService)} will accept all services {@code (returns true)}
     */
    public Collection<String> getServicesExposedByConnectorExt() {
        return servicesExposedByConnectorExt;
    }

    /**
     * The collection is kept by reference, so later changes to it affect accept.
     */
    public void setServicesExposedByConnectorExt(Collection<String> services) {
        this.servicesExposedByConnectorExt = services;
    }

    public boolean accept(CloudstreamsService service) {
        if (service == null) {
            return false;
        }

        // A null list accepts every service, while an empty list rejects all of them. Matching is
        // by service name.
        if (servicesExposedByConnectorExt != null && !servicesExposedByConnectorExt.contains(service.getName())) {
            return false;
        }

        return true;
    }
}
