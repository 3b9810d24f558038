/* Stand-in for the host integration server's API: UDDI v3 client, the tModels of a response. */
package com.centrasite.uddiv3.client;

public class TModelDetail implements java.io.Serializable {
    private final TModel[] tModel;
    public TModelDetail(TModel[] tModel) { this.tModel = tModel; }
    public TModel[] getTModel() { return tModel; }
    public TModel getTModel(int i) { return tModel[i]; }
}
