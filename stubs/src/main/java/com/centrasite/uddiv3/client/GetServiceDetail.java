/* Stand-in for the host integration server's API: UDDI v3 client, the get_serviceDetail request. */
package com.centrasite.uddiv3.client;

public class GetServiceDetail {
    private String authInfo;
    private String[] serviceKey = new String[0];
    public GetServiceDetail() { }
    public String getAuthInfo() { return authInfo; }
    public void setAuthInfo(String authInfo) { this.authInfo = authInfo; }
    public String[] getServiceKey() { return serviceKey; }
    public void setServiceKey(String[] serviceKey) { this.serviceKey = serviceKey == null ? new String[0] : serviceKey; }
}
