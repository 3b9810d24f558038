package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ParameterType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ParameterType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="formatter" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}FormatterType" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="isRequired" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="style" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="defaultValue" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="dataType" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="documentRef" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="isFixed" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="encodingScope" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParameterType", propOrder = {
    "description",
    "formatter"
})
public class ParameterType {

    // description and formatter have no XmlElement annotation. With FIELD access they bind as
    // optional child elements named after the fields, in propOrder order.
    protected String description;
    protected FormatterType formatter;
    // The only required attribute. toIData writes name unconditionally.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // Kept as plain strings, unlike MapType's Booleans. The text is passed through to IData
    // unparsed.
    @XmlAttribute(name = "isRequired")
    protected String isRequired;
    @XmlAttribute(name = "style")
    protected String style;
    @XmlAttribute(name = "defaultValue")
    protected String defaultValue;
    @XmlAttribute(name = "dataType")
    protected String dataType;
    @XmlAttribute(name = "documentRef")
    protected String documentRef;
    @XmlAttribute(name = "isFixed")
    protected String isFixed;
    @XmlAttribute(name = "encodingScope")
    protected String encodingScope;

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the formatter property.
     * 
     * @return
     *     possible object is
     *     {@link FormatterType }
     *     
     */
    public FormatterType getFormatter() {
        return formatter;
    }

    /**
     * Sets the value of the formatter property.
     * 
     * @param value
     *     allowed object is
     *     {@link FormatterType }
     *     
     */
    public void setFormatter(FormatterType value) {
        this.formatter = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the isRequired property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIsRequired() {
        return isRequired;
    }

    /**
     * Sets the value of the isRequired property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIsRequired(String value) {
        this.isRequired = value;
    }

    /**
     * Gets the value of the style property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStyle() {
        return style;
    }

    /**
     * Sets the value of the style property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStyle(String value) {
        this.style = value;
    }

    /**
     * Gets the value of the defaultValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     * 
     * @param defaultValue
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Gets the value of the dataType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDataType() {
        // A missing dataType defaults to "String". Every caller of the getter, including toIData,
        // sees "String" rather than null.
        if(dataType == null) return "String";
        return dataType;
    }

    /**
     * Sets the value of the dataType property.
     * 
     * @param dataType
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Gets the value of the documentRef property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDocumentRef() {
        return documentRef;
    }

    /**
     * Sets the value of the documentRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDocumentRef(String value) {
        this.documentRef = value;
    }

    /**
     * Gets the value of the isFixed property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIsFixed() {
        return isFixed;
    }

    /**
     * Sets the value of the isFixed property.
     * 
     * @param isFixed
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIsFixed(String isFixed) {
        this.isFixed = isFixed;
    }

    /**
     * Gets the value of the encodingScope property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
	public String getEncodingScope() {
		return encodingScope;
	}

	/**
     * Sets the value of the encodingScope property.
     * 
     * @param encodingScope
     *     allowed object is
     *     {@link String }
     *     
     */
	public void setEncodingScope(String encodingScope) {
		this.encodingScope = encodingScope;
	}

	// Produces a fresh IData. Optional attributes are written only when set, except name and
	// dataType, which always appear.
	public IData toIData() {
		IData parameterIData = IDataFactory.create();
		IDataCursor idc = parameterIData.getCursor();
		// name is written even if it is null, because the schema requires it.
		idc.insertAfter("name", this.name);
		if(description != null){
			idc.insertAfter("description", this.description);	
		}
		if(isRequired != null){
			idc.insertAfter("isRequired", this.isRequired);
		}
		if(style != null){
			idc.insertAfter("style", this.style);
		}
		if(defaultValue != null){
			idc.insertAfter("defaultValue", this.defaultValue);
		}
		// Reads through the getter, so an unset dataType is written as "String".
		String datatype = this.getDataType();
		idc.insertAfter("dataType", datatype);
		// documentRef is kept only for record parameters. The comparison is case-sensitive, so
		// "record" or an unset dataType drops it even when it is set.
		if ("Record".equals(datatype) && this.documentRef != null){
	        idc.insertAfter("documentRef", this.documentRef);
	    }
		if(formatter != null){
            // The formatter is nested as its own IData rather than flattened into this one.
            idc.insertAfter("formatter", this.formatter.toIData());
        }
		if (isFixed != null){
            idc.insertAfter("isFixed", this.isFixed);
        }
		if (encodingScope != null){
            idc.insertAfter("encodingScope", this.encodingScope);
        }
		// Releases the cursor before returning. The IData keeps the inserted entries.
		idc.destroy();
		return parameterIData;
	}
    
}
