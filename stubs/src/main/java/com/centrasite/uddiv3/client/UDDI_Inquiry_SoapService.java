/* Stand-in for the host integration server's API: UDDI v3 client, the inquiry calls (answered from what was saved in the registry). */
package com.centrasite.uddiv3.client;

import com.centrasite.uddiv3.client.commons.api.RegistryService;
import java.util.ArrayList;
import java.util.List;

public class UDDI_Inquiry_SoapService {
    private final RegistryService registry;

    public UDDI_Inquiry_SoapService(RegistryService registry) { this.registry = registry; }

    /** The saved services by key; an unknown key is E_invalidKeyPassed (10210). */
    public ServiceDetail get_serviceDetail(GetServiceDetail request) throws DispositionReportFaultMessage {
        registry.checkAuth(request.getAuthInfo());
        List<BusinessService> found = new ArrayList<>();
        for (String key : request.getServiceKey()) {
            BusinessService s = registry.getService(key);
            if (s == null) throw RegistryService.fault(10210, "E_invalidKeyPassed", "Unknown service key: " + key);
            found.add(s);
        }
        return new ServiceDetail(found.toArray(new BusinessService[0]));
    }
}
