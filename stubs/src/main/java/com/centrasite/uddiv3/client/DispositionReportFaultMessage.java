/* Stand-in for the host integration server's API: UDDI v3 client, the fault of a failed call. */
package com.centrasite.uddiv3.client;

public class DispositionReportFaultMessage extends Exception {
    private static final long serialVersionUID = 1L;
    private final DispositionReport faultInfo;
    public DispositionReportFaultMessage(String message, DispositionReport faultInfo) { super(message); this.faultInfo = faultInfo; }
    public DispositionReport getFaultMessage() { return faultInfo; }
}
