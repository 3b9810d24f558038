/* Stand-in for the host integration server's API: UDDI v3 client, the save_tModel request. */
package com.centrasite.uddiv3.client;

public class SaveTModel {
    private String authInfo;
    private TModel[] tModel = new TModel[0];
    public SaveTModel() { }
    public String getAuthInfo() { return authInfo; }
    public void setAuthInfo(String authInfo) { this.authInfo = authInfo; }
    public TModel[] getTModel() { return tModel; }
    public void setTModel(TModel[] t) { tModel = t == null ? new TModel[0] : t; }
}
