/*
 * Holds a definition path, its candidate type names and an IN or OUT context, and renders them as
 * an IData record.
 */
package com.zallador.cloudstreams.metadata;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class DefinitionInfo {
	String path;
	String[] type;
	CONTEXT context;
	
	
	public enum CONTEXT {
		IN,
		OUT;
	}

	/**
	 * context must be exactly "IN" or "OUT"; any other text makes CONTEXT.valueOf throw
	 * IllegalArgumentException, and null makes it throw NullPointerException.
	 */
	public DefinitionInfo(String path, String[] type, String context) {
		this.path = path;
		this.type = type;
		this.context = CONTEXT.valueOf(context);
	}

	
	/**
	 * The first candidate type is treated as the default; null when the array is null or empty.
	 */
	public String getDefaultType() {
		if (type == null || type.length < 1) {
			return null;
		}
		
		return type[0];
	}
	
	public IData toIData() {
		IData definitionInfo = IDataFactory.create();
		IDataCursor cursor = definitionInfo.getCursor();
		IDataUtil.put(cursor, "path", path);
		IDataUtil.put(cursor, "context", context.toString());
		IDataUtil.put(cursor, "type", type);
		cursor.destroy();
		return definitionInfo;
	}

}
