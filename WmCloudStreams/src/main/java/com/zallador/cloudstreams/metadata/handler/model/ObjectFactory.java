package com.zallador.cloudstreams.metadata.handler.model;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.zallador.cloudstreams.metadata.handler.model package.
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
	 * Every QName in this registry shares one namespace. Only the local part differs, and it must
	 * match the element name in the matching XmlElementDecl.
	 */
	private final static QName _ValueTypeXpath_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"xpath");
	/**
	 * Global element names, in the same namespace as the package's schema types.
	 */
	private final static QName _Request_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"request");
	private final static QName _Operation_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"operation");
	private final static QName _Response_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"response");
	private final static QName _Formatter_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"formatter");
	private final static QName _Parameter_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"parameter");
	private final static QName _Interactions_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"interactions");
	private final static QName _Operations_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"operations");
	private final static QName _RestConnector_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"rest-connector");
	private final static QName _Resources_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"resources");
	private final static QName _SoapConnector_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"soap-connector");
	private final static QName _Resource_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"resource");
	private final static QName _Interaction_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"interaction");
	private final static QName _Property_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"property");
	private final static QName _Handler_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"handler");
	/**
	 * "service" and "xpath" are declared with scope ValueType. They are only recognised as
	 * children of a ValueType, not as top-level elements.
	 */
	private final static QName _ValueTypeService_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"service");
	private final static QName _Listeners_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"listeners");
	/**
	 * The local name "arg" is bound here to LookupArgType as a global element. FormatterType.Arg
	 * is created separately through createFormatterTypeArg.
	 */
	private final static QName _LookupArgType_QNAME = new QName(
			"http://www.zallador.com/cloudstreams/metadata/handler/model",
			"arg");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * com.zallador.cloudstreams.metadata.handler.model
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link MapServiceType }
	 * 
	 */
	public MapServiceType createMapServiceType() {
		return new MapServiceType();
	}

	/**
	 * Create an instance of {@link FormatterType }
	 * 
	 */
	public FormatterType createFormatterType() {
		return new FormatterType();
	}

	/**
	 * Create an instance of {@link ValueType }
	 * 
	 */
	public ValueType createValueType() {
		return new ValueType();
	}

	/**
	 * Create an instance of {@link SOAPOperationsType }
	 * 
	 */
	public SOAPOperationsType createSOAPOperationsType() {
		return new SOAPOperationsType();
	}

	/**
	 * Create an instance of {@link RestConnectorType }
	 * 
	 */
	public RestConnectorType createRestConnectorType() {
		return new RestConnectorType();
	}

	/**
	 * Create an instance of {@link MapType }
	 * 
	 */
	public MapType createMapType() {
		return new MapType();
	}

	/**
	 * Create an instance of {@link AbstractObjectType }
	 * 
	 */
	public AbstractObjectType createAbstractObjectType() {
		return new AbstractObjectType();
	}

	/**
	 * Create an instance of {@link WSDL11ConnectorType }
	 * 
	 */
	public WSDL11ConnectorType createWSDL11ConnectorType() {
		return new WSDL11ConnectorType();
	}

	/**
	 * Create an instance of {@link ParameterType }
	 * 
	 */
	public ParameterType createParameterType() {
		return new ParameterType();
	}

	/**
	 * Create an instance of {@link ConnectionType }
	 * 
	 */
	public ConnectionType createConnectionType() {
		return new ConnectionType();
	}

	/**
	 * Create an instance of {@link WrapperOperation }
	 * 
	 */
	public WrapperOperation createWrapperOperation() {
		return new WrapperOperation();
	}

	/**
	 * Create an instance of {@link XPathType }
	 * 
	 */
	public XPathType createXPathType() {
		return new XPathType();
	}

	/**
	 * Create an instance of {@link RESTServiceType }
	 * 
	 */
	public RESTServiceType createRESTServiceType() {
		return new RESTServiceType();
	}

	/**
	 * Create an instance of {@link DocumentModelType }
	 * 
	 */
	public DocumentModelType createDocumentModelType() {
		return new DocumentModelType();
	}

	/**
	 * Create an instance of {@link RESTRequestType }
	 * 
	 */
	public RESTRequestType createRESTRequestType() {
		return new RESTRequestType();
	}

	/**
	 * Create an instance of {@link RESTResourceType }
	 * 
	 */
	public RESTResourceType createRESTResourceType() {
		return new RESTResourceType();
	}

	/**
	 * Create an instance of {@link SOAPOperationType }
	 * 
	 */
	public SOAPOperationType createSOAPOperationType() {
		return new SOAPOperationType();
	}

	/**
	 * Create an instance of {@link LookupType }
	 * 
	 */
	public LookupType createLookupType() {
		return new LookupType();
	}

	/**
	 * Create an instance of {@link GroupType }
	 * 
	 */
	public GroupType createGroupType() {
		return new GroupType();
	}

	/**
	 * Create an instance of {@link FieldType }
	 * 
	 */
	public FieldType createFieldType() {
		return new FieldType();
	}

	/**
	 * Create an instance of {@link RESTResponseType }
	 * 
	 */
	public RESTResponseType createRESTResponseType() {
		return new RESTResponseType();
	}

	/**
	 * Create an instance of {@link PropertyType }
	 * 
	 */
	public PropertyType createPropertyType() {
		return new PropertyType();
	}

	/**
	 * Create an instance of {@link HandlerType }
	 * 
	 */
	public HandlerType createHandlerType() {
		return new HandlerType();
	}

	/**
	 * Create an instance of {@link RESTResourcesType }
	 * 
	 */
	public RESTResourcesType createRESTResourcesType() {
		return new RESTResourcesType();
	}

	/**
	 * Create an instance of {@link SOAPServiceType }
	 * 
	 */
	public SOAPServiceType createSOAPServiceType() {
		return new SOAPServiceType();
	}

	/**
	 * Create an instance of {@link SOAPSignature }
	 * 
	 */
	public SOAPSignature createSOAPSignature() {
		return new SOAPSignature();
	}

	/**
	 * Create an instance of {@link FormatterType.Arg }
	 * 
	 */
	public FormatterType.Arg createFormatterTypeArg() {
		// Nested class Arg is reached through its outer type FormatterType.
		return new FormatterType.Arg();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link XPathType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "xpath", scope = ValueType.class)
	public JAXBElement<XPathType> createValueTypeXpath(XPathType value) {
		// Scope ValueType.class ties this element to ValueType content. The same QName used
		// elsewhere is not resolved through this factory method.
		return new JAXBElement<XPathType>(_ValueTypeXpath_QNAME,
				XPathType.class, ValueType.class, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RESTRequestType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "request")
	public JAXBElement<RESTRequestType> createRequest(RESTRequestType value) {
		// A null scope makes this a global element. It can appear as a document root or wherever
		// the schema references it.
		return new JAXBElement<RESTRequestType>(_Request_QNAME,
				RESTRequestType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link SOAPOperationType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "operation", substitutionHeadNamespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", substitutionHeadName = "interaction")
	public JAXBElement<SOAPOperationType> createOperation(SOAPOperationType value) {
		// "operation" is a substitution for "interaction". Wherever the schema allows an
		// interaction element, an operation element is accepted and unmarshals to
		// SOAPOperationType.
		return new JAXBElement<SOAPOperationType>(_Operation_QNAME,
				SOAPOperationType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RESTResponseType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "response")
	public JAXBElement<RESTResponseType> createResponse(RESTResponseType value) {
		// Global element for a REST response. Like request, it is declared with no scope and no
		// substitution group.
		return new JAXBElement<RESTResponseType>(_Response_QNAME,
				RESTResponseType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link FormatterType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "formatter")
	public JAXBElement<FormatterType> createFormatter(FormatterType value) {
		// Global element for a formatter. ParameterType also holds a FormatterType field that
		// binds through its own property.
		return new JAXBElement<FormatterType>(_Formatter_QNAME,
				FormatterType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link ParameterType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "parameter")
	public JAXBElement<ParameterType> createParameter(ParameterType value) {
		// Global element for a parameter, with no scope.
		return new JAXBElement<ParameterType>(_Parameter_QNAME,
				ParameterType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link InteractionsType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "interactions")
	public JAXBElement<InteractionsType> createInteractions(
			InteractionsType value) {
		// Head of the "interactions" substitution group. "operations" and "resources" may stand in
		// its place.
		return new JAXBElement<InteractionsType>(_Interactions_QNAME,
				InteractionsType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link SOAPOperationsType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "operations", substitutionHeadNamespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", substitutionHeadName = "interactions")
	public JAXBElement<SOAPOperationsType> createOperations(
			SOAPOperationsType value) {
		// "operations" substitutes for "interactions" and binds to SOAPOperationsType.
		return new JAXBElement<SOAPOperationsType>(_Operations_QNAME,
				SOAPOperationsType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RestConnectorType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "rest-connector")
	public JAXBElement<RestConnectorType> createRestConnector(
			RestConnectorType value) {
		// Root element for a REST connector definition. "soap-connector" is its counterpart and
		// binds to WSDL11ConnectorType.
		return new JAXBElement<RestConnectorType>(_RestConnector_QNAME,
				RestConnectorType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RESTResourcesType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "resources", substitutionHeadNamespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", substitutionHeadName = "interactions")
	public JAXBElement<RESTResourcesType> createResources(RESTResourcesType value) {
		// "resources" substitutes for "interactions" and binds to RESTResourcesType, the REST
		// counterpart of "operations".
		return new JAXBElement<RESTResourcesType>(_Resources_QNAME,
				RESTResourcesType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link WSDL11ConnectorType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "soap-connector")
	public JAXBElement<WSDL11ConnectorType> createSoapConnector(
			WSDL11ConnectorType value) {
		// The element name is "soap-connector", but the bound type is WSDL11ConnectorType, not a
		// SOAP-named class.
		return new JAXBElement<WSDL11ConnectorType>(_SoapConnector_QNAME,
				WSDL11ConnectorType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link RESTResourceType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "resource", substitutionHeadNamespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", substitutionHeadName = "interaction")
	public JAXBElement<RESTResourceType> createResource(RESTResourceType value) {
		// "resource" substitutes for "interaction" and binds to RESTResourceType, the REST
		// counterpart of "operation".
		return new JAXBElement<RESTResourceType>(_Resource_QNAME,
				RESTResourceType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link InteractionType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "interaction")
	public JAXBElement<InteractionType> createInteraction(InteractionType value) {
		// Head of the "interaction" substitution group. Members are "operation" and "resource".
		return new JAXBElement<InteractionType>(_Interaction_QNAME,
				InteractionType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link PropertyType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "property")
	public JAXBElement<PropertyType> createProperty(PropertyType value) {
		// Global element for a property, with no scope.
		return new JAXBElement<PropertyType>(_Property_QNAME,
				PropertyType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link LookupArgType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "arg")
	public JAXBElement<LookupArgType> createLookupArg(LookupArgType value) {
		// The Java method is named createLookupArg, but the XML element is just "arg".
		return new JAXBElement<LookupArgType>(_LookupArgType_QNAME,
				LookupArgType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link HandlerType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "handler")
	public JAXBElement<HandlerType> createHandler(HandlerType value) {
		// Global element for a handler, with no scope.
		return new JAXBElement<HandlerType>(_Handler_QNAME, HandlerType.class,
				null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link MapServiceType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "service", scope = ValueType.class)
	public JAXBElement<MapServiceType> createValueTypeService(
			MapServiceType value) {
		// The "service" child of ValueType binds to MapServiceType. The XML name and the class
		// name differ.
		return new JAXBElement<MapServiceType>(_ValueTypeService_QNAME,
				MapServiceType.class, ValueType.class, value);
	}
	
	/**
     * Create an instance of {@link ReferenceType }
     * 
     */
    public ReferenceType createReferenceType() {
        return new ReferenceType();
    }
	
	/**
     * Create an instance of {@link ReferencesType }
     * 
     */
    public ReferencesType createReferencesType() {
        return new ReferencesType();
    }

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link ListenerType }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.zallador.com/cloudstreams/metadata/handler/model", name = "listeners")
	public JAXBElement<ListenerType> createListeners(ListenerType value) {
		// The plural element name "listeners" binds to the singular type ListenerType.
		return new JAXBElement<ListenerType>(_Listeners_QNAME,
				ListenerType.class, null, value);
	}

}
