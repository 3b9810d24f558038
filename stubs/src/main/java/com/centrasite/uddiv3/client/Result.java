/* Stand-in for the host integration server's API: UDDI v3 client, a result of a disposition report. */
package com.centrasite.uddiv3.client;

public class Result implements java.io.Serializable {
    private final int errno;
    private final ErrInfo errInfo;
    public Result(int errno, ErrInfo errInfo) { this.errno = errno; this.errInfo = errInfo; }
    public int getErrno() { return errno; }
    public ErrInfo getErrInfo() { return errInfo; }
}
