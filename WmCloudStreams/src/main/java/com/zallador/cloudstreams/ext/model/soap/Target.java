/*
 * Holds the content, type and document reference of a mapping's target, like Source plus one extra
 * key. In setIData, content and type use the three-argument read and only documentRef passes its
 * current value, so content is read differently here than in Source.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class Target {

    private String content;
    private String type;
    private String documentRef;

    public void setIData(IData pipeline) throws ValidationException {
        IDataMap map = new IDataMap(pipeline);
        content = ValidationsUtil.getString(map, "content", "content");
        type = ValidationsUtil.getString(map, "type", "type");
        documentRef = ValidationsUtil.getString(map, "documentRef", "documentRef",
            this.documentRef);
    }

    /**
     * Returns a new IData with all three keys, named as setIData reads them, so a Target can be
     * written out and read back.
     */
    public IData getIData() {
        IDataMap map = new IDataMap();
        Util.mapPut(map, "content", content);
        Util.mapPut(map, "type", type);
        Util.mapPut(map, "documentRef", documentRef);
        return map.getIData();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDocumentRef() {
        return documentRef;
    }

    public void setDocumentRef(String documentRef) {
        this.documentRef = documentRef;
    }

}
