/*
 * Content types that select IData handling, plus message-context property keys for the IData
 * metadata and the bound IData object.
 */
package com.zallador.cloudstreams.axis2.idata;

public interface IDataConstants {
    public static final String IDATA_OBJECT_CONTENT_TYPE = "application/octet+idataoref";

    public static final String IDATA_BINARY_CONTENT_TYPE = "application/x-wmidatabin";

    public static final String IDATA_OREF = "idata.oref";

    public static final String IDATA_METADATA = "idata.metadata";

}
