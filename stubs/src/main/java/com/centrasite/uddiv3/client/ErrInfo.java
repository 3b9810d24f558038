/* Stand-in for the host integration server's API: UDDI v3 client, error information of a result. */
package com.centrasite.uddiv3.client;

public class ErrInfo implements java.io.Serializable {
    private final String errCode, value;
    public ErrInfo(String errCode, String value) { this.errCode = errCode; this.value = value; }
    public String getErrCode() { return errCode; }
    public String getValue() { return value; }
}
