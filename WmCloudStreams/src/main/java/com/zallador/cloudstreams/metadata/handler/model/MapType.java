package com.zallador.cloudstreams.metadata.handler.model;

import com.zallador.cloudstreams.metadata.model.CloudstreamsRelation;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MapType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MapType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.zallador.com/cloudstreams/metadata/handler/model}CSObjectType">
 *       &lt;sequence>
 *         &lt;element name="source" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}ValueType"/>
 *         &lt;element name="target" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}ValueType"/>
 *       &lt;/sequence>
 *       &lt;attribute name="isRequired" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="isFixed" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="context" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="translator" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="connection-context" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MapType", propOrder = {
    "source",
    "target"
})
public class MapType
    extends CSObjectType implements CloudstreamsRelation
{

    // Both elements are marked required for binding. toIData below dereferences them directly, so
    // an instance must have source and target set before it is converted.
    @XmlElement(required = true)
    protected ValueType source;
    @XmlElement(required = true)
    protected ValueType target;
    // Wrapper Booleans keep an absent attribute (null) apart from an explicit false. The
    // isRequired() and isFixed() accessors fold null into false.
    @XmlAttribute(name = "isRequired")
    protected Boolean isRequired;
    @XmlAttribute(name = "isFixed")
    protected Boolean isFixed;
    @XmlAttribute(name = "context")
    protected String context;
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "translator")
    protected String translator;
    @XmlAttribute(name = "connection-context")
    protected String connectionContext;

    /**
     * Gets the value of the source property.
     * 
     * @return
     *     possible object is
     *     {@link ValueType }
     *     
     */
    public ValueType getSource() {
        return source;
    }

    /**
     * Sets the value of the source property.
     * 
     * @param value
     *     allowed object is
     *     {@link ValueType }
     *     
     */
    public void setSource(ValueType value) {
        this.source = value;
    }

    /**
     * Gets the value of the target property.
     * 
     * @return
     *     possible object is
     *     {@link ValueType }
     *     
     */
    public ValueType getTarget() {
        return target;
    }

    /**
     * Sets the value of the target property.
     * 
     * @param value
     *     allowed object is
     *     {@link ValueType }
     *     
     */
    public void setTarget(ValueType value) {
        this.target = value;
    }

    /**
     * Gets the value of the isRequired property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    @Override
    public boolean isRequired() {
        // An absent isRequired attribute reads as false rather than raising an unboxing
        // NullPointerException.
        if (isRequired == null) {
            return false;
        } else {
            return isRequired;
        }
    }

    /**
     * Sets the value of the isRequired property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setRequired(Boolean value) {
        this.isRequired = value;
    }

    /**
     * Gets the value of the isFixed property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    @Override
    public boolean isFixed() {
        // An absent isFixed attribute reads as false, the same as an explicit false.
        if (isFixed == null) {
            return false;
        } else {
            return isFixed;
        }
    }

    /**
     * Sets the value of the isFixed property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setFixed(Boolean value) {
        this.isFixed = value;
    }

    /**
     * Gets the value of the context property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    @Override
    public String getContext() {
        return context;
    }

    /**
     * Sets the value of the context property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContext(String value) {
        this.context = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    public String getTranslater(){
    	return this.translator;
    }
    
    public void setTranslator(String translator){
    	this.translator = translator;
    }
    /*======================================================================
     *	Implementation for CloudstreamsRelation Interface
     *=====================================================================*/
    
	@Override
	public String getSourceValue() {
		// A missing source yields null instead of an exception. The same rule holds for the other
		// three relation getters.
		return (source != null) ? source.contentValue() : null;
	}

	@Override
	public String getTargetValue() {
		return (target != null) ? target.contentValue(): null;
	}
	
	@Override
	public String getSourceType() {
		return (source != null) ? source.getType(): null;
	}
	
	@Override
	public String getTargetType() {
		return (target != null) ? target.getType(): null;
	}

	/**
	 * @return the connectionContext
	 */
	public String getConnectionContext() {
		return connectionContext;
	}

	/**
	 * @param connectionContext the connectionContext to set
	 */
	public void setConnectionContext(String connectionContext) {
		this.connectionContext = connectionContext;
	}

	// Builds on the inherited entries and then appends this map's keys in a fixed order:
	// isRequired, optionally isFixed, context, source, target.
	@Override
	public IData toIData() {
		// Starts from the superclass IData so its keys come first and the keys below are inserted
		// after them.
		IData mapIData = super.toIData();
		IDataCursor idc = mapIData.getCursor();
		// Always written, taken from the raw field rather than from isRequired(). An unset
		// attribute is therefore not turned into false here.
		idc.insertAfter("isRequired", String.valueOf(isRequired));
		// isFixed appears only when it is true. Both null and false leave the key out entirely.
		if (isFixed != null && isFixed)
        {
            idc.insertAfter("isFixed", String.valueOf(isFixed));
        }
		// context is written even when null, so consumers should expect the key with a null value.
		idc.insertAfter("context", this.context);
		// Nested source and target are converted with their own toIData. Neither has a null guard,
		// so both must be present.
		idc.insertAfter("source", this.source.toIData());
		idc.insertAfter("target", this.target.toIData());
		// Releases the cursor once all keys have been inserted. The IData itself is returned still
		// populated.
		idc.destroy();
		return mapIData;
	}
    
}
