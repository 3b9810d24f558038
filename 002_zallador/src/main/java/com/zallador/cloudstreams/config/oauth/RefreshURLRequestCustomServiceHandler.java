/*
 * Runs a named custom service to refresh an OAuth access token, as the ESB branch of
 * OauthV20AccessDetails.refresh does. The constructor stores the service and its input; invoke
 * first checks that the service exists and implements the refresh specification, then runs it and
 * replaces the held data with its output. getCustomServiceData therefore returns the input before
 * invoke and the service's output after it.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;

public class RefreshURLRequestCustomServiceHandler {

    /**
     * Full name that the custom service's specification must match exactly, or validate rejects
     * it.
     */
    private static final String LOOKUP_SPEC_OAUTHREFRESH = "wm.cloudstreams.service.common.lookup.specs:oauthTokenRefreshServiceSpec";

    RefreshURLRequestCustomService customService;
    IData customServiceData;

    public RefreshURLRequestCustomServiceHandler(RefreshURLRequestCustomService customService, IData customServiceInput) {
        this.customService = customService;
        this.customServiceData = customServiceInput;
    }

    /**
     * Throws instead of returning false, so invoke's false branch is never reached; only the
     * specification mismatch is also logged.
     */
    private boolean validate() throws Exception {

        NSNode node = Namespace.current().getNode(this.customService.getServiceName());
        if (null == node || !(node instanceof NSService)) {
            throw new Exception(ICloudStreamsLogger.CORE_LOG_RES.newMessage("0103.0077", new String[]{ this.customService.getServiceName() }).getMessage());
        } else {
            NSService serviceNode = (NSService) node;
            NSName serviceSpec = serviceNode.getSpecification();
            String serviceSpecName = (null != serviceSpec) ? serviceSpec.getFullName() : null;
            if (null == serviceSpecName || !LOOKUP_SPEC_OAUTHREFRESH.equals(serviceSpecName)) {
                String exceptionMsg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0103.0078", new String[]{ this.customService.getServiceName(), LOOKUP_SPEC_OAUTHREFRESH }).getMessage();
                ICloudStreamsLogger.coreLogger.error("0103.0078", new String[]{ this.customService.getServiceName(), LOOKUP_SPEC_OAUTHREFRESH });
                throw new Exception(exceptionMsg);
            }
        }

        return true;
    }

    protected void invoke() throws Exception {

        if (this.validate()) {
            // The caller's state is saved so it can be put back once the service has run.
            InvokeState previousState = InvokeState.getCurrentState();
            InvokeState invState = InvokeState.create();
            // Access checking is turned off only for this invocation.
            invState.setCheckAccess(false);
            InvokeState.setCurrentState(invState);
            try {
                this.customServiceData = Service.doInvoke(NSName.create(this.customService.getServiceName()), this.customServiceData);
            } finally {
                // Restored in finally so a failing service does not leave the access-check-free
                // state current.
                InvokeState.setCurrentState(previousState);
            }
        }

    }

    public IData getCustomServiceData() {
        return customServiceData;
    }
}
