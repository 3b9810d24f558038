/*
 * Holds one mapping entry read from IData: a target name and document reference, a source value,
 * the map type of each side, an IN or OUT context, and required and fixed flags, plus the REST or
 * SOAP source type the caller passes in. All parsing happens once, in the constructor through
 * init, and the getters only read the resulting fields.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class MappingsModel {

	public enum SOURCE {
		REST,
		SOAP
	}

	public enum CONTEXT {
		IN,
		OUT
	}

	private String documentRefName;
	private String name;
	private String value;
	private SOURCE type;
	private CONTEXT context;
	private String sourceMapType;
	private String targetMapType;
	private boolean isRequired;
	private boolean isFixed;

	public MappingsModel(IData input, SOURCE type) {
		this.type = type;
		init(input);
	}

	private void init(IData input) {
		// With a null input every field stays at its default, and only type is set.
		if (input == null) {
			return;
		}
		IDataCursor mapcursor = input.getCursor();

		IData targetIData = IDataUtil.getIData(mapcursor, "target");
		if (targetIData != null) {
			IDataCursor targetCursor = targetIData.getCursor();
			targetMapType = IDataUtil.getString(targetCursor, "type");
			name = IDataUtil.getString(targetCursor, "content");
			documentRefName = IDataUtil.getString(targetCursor, "documentRef");

			// The source is read only inside the target branch and has no null check, so input
			// that carries a target must also carry a source.
			IData sourceIData = IDataUtil.getIData(mapcursor, "source");
			IDataCursor sourceCursor = sourceIData.getCursor();
			sourceMapType = IDataUtil.getString(sourceCursor, "type");
			value = IDataUtil.getString(sourceCursor, "content");
			sourceCursor.destroy();

			targetCursor.destroy();
		}

		String context = IDataUtil.getString(mapcursor, "context");
		if (!StringUtil.isEmpty(context)) {
			// valueOf needs the exact constant name, IN or OUT; lower-case or any other text
			// throws IllegalArgumentException, and an empty context leaves the field null.
			this.context =  CONTEXT.valueOf(context);
		}
		isRequired = IDataUtil.getBoolean(mapcursor, "isRequired");
		isFixed = IDataUtil.getBoolean(mapcursor, "isFixed");

		mapcursor.destroy();

	}

	public String getDocumentRefName() {
		return documentRefName;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	public String getType() {
		// Returns the enum name, for example REST; the source type given to the constructor must
		// not be null, or this call fails.
		return this.type.name();
	}

	public boolean isRequired() {
		return isRequired;
	}

	public boolean isFixed() {
		return isFixed;
	}

	public String getSourceMapType() {
		return sourceMapType;
	}

	public String getTargetMapType() {
		return targetMapType;
	}

	public CONTEXT getContext() {
		return this.context;
	}

}
