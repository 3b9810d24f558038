/* Stand-in for the host integration server's API: UDDI v3 client, the save_service request. */
package com.centrasite.uddiv3.client;

public class SaveService {
    private String authInfo;
    private BusinessService[] businessService = new BusinessService[0];
    public SaveService() { }
    public String getAuthInfo() { return authInfo; }
    public void setAuthInfo(String authInfo) { this.authInfo = authInfo; }
    public BusinessService[] getBusinessService() { return businessService; }
    public void setBusinessService(BusinessService[] s) { businessService = s == null ? new BusinessService[0] : s; }
}
