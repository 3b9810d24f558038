/* Stand-in for the host integration server's API: UDDI v3 client, the services of a response. */
package com.centrasite.uddiv3.client;

public class ServiceDetail implements java.io.Serializable {
    private final BusinessService[] businessService;
    public ServiceDetail(BusinessService[] businessService) { this.businessService = businessService; }
    public BusinessService[] getBusinessService() { return businessService; }
}
