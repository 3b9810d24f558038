/*
 * Describes one header by its namespaced name, active, mandatory and fixed flags, and a default
 * value of any type. Instances convert to and from IData, and the Values and deprecated data
 * methods all route through getIData and setIData. getDefaultValueAt can look up a nested part of
 * a default value that is itself an IData.
 */
package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

public class CustomHeader implements ValuesCodable, IDataPortable, IDataCodable {

    private String nsName; // namespaced headername
    private boolean active, mandatory;
    private Object defaultValue;
    /**
     * Only setFixed and setIData change this flag, so every constructor except the IData one
     * leaves it false.
     */
    private boolean fixed=false;
    
    public CustomHeader() {
        super();
    }

    public CustomHeader(String nsName) {
        this.nsName = nsName;
    }

    public CustomHeader(String nsName, boolean active, boolean mandatory, Object defaultValue) {
        this.nsName = nsName;
        this.active = active;
        this.mandatory = mandatory;
        this.defaultValue = defaultValue;
    }

    /**
     * Delegates to setIData, so a null iData fails at getCursor.
     */
    public CustomHeader(IData iData) {
       this.setIData(iData);
    }

	@Deprecated
	@Override
	public IData getAsData() {
		return this.getIData();
	}

    @Deprecated
	@Override
	public void setFromData(IData data) {
    	this.setIData(data);
	}

    @Override
	public Values getValues() {
		final IData data = this.getIData();
		return Values.use(data);
	}

    /**
     * A null values leaves every field unchanged instead of clearing it.
     */
    @Override
    public void setValues(Values values) {
		if (values == null) {
			return;
		}
		final IData data = values.getIData();
		this.setIData(data);						
	}

    public String getNsName() {
        return nsName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Uses path only when the default is an IData, resolving it with IDataWmPathProcessor.getNode.
     * For any other type the whole default is returned and path is ignored, so a String default
     * "abc" yields "abc" for every path.
     */
    public Object getDefaultValueAt(String path) {
    	if(defaultValue instanceof IData){
    		return IDataWmPathProcessor.getNode((IData)defaultValue, path);
    	}
        return defaultValue;
    }

    //CHECKSTYLE:OFF
    public boolean isActive() {
        return active;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isFixed() {
        return fixed;
    }
    //CHECKSTYLE:ON

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setNsName(String nsName) {
        this.nsName = nsName;
    }

	@Override
	public void setIData(IData idata) {
       IDataCursor cursor = idata.getCursor();
       this.nsName = IDataUtil.getString(cursor, "nsName");
       this.active = IDataUtil.getBoolean(cursor, "active");
	   this.mandatory = IDataUtil.getBoolean(cursor, "mandatory");
	   // Read with the untyped get so the stored object, IData or otherwise, is kept as it was
	   // written by getIData.
	   this.defaultValue = IDataUtil.get(cursor, "defaultValue");
	   this.fixed = IDataUtil.getBoolean(cursor, "fixed");
       cursor.destroy();
	}

	@Override
	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		IDataUtil.put(cursor, "nsName", nsName);
		// Flags are written as the strings "true"/"false", which setIData reads back with
		// getBoolean.
		IDataUtil.put(cursor, "active", Boolean.toString(active));
		IDataUtil.put(cursor, "mandatory", Boolean.toString(mandatory));
		IDataUtil.put(cursor, "defaultValue", defaultValue);
		IDataUtil.put(cursor, "fixed", Boolean.toString(fixed));
		cursor.destroy();
		return data;
	}
}
