package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.PGService;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.util.ModuleUtils;

import org.apache.axis2.context.MessageContext;

public class PgMenHandlerHelper {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PgMenHandlerHelper.class,
            PGLoggingResources.LoggingFacility.MEN_RUNTIME);

    protected static final String BUNDLE_NAME = LOG_RES.bundleName();

    protected static final ClassLoader CLASS_LOADER = LOG_RES.loader();

    public static boolean isModuleEngaged(MessageContext msgCtx) {
        // checks whether the policy engine module is engaged for this MessageContext.
        return msgCtx.isEngaged(ModuleUtils.getPolicyEngineModuleName());
    }

    static String getInvocationId(MessageContext msgCtx) {
        // The id is the current thread id, so messages handled one after another on one thread
        // share it.
        return "" + Thread.currentThread().getId();
    }

    static void publishEvent(MessageContext msgCtx) {
        ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();

        // scenario shift may not have happened; error case or some other scenario.
        if (sie == null) {
            LOG_RES.logger().trace("0201.0043");
        } else if (sie.getServiceName() == null) {
            LOG_RES.logger().trace("0201.0044");
        } else if (!sie.invocationComplete()) {
            // An event is published once: a fault sent back on the request's own message context
            // completes the flows of both the request's and the response's handlers.
            LOG_RES.logger().trace("0201.0014", sie.getServiceName(), sie.getSessionId());
            PgMenFactory.getPublisher().publish(sie);
            sie.setStatePublished();
        }
    }

    public static String getJsonPayload(MessageContext msgCtx) {

        // Null when the property is absent. A value that is not a String throws
        // ClassCastException.
        if (msgCtx.getProperty("jsonString") == null)
            return null;
        return (String) msgCtx.getProperty("jsonString");
    }
}
