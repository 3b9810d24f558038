package com.zallador.cloudstreams.metadata.handler.model;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ValueType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ValueType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;choice&gt;
 *         &lt;element ref="{http://www.zallador.com/cloudstreams/metadata/handler/model}service"/&gt;
 *         &lt;element ref="{http://www.zallador.com/cloudstreams/metadata/handler/model}xpath"/&gt;
 *       &lt;/choice&gt;
 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="documentRef" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValueType", propOrder = { "content" })
public class ValueType {

	// Mixed content: the list holds raw text nodes as Strings, including whitespace between tags.
	// These are interleaved with JAXBElement wrappers for <service> and <xpath>.
	@XmlMixed
	@XmlElementRefs({
			@XmlElementRef(name = "service", namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", type = JAXBElement.class),
			@XmlElementRef(name = "xpath", namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", type = JAXBElement.class) })
	protected List<Serializable> content;
	@XmlAttribute(name = "type")
	protected String type;
	@XmlAttribute(name = "documentRef")
	protected String documentRef;

	/**
	 * Gets the value of the content property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the content property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getContent().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link JAXBElement }{@code <}{@link XPathType }{@code >}
	 * {@link JAXBElement }{@code <}{@link MapServiceType }{@code >} {@link String }
	 * 
	 * 
	 */
	public List<Serializable> getContent() {
		if (content == null) {
			content = new ArrayList<>();
		}
		return this.content;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setType(String value) {
		this.type = value;
	}

	/**
	 * Gets the value of the documentRef property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDocumentRef() {
		return documentRef;
	}

	/**
	 * Sets the value of the documentRef property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDocumentRef(String value) {
		this.documentRef = value;
	}

	// Returns the first meaningful item, trimmed: either the first wrapped element or the first
	// non-blank text, whichever comes first. It returns null when content is null or empty, or
	// holds only blank text. For example ["\n  ", <xpath> wrapping " a/b "] gives "a/b".
	public String contentValue() {
		String returnValue = null;
		if (content == null || content.size() <= 0) {
			return returnValue;
		}
		for (int i = 0; i < content.size(); i++) {
			Serializable sourceContent = content.get(i);
			/*
			 * If content has an <xpath> or <service> element then content
			 * will be a JAXBElement wrapping it
			 */
			if (sourceContent instanceof JAXBElement) {
				Object jaxbObject = ((JAXBElement<?>) sourceContent).getValue();
				// The type comparison is exact and case-sensitive. If it does not match the
				// wrapped class, the value's toString() is used instead.
				if ("XPATH".equals(this.type)
						&& jaxbObject instanceof XPathType) {
					returnValue = ((XPathType) jaxbObject).getContent();
				} else if ("SERVICE".equals(this.type)
						&& jaxbObject instanceof MapServiceType) {
					returnValue = ((MapServiceType) jaxbObject).getHint();
				} else {
					returnValue = jaxbObject.toString();
				}
				returnValue = !StringUtil.isEmpty(returnValue) ? returnValue
						.trim() : returnValue;
				// Stops at the first wrapped element even when its value comes out null or empty;
				// text after it is never looked at.
				break;
			} else {
				if (isValidContentString(sourceContent)) {
					returnValue = sourceContent.toString().trim();
					break;
				}
			}
		}
		return returnValue;
	}

	// Only non-blank Strings count; anything else is passed over.
	private boolean isValidContentString(Object o) {
		if (o != null && o instanceof String) {
			String object = (String) o;
			return object.trim().length() > 0;
		}
		return false;
	}

	public IData toIData() {
		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();
		// content and type are always put, possibly with null values, while documentRef is put
		// only when set.
		cursor.insertAfter("content", contentValue());
		cursor.insertAfter("type", type);

		if (documentRef != null) {
			cursor.insertAfter("documentRef", documentRef);
		}
		cursor.destroy();
		return idata;
	}

}
