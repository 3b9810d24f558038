package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PartType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PartType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="headers" type="{http://www.zallador.com/cloudstreams/metadata/handler/model}HeaderType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="contentType" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="dimension" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="defaultValue" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="isRequired" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="partRoot" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartType", propOrder = {
    "headers"
})
public class PartType {

    // Marshalled as a "headers" wrapper holding repeated "header" elements. The list stays null
    // when no wrapper is present.
    @XmlElementWrapper(name = "headers")
    @XmlElement(name = "header")
    protected List<HeaderType> headers;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "contentType")
    protected String contentType;
    @XmlAttribute(name = "type")
    protected String type;
    // Integer rather than int, so an absent dimension stays null and is left out of IData.
    @XmlAttribute(name = "dimension")
    protected Integer dimension;
    @XmlAttribute(name = "defaultValue")
    protected String defaultValue;
    @XmlAttribute(name = "isRequired")
    protected String isRequired;
    @XmlAttribute(name = "partRoot")
    protected String partRoot;

    /**
     * Gets the value of the headers property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHeaders().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HeaderType }
     * 
     * 
     */
    public List<HeaderType> getHeaders() {
        // Returns the field itself, which can be null. Unlike the comment above, there is no lazy
        // creation, so callers must check before add().
        return headers;
    }

    /**
     * Sets the value of the headers property.
     * 
     * <p>
     * For example, to set the value, do as follows:
     * <pre>
     *    .setHeaders(headers);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HeaderType }
     * 
     * 
     */
    public void setHeaders(List<HeaderType> value) {
        this.headers = value;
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
     * Gets the value of the contentType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Sets the value of the contentType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContentType(String value) {
        this.contentType = value;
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

    /**
     * Gets the value of the dimension property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getDimension() {
        return dimension;
    }

    /**
     * Sets the value of the dimension property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setDimension(Integer value) {
        this.dimension = value;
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
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultValue(String value) {
        this.defaultValue = value;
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
     * Gets the value of the partRoot property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPartRoot() {
        return partRoot;
    }

    /**
     * Sets the value of the partRoot property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPartRoot(String value) {
        this.partRoot = value;
    }
    
    // Converts this part to IData. name, contentType and type are always written, even when null.
    // The remaining keys appear only when set.
    public IData toIData(){
    	IData partIData = IDataFactory.create();
        IDataCursor idc = partIData.getCursor();
        idc.insertAfter("name", this.name);
        idc.insertAfter("contentType", this.contentType);
        idc.insertAfter("type", this.type);
        // dimension is stored as text. For example, 2 becomes "2".
        if(dimension != null) idc.insertAfter("dimension", Integer.toString(this.dimension));
        if(defaultValue != null) idc.insertAfter("defaultValue", this.defaultValue);
        if(isRequired != null) idc.insertAfter("isRequired", this.isRequired);
        // headers are only written when the list is not null. An empty list is still written.
        if(headers != null){
            // Each HeaderType is stored as an IData, so "headers" holds an IData array.
            idc.insertAfter("headers", getHeaderIData());
        }
        if(partRoot != null) idc.insertAfter("partRoot", this.partRoot);
    	return partIData;
    }
    
    private IData[] getHeaderIData(){
        IData[] headersIData = new IData[this.headers.size()];
        int i=0;
        for(HeaderType header : headers){
            headersIData[i++] = header.toIData();
        }
        return headersIData;
    }

}
