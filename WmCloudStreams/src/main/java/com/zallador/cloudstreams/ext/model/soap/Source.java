/*
 * Holds the content and type of a mapping's source and converts them to and from IData. content is
 * read with its current value as the last argument, while type uses the three-argument form.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class Source {

    private String content;
    private String type;

    public void setIData(IData pipeline) throws ValidationException {
        IDataMap map = new IDataMap(pipeline);
        content = ValidationsUtil.getString(map, "content", "content", this.content);
        type = ValidationsUtil.getString(map, "type", "type");
    }

    /**
     * Writes the same two keys that setIData reads, in a new map on each call, so the object can
     * round-trip through IData.
     */
    public IData getIData() {
        IDataMap map = new IDataMap();
        Util.mapPut(map, "content", content);
        Util.mapPut(map, "type", type);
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
}
