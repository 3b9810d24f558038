/*
 * Lists the document types of a SOAP message, as header names, one body name and fault names,
 * bound as XML elements in that order and converted to IData by toIData. The lists have no
 * setters; callers fill them through the getters, which create each list on first use.
 */
package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SOAPSignature", propOrder = {
    "headers",
    "body",
    "faults"
})
public class SOAPSignature {
    protected List<String> headers;
    protected String body;
    protected List<String> faults;

    public List<String> getHeaders() {
        if (headers == null) {
            headers = new ArrayList<String>();
        }
        return headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String value) {
        this.body = value;
    }

    public List<String> getFaults() {
        if (faults == null) {
            faults = new ArrayList<String>();
        }
        return faults;
    }

    public IData toIData() {
        IData ret = IDataFactory.create();
        IDataCursor cursor = ret.getCursor();

        // A list never fetched stays null and is left out, but one fetched and left empty is
        // written as a zero-length array, so calling getHeaders alone yields an empty
        // headerDocTypes.
        if (headers != null) {
            IDataUtil.put(cursor, "headerDocTypes", headers.toArray(new String[0]));
        }
        if (body != null) {
            IDataUtil.put(cursor, "bodyDocType", body);
        }
        if (faults != null) {
            IDataUtil.put(cursor, "faultDocTypes", faults.toArray(new String[0]));
        }

        cursor.destroy();

        return ret;
    }
}
