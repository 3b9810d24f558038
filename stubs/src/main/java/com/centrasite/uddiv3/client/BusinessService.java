/* Stand-in for the host integration server's API: UDDI v3 client, a business service. */
package com.centrasite.uddiv3.client;

public class BusinessService implements java.io.Serializable {
    private String serviceKey, businessKey;
    private CategoryBag categoryBag;
    public String getServiceKey() { return serviceKey; }
    public void setServiceKey(String serviceKey) { this.serviceKey = serviceKey; }
    public String getBusinessKey() { return businessKey; }
    public void setBusinessKey(String businessKey) { this.businessKey = businessKey; }
    public CategoryBag getCategoryBag() { return categoryBag; }
    public void setCategoryBag(CategoryBag categoryBag) { this.categoryBag = categoryBag; }
}
