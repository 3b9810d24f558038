/*
 * A multipart part whose payload is an input stream plus an optional file name, built on Part.
 * getIData and getAsNSRecord append "value" and "filename" to what the base part produces.
 * setIData reads them back after the base part has read its own keys.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.io.InputStream;

public class FilePart extends Part {
	InputStream value;
	String filename;


	protected FilePart(String key, String type, InternalType internalType, InputStream value) {
		super(key, type, internalType);
		this.value = value;
	}

	public FilePart(String key, String type, InputStream value) {
		this(key, type, InternalType.FILE, value);
	}

	public InputStream getValue() {
		return value;
	}

	public void setValue(InputStream value) {
		this.value = value;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString()).append(" FileName: " + this.filename);
		return sb.toString();
	}

	@Override
	public IData getIData(){
		IData filePartIData = super.getIData();
		IDataCursor cursor = filePartIData.getCursor();
		cursor.insertAfter("value", getValue());
		cursor.insertAfter("filename", getFilename());
		cursor.destroy();
		return filePartIData;
	}

	@Override
	public void setIData(IData partIData) {
		if (partIData != null){
			super.setIData(partIData);
			// the stream value, when present, is applied to this part
			Object streamVal = ValuesEmulator.get(partIData, "value");
			// instanceof is false for null, so a missing or non-stream value keeps the current
			// stream.
			if (streamVal instanceof InputStream) {
				setValue((InputStream) streamVal);
			}
			// "defaultValue" is applied before "filename", so when both are non-empty the
			// "filename" key wins. For example, defaultValue "a.txt" with filename "b.txt" leaves
			// b.txt.
			String defaultVal = ValuesEmulator.getString(partIData, "defaultValue");
			if ((defaultVal != null) && (!StringUtil.isEmpty(defaultVal))){
				setFilename(defaultVal);
			}
			String filename = ValuesEmulator.getString(partIData, "filename");
			if ((filename != null) && (!StringUtil.isEmpty(filename))){
				setFilename(filename);
			}
		}
	}

	@Override
	public NSRecord getAsNSRecord() {
		NSRecord fileRecord = super.getAsNSRecord();
		NSField value = new NSField(null, "value", 3, 0);
		fileRecord.addField(value);
		NSField fileNameNSField = new NSField(null, "filename");
		// The file name becomes the field's default value, which setIData reads back as the file
		// name through the "defaultValue" key.
		if (!StringUtil.isEmpty(filename)) {
			fileNameNSField.setDefaultValue(filename);
		}
		fileRecord.addField(fileNameNSField);
		return fileRecord;
	}
}
