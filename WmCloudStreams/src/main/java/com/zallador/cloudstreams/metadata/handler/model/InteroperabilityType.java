/*
 * Holds the list of RefType entries bound to the "refs" wrapper element, and finds the first entry
 * whose type matches a given string.
 */
package com.zallador.cloudstreams.metadata.handler.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for InteroperabilityType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InteroperabilityType", propOrder = { "refs" })
public class InteroperabilityType {

	// Starts as an empty list, so getRefs and getRef never see null unless setRefs stores null.
	@XmlElementWrapper(name = "refs")
	@XmlElement(name = "ref", required = false)
	protected List<RefType> refs = new ArrayList<RefType>();

	public InteroperabilityType() {
	}

	public List<RefType> getRefs() {
		return this.refs;
	}

	public void setRefs(List<RefType> refs) {
		this.refs = refs;
	}

	// Returns the first match in list order; Optional.get throws NoSuchElementException when no
	// entry matches, and a null argument throws NullPointerException.
	public RefType getRef(String type) {
		return this.refs.stream().filter(ref -> type.equals(ref.getType())).findFirst().get();
	}
}
