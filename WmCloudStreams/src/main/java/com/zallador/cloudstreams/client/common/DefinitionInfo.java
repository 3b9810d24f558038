package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Contains basic information about a service or trigger definition element:
 * its path within the document, its possible types and whether it belongs
 * to the input or the output.
 */
public class DefinitionInfo
{
	public enum CONTEXT
	{
		IN, OUT
	};

	String path;
	String[] type;
	CONTEXT context; 


	/**
	 * Builds the definitionInfo from the passed IData.
	 * 
	 * @param idata
	 */
	public DefinitionInfo(IData idata)
	{
		setIData(idata);
	}
	
	public DefinitionInfo(String path, String[] type,String context)
	{
		this.path = path;
		this.type = type;
		// context must be exactly "IN" or "OUT". valueOf throws IllegalArgumentException for any
		// other text and NullPointerException for null.
		this.context = CONTEXT.valueOf(context);
	}

	
	public CONTEXT getContext()
	{
		return this.context;
	}

	public String getPath()
	{
		return this.path;
	}
		
	public String getDefaultType()
	{
		// The first listed type is the default. A null or empty array has no default.
		if(this.type == null || this.type.length < 1)
		{
			return null;
		}
		else{
			return this.type[0];
		}
	}

	/**
	 * @return the IData
	 */
	public IData toIData()
	{
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		IDataUtil.put(cursor, "path", path);
		// The enum name is written so that CONTEXT.valueOf can restore it in setIData.
		IDataUtil.put(cursor, "context", context != null ? context.toString() : null);
		IDataUtil.put(cursor, "type", type);
		
		cursor.destroy();
		return data;
	}


	/**
	 * @param idata
	 */
	private void setIData(IData idata)
	{
		if(idata==null)
			return;		
		IDataCursor cursor = idata.getCursor();
		path = IDataUtil.getString(cursor, "path");
		String contextString = IDataUtil.getString(cursor, "context");
		// A missing context stays null. An unrecognised string throws IllegalArgumentException.
		if(contextString!=null)
			context = CONTEXT.valueOf(contextString);
		type = IDataUtil.getStringArray(cursor, "type");
		cursor.destroy();	
	}


}
