/*
 * Describes one HTTP header: its name, flags for active, mandatory and fixed, and a default that
 * is either a plain value or a nested IData document. getIData and setIData map these to IData
 * under keys named after the fields, and getValues, setValues, getAsData and setFromData all route
 * through that pair.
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

/**
 * A Custom HTTP-Header definition. The default value is either a plain value or an IData document.
 */
public class CustomHeader implements ValuesCodable,IDataPortable,IDataCodable
{	
	private String nsName;
	private boolean active;
	private boolean mandatory;
	private Object defaultValue;
	/**
	 * Starts false whichever constructor is used; only setFixed or setIData changes it.
	 */
	private boolean fixed = false;
	
	public CustomHeader()
	{		
	}

	public CustomHeader(String nsName)
	{
		this.nsName = nsName;
	}
	
	public CustomHeader(String nsName, boolean active, boolean mandatory, Object defaultValue)
	{
		this.nsName = nsName;
		this.active = active;
		this.mandatory = mandatory;
		this.defaultValue = defaultValue;
	}

   @Deprecated 
   public IData getAsData() {return getIData();}
   @Deprecated
   public void setFromData(IData data) {setIData(data);}
   
   @Override
   public Values getValues()
   {
      IData data = getIData();
      return Values.use(data);

   }
   @Override
   public void setValues(Values values)
   {
      // A null Values leaves every field untouched.
      if (values == null)
         return;

      IData data = values.getIData();
      setIData(data);
   }
	
	public String getNsName()
	{
		return nsName;
	}

	public Object getDefaultValue()
	{
		return defaultValue;
	}
	
	/**
    * @return the value digged out with the path.
    */
	public Object getDefaultValueAt(String path)
	{
	   // A path is only resolved when the default is an IData; for a plain default such as the
	   // string "gzip", every path, null included, returns "gzip" unchanged.
	   if (defaultValue instanceof IData)
         return IDataWmPathProcessor.getNode((IData)defaultValue, path);
	   else
	      return defaultValue;
	}

	public boolean isActive()
	{
		return active;
	}
	public boolean isMandatory()
	{
		return mandatory;
	}
	
	
	public boolean isFixed()
	{
		return fixed;
	}

	public void setFixed(boolean fixed)
	{
		this.fixed = fixed;
	}

	public void setMandatory(boolean mandatory)
	{
		this.mandatory = mandatory;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void setDefaultValue(Object defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public void setNsName(String nsName)
	{
		this.nsName = nsName;
	}

	@Override
	public void setIData(IData idata)
	{
	   IDataCursor cursor = idata.getCursor();
	   
	   nsName = IDataUtil.getString(cursor, "nsName");
	   active = IDataUtil.getBoolean(cursor, "active");
	   mandatory = IDataUtil.getBoolean(cursor, "mandatory");
	   // Read with IDataUtil.get rather than getString, so a nested IData default keeps its type.
	   defaultValue = IDataUtil.get(cursor, "defaultValue");
	   fixed = IDataUtil.getBoolean(cursor, "fixed");

	   cursor.destroy();
	}

	@Override
	public IData getIData()
	{
	   IData data = IDataFactory.create();
	   IDataCursor cursor = data.getCursor();
	   
	   IDataUtil.put(cursor,"nsName", nsName);
	   // The three flags are written as "true" or "false" strings, which setIData reads back with
	   // getBoolean.
	   IDataUtil.put(cursor, "active", Boolean.toString(active));
	   IDataUtil.put(cursor, "mandatory", Boolean.toString(mandatory));
	   IDataUtil.put(cursor,"defaultValue", defaultValue);
      IDataUtil.put(cursor, "fixed", Boolean.toString(fixed));
	   cursor.destroy();
	   
	   return data;
	}
	
}
