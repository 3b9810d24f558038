/*
 * Holds one relationship as three strings, name, relatedTo and type, and converts it to and from
 * IData under the keys in the three constants. The Values methods and the deprecated IDataPortable
 * methods all pass through setIData and getIData, so every form shares one key layout.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

public class BusinessObjectRelationshipData implements ValuesCodable, IDataPortable, IDataCodable {
	
	/**
	 * These keys are used both for reading and for writing, so renaming one changes both
	 * directions.
	 */
	public static final String NAME = "name";
	public static final String RELATED_TO = "relatedTo";
	public static final String TYPE = "type";
	
	private String name;
	private String relatedTo;
	private String type;
	
	/**
	 * A null iData leaves every field null.
	 */
	public BusinessObjectRelationshipData(IData iData) {
		if(iData == null) {
			return;
		}
		
		IDataCursor cursor = iData.getCursor();
		
		this.name = IDataUtil.getString(cursor, NAME);
		this.relatedTo = IDataUtil.getString(cursor, RELATED_TO);
		this.type = IDataUtil.getString(cursor, TYPE);
		
		// The cursor is released once the three reads are done.
		cursor.destroy();
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRelatedTo() {
		return relatedTo;
	}
	
	public void setRelatedTo(String relatedTo) {
		this.relatedTo = relatedTo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Kept for IDataPortable and delegates to getIData.
	 */
	@Deprecated
	@Override
	public IData getAsData() {
		return (getIData());
	}

	@Deprecated
	@Override
	public void setFromData(IData data) {
		setIData(data);
	}

	@Override
	public void setValues(Values values) {
		// A null Values leaves the current fields unchanged.
		if(values == null) {
			return;
		}
		
		IData data = values.getIData();
		setIData(data);
	}

	@Override
	public Values getValues() {
		IData data = getIData();
		return Values.use(data);
	}

	/**
	 * Unlike the constructor, this expects idata to be non-null.
	 */
	@Override
	public void setIData(IData idata) {
		IDataCursor cursor = idata.getCursor();
		
		// Each field is overwritten, so a key missing from idata sets that field to null rather
		// than keeping its old value.
		this.name = IDataUtil.getString(cursor, NAME);
		this.relatedTo = IDataUtil.getString(cursor, RELATED_TO);
		this.type = IDataUtil.getString(cursor, TYPE);
		
		cursor.destroy();		
	}

	@Override
	public IData getIData() {
		// All three keys are always written, even when null.
		IDataMap map = new IDataMap();
		map.put(NAME, name);
		map.put(RELATED_TO, relatedTo);
		map.put(TYPE, type);
		
		
		return map.getIData();
	}

}
