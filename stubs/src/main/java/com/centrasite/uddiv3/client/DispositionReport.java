/* Stand-in for the host integration server's API: UDDI v3 client, a disposition report (the errors of a call). */
package com.centrasite.uddiv3.client;

public class DispositionReport implements java.io.Serializable {
    private final Result[] result;
    public DispositionReport(Result... result) { this.result = result; }
    public Result[] getResult() { return result; }
}
