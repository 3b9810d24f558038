/*
 * Holds a definition entry made of path, context, a type list and lookupType, read from and
 * written to an IData document. Metadata builds arrays of these through its abstract definition
 * helpers.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class AbstractDefinition
{

    private String path;

    private String context;

    private String[] type;

    private String lookupType;

    /**
     * All four keys are read with no default value; type is taken as a string array rather than a
     * single string.
     */
    public void setIData(IData pipeline) throws ValidationException
    {
        IDataMap map = new IDataMap(pipeline);

        this.path = ValidationsUtil.getString(map, "path", "path");

        this.context = ValidationsUtil.getString(map, "context", "context");

        this.type = (String[]) ValidationsUtil.getObject(map, "type", "type", String[].class);

        this.lookupType = ValidationsUtil.getString(map, "lookupType", "lookupType");
    }

    public IData getIData()
    {
        // Writes the same four keys that setIData reads, each through Util.mapPut.
        IDataMap map = new IDataMap();

        Util.mapPut(map, "path", this.path);

        Util.mapPut(map, "context", this.context);

        Util.mapPut(map, "type", this.type);

        Util.mapPut(map, "lookupType", this.lookupType);

        return map.getIData();
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getContext()
    {
        return context;
    }

    public void setContext(String context)
    {
        this.context = context;
    }

    public String[] getType()
    {
        return type;
    }

    public void setType(String[] type)
    {
        this.type = type;
    }
}
