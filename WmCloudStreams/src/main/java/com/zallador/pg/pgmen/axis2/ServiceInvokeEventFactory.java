package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.pgmen.PgMenConstants;

/**
 * Creates sample {@link ServiceInvokeEvent} instances with fixed test values.
 */
public class ServiceInvokeEventFactory implements PgMenConstants {
    public static final String ERROR_MESSAGE = "test exception";

    /**
     * @param inServiceName the name of the service
     * @param inErrorFlag true if an error occurred
     * @return the vanilla service invocation event
     */
    public static ServiceInvokeEvent createVanillaSIE(String inServiceName, boolean inErrorFlag) {
        // Offsets of 25, 20, 15 and 10 ms before now give request 5 ms, response 5 ms and total 15
        // ms.
        return createVanillaSIE(inServiceName, inErrorFlag, 25, 20, 15, 10);
    }

    /**
     * @param inServiceName the name of the service
     * @param inErrorFlag if true the event will carry a service fault
     * @param inElapsedReqInMillis millis before now at which the request entered
     * @param inElapsedReqOutMillis millis before now at which the request left
     * @param inElapsedRespInMillis millis before now at which the response entered
     * @param inElapsedRespOutMillis millis before now at which the response left (ignored on error)
     * @return the vanilla service invocation event
     */
    public static ServiceInvokeEvent createVanillaSIE(String inServiceName, boolean inErrorFlag, int inElapsedReqInMillis,
            int inElapsedReqOutMillis, int inElapsedRespInMillis, int inElapsedRespOutMillis) {

        ServiceInvokeEvent returnEvent = new ServiceInvokeEvent(inServiceName);

        returnEvent.setOperationName("YearsOfService");
        returnEvent.setConsumer("AVS");
        returnEvent.setSessionId("MyCookieSessionID");
        returnEvent.setConsumerIP("10.128.81.32");
        // No client details are set, so the key goes into the plain field.
        returnEvent.setCollectionKey("AddTestCustomer");
        returnEvent.setUsername("Administrator");

        // demonstrating fault handling
        returnEvent.setServiceFault(inErrorFlag);

        long nowMillis = System.currentTimeMillis();
        returnEvent.setRequestInMillis(nowMillis - inElapsedReqInMillis);
        returnEvent.setRequestOutMillis(nowMillis - inElapsedReqOutMillis);
        returnEvent.setResponseInMillis(nowMillis - inElapsedRespInMillis);
        // On error the response leaves at now, so with the defaults the response takes 15 ms, the
        // total 25 ms and local processing 20 ms.
        int tm = (inErrorFlag ? 0 : inElapsedRespOutMillis);
        returnEvent.setResponseOutMillis(nowMillis - tm);

        if (inErrorFlag) {
            Exception err = new Exception(ERROR_MESSAGE);
            // Message and trace are still empty, so setFaultReason fills them from this exception,
            // giving the message "test exception".
            returnEvent.setFaultReason(err);
            returnEvent.setFaultCode("8888");
        }

        return returnEvent;
    }

}
