package com.zallador.cloudstreams.plm;

import com.zallador.cloudstreams.cdk.lifecycle.api.service.ServiceInfo;
import com.zallador.cloudstreams.cdk.lifecycle.api.service.ServiceLifecycleHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The service lifecycle handler that the test provider's SOAP service names: records the calls it gets. */
public class MetaTestServiceHandler extends ServiceLifecycleHandler {
    static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public MetaTestServiceHandler(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }

    @Override
    public void preLoad(ServiceInfo config) {
        CALLS.add("preLoad " + config.getDocumentsNS());
    }

    @Override
    public void postLoad(ServiceInfo config) {
        CALLS.add("postLoad " + config.getDocumentsNS());
    }
}
