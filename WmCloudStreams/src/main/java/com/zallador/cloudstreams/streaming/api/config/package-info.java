/**
 * Binds this package's JAXB classes by field and puts their elements, qualified, in the given
 * namespace.
 */
@XmlSchema(namespace = "http://com.zallador.cloudstreams.streaming", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package com.zallador.cloudstreams.streaming.api.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
