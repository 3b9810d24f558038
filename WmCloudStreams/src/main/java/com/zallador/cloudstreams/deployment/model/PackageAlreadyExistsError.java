package com.zallador.cloudstreams.deployment.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This fault indicates that a package already exists.
 * 
 * <p>
 * Java class for packageAlreadyExistsError element declaration.
 * 
 * <pre>
 * &lt;n:element name="packageAlreadyExistsError" xmlns:n="http://www.w3.org/2001/XMLSchema" xmlns:dep="http://deployment.cloudstreams.zallador.com">
&#9;&lt;n:complexType>
&#9;&#9;&lt;n:complexContent>
&#9;&#9;&#9;&lt;n:extension base="dep:abstractPackageError"/&gt;
&#9;&#9;&lt;/n:complexContent>
&#9;&lt;/n:complexType>
&lt;/n:element>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "packageAlreadyExistsError")
public class PackageAlreadyExistsError extends AbstractPackageError {

}
