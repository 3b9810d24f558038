package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

/**
 * Abstraction of a Custom Parameter in CloudStreams.
 *
 */
public class CustomParameter implements ValuesCodable, IDataPortable,IDataCodable, Cloneable{

    private String name;
    private String dataType;
    private String type;
    private String defaultValue;
    private String description;
    private boolean isRequired;
    /**
     * Stays false unless a constructor, setFixed or setIData sets it.
     */
    private boolean isFixed = false;
    private boolean isCustom;
    private boolean isActive;
    private String documentRef;
    private FormatterType formatter;
    /**
     * This "path" default applies only to objects built by constructors. setIData replaces it with
     * whatever "encodingScope" holds, which is null if the key is absent.
     */
    private String encodingScope = "path";

    public FormatterType getFormatter() {
        return formatter;
    }

    public CustomParameter(){}

    /**
     * Constructor to instantiate the class attributes
     * @param name Field name
     * @param dataType Data Type(that the field refers to)
     * @param type Type
     * @param defaultValue Default value
     * @param description Description
     */
    public CustomParameter(String name, String dataType, String type,
            String defaultValue, String description) {
        super();
        this.name = name;
        this.dataType = dataType;
        this.type = type;
        this.defaultValue = defaultValue;
        this.description = description;
        isRequired = false;
        // Both flags start false, so a newly constructed parameter is neither required nor active.
        isActive = isRequired;
        isCustom = false;
    }

    /**
     * Constructor to initialize the class attributes
     * @param name Field name
     * @param dataType Data Type(that the field refers to)
     * @param type Type
     * @param defaultValue Default value
     * @param description Description
     * @param isFixed is the value fixed
     */
    public CustomParameter(String name, String dataType, String type,
            String defaultValue, String description, boolean isFixed) {
        super();
        this.name = name;
        this.dataType = dataType;
        this.type = type;
        this.defaultValue = defaultValue;
        this.description = description;
        isRequired = false;
        isActive = isRequired;
        this.isFixed = isFixed;
        isCustom = false;
    }

    /**
     * Constructor to initialize the class attributes
     * @param name Field name
     * @param dataType Data Type(that the field refers to)
     * @param type Type
     * @param defaultValue Default value
     * @param description Description
     * @param isFixed is the value fixed
     * @param encodingScope is the encoding scope
     */
    public CustomParameter(String name, String dataType, String type,
            String defaultValue, String description, boolean isFixed, String encodingScope) {
        // Runs the six-argument constructor first, then replaces its "path" default with the given
        // scope, even a null one.
        this(name, dataType, type, defaultValue, description, isFixed);
        this.encodingScope = encodingScope;
    }
    /**
     * Constructor to initialize the attributes from an IData object
     * @param iData
     */
    public CustomParameter(IData iData){
        // The IData must be non-null, because setIData calls getCursor on it without a check.
        this.setIData(iData);
    }

    /**
     * Represent Custom Parameter as IData(deprecated)
     *
     * @return The IData representation
     */
    @Deprecated
    public IData getAsData() {
        return getIData();
    }

    /**
     * Unmarshall Custom Parameter from IData(deprecated)
     *
     * @param data The IData object
     */
    @Deprecated
    public void setFromData(IData data) {
        setIData(data);
    }

    /**
     * Represent Custom Parameter as Values object
     * @return The values object of the Custom Parameter
     */
    public Values getValues(){
        IData data = getIData();
        return Values.use(data);
    }

    /**
     * Unmarshalls Custom Paramter from Values object
     * @param values The values object to pick the attributes from
     */
    public void setValues(Values values) {
        // A null Values leaves every field unchanged.
        if(values == null)
            return;
        IData data = values.getIData();
        setIData(data);
    }



    /**
     * Get the Name of the Custom Parameter field
     * @return The name of the Custom Parameter field
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the data type of the Custom Parameter field
     * @return The data Type of the Custom Parameter field
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * Get the Custom Parameter field type
     * @return The String that represents the Custom Parameter field type
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the default value of the Custom Parameter field
     * @return Default value of the Custom Parameter field
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns the description of the Custom Parameter field
     * @return The description of the Custom Parameter field
     */
    public String getDescription() {
        return description;
    }

    /***
     * Returns true if the Custom Parameter field is Required else returns false
     * @return True if the Custom Parameter field is Required else returns false
     */
    public boolean isRequired() {
        return isRequired;
    }

    /***
     * Set the Required property of the Custom Parameter field
     * @param isRequired true if Required else false
     */
    public void setRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    /**
     * Set the Name of the Custom Parameter field
     * @param name The Name of the Custom Parameter field
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the data type of the Custom Parameter field
     * @param dataType The data type of the Custom Parameter field
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Sets the Custom Parameter field type
     * @param type The Custom Parameter field type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Set the default value of the Custom Parameter field
     * @param defaultValue Default value
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Set the description of the Custom Parameter field
     * @param description The description of the Custom Parameter field
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Creates and returns a clone of the CustomParameter instance
     */
    @Override
    public Object clone(){
        try{
            // This is a shallow copy. The clone shares the same FormatterType instance as the
            // original, so changing one's formatter changes the other's. Because this class
            // implements Cloneable, the catch branch is not reached from here.
            return super.clone();
        }catch(CloneNotSupportedException e){
            return null;
        }
    }

    /**
     * Returns true if the Custom Parameter field is Active else returns false
     * @return True if the Custom Parameter field is Active else returns false
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Set the Active property of the Custom Parameter field
     * @param isActive The Active property of the Custom Parameter field
     */
    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * Gets the Document Reference of the Custom Parameter field
     * @return The Document Reference of the Custom Parameter field
     */
    public String getDocumentRef() {
        return documentRef;
    }

    /**
     * Set the Document Reference of the Custom Parameter field
     * @param documentRef The Document Reference of the Custom Parameter field
     */
    public void setDocumentRef(String documentRef) {
        this.documentRef = documentRef;
    }

    /**
     * Set the formatter of the Custom Parameter field
     * @param idata The formatter in IData format; ignored if null
     */
    public void setFormatter(IData idata) {
        // A null argument keeps the current formatter. When setIData finds no "formatter" key, the
        // previously held formatter survives, unlike every other field, which is overwritten.
        if(idata == null)
            return;
        formatter = new FormatterType();
        formatter.fromIData(idata);
    }

    /**
     * Returns true if the Custom Parameter value is fixed else returns False
     * @return The Boolean value if the Custom Parameter value is fixed
     */
    public boolean isFixed() {
        return isFixed;
    }

    /**
     * Set the fixed property of the Custom Parameter
     * @param isFixed The boolean value that sets fixed property of the Custom Parameter
     */
    public void setFixed(boolean isFixed) {
        this.isFixed = isFixed;
    }

    /**
     * Returns true if the Custom Parameter field is Custom else returns False
     * @return The Boolean value if the Custom Parameter value is Custom
     */
    public boolean isCustom() {
        return isCustom;
    }

    /**
     * Set the custom property of the Custom Parameter
     * @param isCustom The boolean value that sets custom property of the Custom Parameter
     */
    public void setCustom(boolean isCustom) {
        this.isCustom = isCustom;
    }

    /**
     * @return the encodingScope
     */
    public String getEncodingScope() {
        return encodingScope;
    }

    /**
     * @param encodingScope the encodingScope to set
     */
    public void setEncodingScope(String encodingScope) {
        this.encodingScope = encodingScope;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.wm.util.coder.IDataCodable#setIData(com.wm.data.IData)
     */
    @Override
    public void setIData(IData idata) {
        // Every field except formatter is reassigned from the map, so a missing string key sets
        // that field to null. The booleans are read back from the "true"/"false" strings that
        // getIData writes.
        IDataCursor cursor = idata.getCursor();
        name = IDataUtil.getString(cursor, "name");
        dataType = IDataUtil.getString(cursor, "dataType");
        type = IDataUtil.getString(cursor, "type");
        defaultValue = IDataUtil.getString(cursor, "defaultValue");
        description = IDataUtil.getString(cursor, "description");
        isRequired = IDataUtil.getBoolean(cursor, "isRequired");
        isActive = IDataUtil.getBoolean(cursor, "isActive");
        documentRef = IDataUtil.getString(cursor, "documentRef");
        isFixed = IDataUtil.getBoolean(cursor, "isFixed");
        isCustom= IDataUtil.getBoolean(cursor, "isCustom");
        encodingScope= IDataUtil.getString(cursor, "encodingScope");
        // The formatter goes through setFormatter, so it is replaced only when the map actually
        // holds one.
        setFormatter(IDataUtil.getIData(cursor, "formatter"));
        cursor.destroy();

    }

    /*
     * (non-Javadoc)
     * @see com.wm.util.coder.IDataCodable#getIData()
     */
    @Override
    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        IDataUtil.put(cursor, "name", name);
        IDataUtil.put(cursor, "dataType", dataType);
        IDataUtil.put(cursor, "type", type);
        IDataUtil.put(cursor, "defaultValue", defaultValue);
        IDataUtil.put(cursor, "description", description);
        // The flags are stored as "true"/"false" text, not Boolean objects. setIData reads them
        // back with getBoolean.
        IDataUtil.put(cursor, "isRequired", String.valueOf(isRequired));
        IDataUtil.put(cursor, "isActive", String.valueOf(isActive));
        IDataUtil.put(cursor, "isFixed", String.valueOf(isFixed));
        IDataUtil.put(cursor, "isCustom", String.valueOf(isCustom));
        // The scope is stored as is, so a null scope reads back as null after a round trip.
        IDataUtil.put(cursor, "encodingScope", encodingScope);
        // documentRef and formatter are left out when null, so the map has no key for them rather
        // than a null value.
        if(documentRef != null)
            IDataUtil.put(cursor, "documentRef", documentRef);
        if(formatter != null)
            IDataUtil.put(cursor, "formatter", formatter.toIData());
        cursor.destroy();
        return data;
    }
}
