/* Stand-in for the host integration server's API: UDDI v3 client, a registry connection; this stand-in keeps what is saved in memory and returns it. */
package com.centrasite.uddiv3.client.commons.api;

import com.centrasite.uddiv3.client.BusinessService;
import com.centrasite.uddiv3.client.DispositionReport;
import com.centrasite.uddiv3.client.DispositionReportFaultMessage;
import com.centrasite.uddiv3.client.ErrInfo;
import com.centrasite.uddiv3.client.Result;
import com.centrasite.uddiv3.client.TModel;
import com.centrasite.uddiv3.client.UDDI_Inquiry_SoapService;
import com.centrasite.uddiv3.client.UDDI_Publication_SoapService;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RegistryService {
    private final String authToken = "authtoken:" + UUID.randomUUID();
    private final Map<String, BusinessService> services = new ConcurrentHashMap<>();
    private final Map<String, TModel> tModels = new ConcurrentHashMap<>();

    public RegistryService() { }

    public String getAuthToken() { return authToken; }
    public UDDI_Inquiry_SoapService getInquirySoapService() { return new UDDI_Inquiry_SoapService(this); }
    public UDDI_Publication_SoapService getPublishSoapService() { return new UDDI_Publication_SoapService(this); }

    public static DispositionReportFaultMessage fault(int errno, String code, String text) {
        return new DispositionReportFaultMessage(text, new DispositionReport(new Result(errno, new ErrInfo(code, text))));
    }

    public void checkAuth(String token) throws DispositionReportFaultMessage {
        if (token != null && !authToken.equals(token)) throw fault(10150, "E_authTokenRequired", "Invalid auth token");
    }

    public BusinessService getService(String key) { return key == null ? null : services.get(key); }

    /** Keeps the service; a service without a key gets one. */
    public void putService(BusinessService s) {
        if (s.getServiceKey() == null || s.getServiceKey().isEmpty()) s.setServiceKey("uddi:" + UUID.randomUUID());
        services.put(s.getServiceKey(), s);
    }

    public TModel getTModel(String key) { return key == null ? null : tModels.get(key); }

    /** Keeps the tModel; a tModel without a key gets one. */
    public void putTModel(TModel t) {
        if (t.getTModelKey() == null || t.getTModelKey().isEmpty()) t.setTModelKey("uddi:" + UUID.randomUUID());
        tModels.put(t.getTModelKey(), t);
    }
}
