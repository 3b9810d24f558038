/*
 * A name and value pair attached to a field definition, read from and written to an IData document
 * under the same two keys. BusinessParams builds arrays of these from its attributes list.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class BusinessObjectAttribute
{

    private String name;

    private String value;

    /**
     * Both keys are read with no default, unlike the optional fields of BusinessParams.
     */
    public void setIData(IData pipeline) throws ValidationException
    {
        IDataMap map = new IDataMap(pipeline);

        this.name = ValidationsUtil.getString(map, "name", "name");

        this.value = ValidationsUtil.getString(map, "value", "value");
    }

    public IData getIData()
    {
        IDataMap map = new IDataMap();

        Util.mapPut(map, "name", this.name);

        Util.mapPut(map, "value", this.value);

        return map.getIData();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
