package com.zallador.cloudstreams.dd.model;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.zallador.cloudstreams.dd.model package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Must stay equal to the namespace in package-info, or the root element will not match.
     */
    private final static QName _Datadictionary_QNAME = new QName("http://www.zallador.com/cloudstreams/datadictionary/model", "datadictionary");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.zallador.cloudstreams.dd.model
     *
     */
    public ObjectFactory() {
    }

   
    /**
     * Create an instance of {@link SupportedInteractions }
     * 
     */
    public SupportedInteractions createSupportedInteractions() {
        return new SupportedInteractions();
    }
    /**
     * Create an instance of {@link DataDictionary }
     * 
     */
    public DataDictionary createDatadictionary() {
        // This creates an empty dictionary whose getEntities returns an empty list.
        return new DataDictionary();
    }

    /**
     * Create an instance of {@link Field }
     * 
     */
    public Field createField() {
        return new Field();
    }

    /**
     * Create an instance of {@link Constraint }
     * 
     */
    public Constraint createConstraint() {
        return new Constraint();
    }

    /**
     * Create an instance of {@link Entity }
     * 
     */
    public Entity createEntity() {
        return new Entity();
    }

   
    /**
     * Create an instance of {@link SupportedInteractions.SupportedInteraction }
     * 
     */
    public SupportedInteractions.SupportedInteraction createSupportedInteractionsSupportedInteraction() {
        // The element type is a static nested class, so it is created without an outer instance.
        return new SupportedInteractions.SupportedInteraction();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DataDictionary }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/datadictionary/model", name = "datadictionary")
    public JAXBElement<DataDictionary> createDatadictionary(DataDictionary value) {
        // A null scope declares the element as global, for marshalling a DataDictionary under its
        // namespaced root name.
        return new JAXBElement<DataDictionary>(_Datadictionary_QNAME, DataDictionary.class, null, value);
    }

}
