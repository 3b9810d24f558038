/* Stand-in for the host integration server's API: UDDI v3 client, the publication calls (kept in the registry). */
package com.centrasite.uddiv3.client;

import com.centrasite.uddiv3.client.commons.api.RegistryService;

public class UDDI_Publication_SoapService {
    private final RegistryService registry;

    public UDDI_Publication_SoapService(RegistryService registry) { this.registry = registry; }

    public ServiceDetail save_service(SaveService request) throws DispositionReportFaultMessage {
        registry.checkAuth(request.getAuthInfo());
        BusinessService[] in = request.getBusinessService();
        for (BusinessService s : in) registry.putService(s);
        return new ServiceDetail(in);
    }

    public TModelDetail save_tModel(SaveTModel request) throws DispositionReportFaultMessage {
        registry.checkAuth(request.getAuthInfo());
        TModel[] in = request.getTModel();
        for (TModel t : in) registry.putTModel(t);
        return new TModelDetail(in);
    }
}
