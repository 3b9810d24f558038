/*
 * Holds a single name/value attribute of a business object as two strings stored under the keys
 * "name" and "value". Every conversion path goes through getIData and setIData: IData, Values and
 * the legacy data calls.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

public class BusinessObjectAttribute implements ValuesCodable, IDataPortable, IDataCodable{

    public static final String NAME = "name";
    public static final String VALUE = "value";
    
    private String name;
    private String value;
    
    
    /**
     * A null document leaves both fields null instead of failing.
     */
    public BusinessObjectAttribute(IData iData) {
        if (iData == null)
            return;
        
        this.name = ValuesEmulator.getString(iData, NAME);
        this.value = ValuesEmulator.getString(iData, VALUE);
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public IData getIData() {
        // Builds a new document on each call and writes both keys, including null values.
        IDataMap map = new IDataMap();
        map.put(NAME, this.name);
        map.put(VALUE, this.value);
        return map.getIData();
    }

    @Override
    public void setIData(IData data) {
        // Overwrites both fields from the given document, unlike the constructor, which does not
        // check for null.
        this.name = ValuesEmulator.getString(data, NAME);
        this.value = ValuesEmulator.getString(data, VALUE);
    }
    
    @Override
    public Values getValues() {
    	
        final IData data = getIData();
        return Values.use(data);
    }

    @Override
    public void setValues(final Values vals) {

        // A null Values is ignored and leaves both fields unchanged.
        if (vals == null) {
            return;
        }

        final IData data = vals.getIData();
        setIData(data);
    }
    
    @Override
    public IData getAsData() {
        return getIData();
    }
    
    @Override
    public void setFromData(IData data) {
    	setIData(data);
    }
    
}
