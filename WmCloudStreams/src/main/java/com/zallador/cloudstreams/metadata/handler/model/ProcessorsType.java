package com.zallador.cloudstreams.metadata.handler.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ProcessorsType complex type: the ordered processors of an event.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessorsType", propOrder = { "processor" })
public class ProcessorsType {

	@XmlElement(name = "processor")
	protected List<ProcessorType> processor;

	// The live list, created on first call.
	public List<ProcessorType> getProcessor() {
		if (processor == null) {
			processor = new ArrayList<ProcessorType>();
		}
		return this.processor;
	}
}
