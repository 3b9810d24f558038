/*
 * Describes one model field by its path, accepted types, input or output direction, lookup type,
 * default value and fixed flag, and copies them into an IData record with toIData.
 */
package com.zallador.cloudstreams.metadata.handler;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * This class holds the context information, path expression used in model for
 * identifying the field, field type and default types.
 * 
 *
 */
public class ResourceContextInfo {

	String path;
	String[] type;
	Context  context;
	String lookupType;
	String defaultValue;
	Boolean isFixed;

	/**
	 * isFixed is boxed from a primitive here, so toIData can call toString on it.
	 */
	ResourceContextInfo(String path, String[] type, Context context, String lookupType, String defaultValue, boolean isFixed) {
		this.path = path;
		this.type = type;
		this.context = context;
		this.lookupType = lookupType;
		this.defaultValue= defaultValue;
		this.isFixed = isFixed;
	}

	ResourceContextInfo(String path, String type, Context context, String lookupType, String defaultValue, Boolean isFixed) {
		// Wraps the single type in a one-element array, so getDefaultType returns it; a null
		// isFixed throws NullPointerException when unboxed.
		this(path, new String[] {type}, context, lookupType, defaultValue, isFixed);
	}

	public enum Context {IN, OUT};

	public String getDefaultType() {
		// The first type counts as the default; a null or empty array gives null.
		if (type != null && type.length >= 1) {
			return type[0];
		} else {
			return null;
		}
	}

	 public IData toIData() {
		  IData data = IDataFactory.create();
		  IDataCursor cursor = data.getCursor();
		  IDataUtil.put(cursor, "path", path); //$NON-NLS-1$
		  IDataUtil.put(cursor, "context", context.toString()); 
		  IDataUtil.put(cursor, "type", type); 
		  IDataUtil.put(cursor, "lookupType", lookupType); 
		  // Only defaultValue is skipped when null; the other keys are always written.
		  if (defaultValue != null) {
			  IDataUtil.put(cursor, "defaultValue", defaultValue); 
		  }
		  IDataUtil.put(cursor, "isFixed", isFixed.toString());
		  cursor.destroy();
		  return data;
	 }
}
