/*
 * A Part that carries a single string value, with "text/plain" and InternalType.TEXT as the
 * defaults from the public constructor. setIData restores the value from "defaultValue" and then
 * "value", so a non-empty "value" wins. getIData and getAsNSRecord add a "value" entry on top of
 * what Part produces.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

public class TextPart extends Part {
    private String                 value;

    /**
     * Lets subclasses supply their own content type and internal type.
     */
    protected TextPart(String key, String type, InternalType internalType, String value) {
        super(key, type, internalType);
        this.value = value;
    }

    public TextPart(String key, String value) {
        this(key, "text/plain", InternalType.TEXT, value);
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append(super.toString()).append(" value: " + value);

        return sb.toString();
    }

    /**
     * Null input is ignored. Empty strings never overwrite the value. For example, defaultValue
     * "a" with value "b" gives "b", and defaultValue "a" with an empty value gives "a".
     */
    @Override
    public void setIData(IData partIData) {
        if (partIData != null) {
            super.setIData(partIData);

            String defaultVal = ValuesEmulator.getString(partIData, "defaultValue");
            if (defaultVal != null && !StringUtil.isEmpty(defaultVal)) {
                setValue(defaultVal);
            }

            String value = ValuesEmulator.getString(partIData, "value");
            if (value != null && !StringUtil.isEmpty(value)) {
                setValue(value);
            }
        }

    }

    /**
     * Adds the current value under "value" to the record built by Part.
     */
    @Override
    public IData getIData() {
        IData textPartIData = super.getIData();
        IDataCursor cursor = textPartIData.getCursor();
        cursor.insertAfter("value", getValue());
        cursor.destroy();
        return textPartIData;
    }

    /**
     * The "value" field is always added; its default is set only when the value is non-empty.
     */
    @Override
    public NSRecord getAsNSRecord() {
        NSRecord textRecord = super.getAsNSRecord();
        NSField valueNSField = new NSField(null, "value");
        if (this.value != null && !StringUtil.isEmpty(value)) {
            valueNSField.setDefaultValue(this.value);
        }
        textRecord.addField(valueNSField);
        return textRecord;
    }
}
