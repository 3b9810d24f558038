/*
 * Holds the names shared by the service configuration code: plain strings for service kinds and
 * element names, and QNames for attributes and elements. The attribute QNames use the empty
 * namespace, so they match only unprefixed attributes. The element QNames are in the Synapse
 * configuration namespace, so they match elements of Synapse configuration XML but not unqualified
 * ones.
 */
package com.zallador.cloudstreams.config;

import javax.xml.namespace.QName;

public class ServiceConstants {
	
	/**
	 * The two service kinds, stored as plain strings.
	 */
	public static final String SERVICE_VIRTUAL = "virtual";
	public static final String SERVICE_ESB = "esb";
	
	/**
	 * Unqualified local names. The same names also exist below as Synapse-namespace QNames, so a
	 * comparison must use the form that matches how the element is looked up.
	 */
	public static final String WSDL_ELEMENT = "wsdl";
	public static final String RESOURCES_ELEMENT = "resources";
	public static final String XSLT_ELEMENT = "xslt";
	public static final String POLICY_ELEMENT = "policy";
	public static final String DEFINITION_ELEMENT = "definition";
	/**
	 * The empty namespace URI means these match only attributes written without a prefix.
	 */
	static public final QName Q_NAME_ATTRIBUTE   = new QName("", "name"); 
	static public final QName Q_STYLE_ATTRIBUTE   = new QName("", "style"); 
	static public final QName Q_TYPE_ATTRIBUTE   = new QName("", "type"); 
	static public final QName Q_SERVICE_KEY_ATTRIBUTE   = new QName("", "cs_service_key");
	static public final QName Q_STATISTICS_ATTRIBUTE   = new QName("", "statistics");

	/*========================================================================
	 * SOR related attribute
	 *========================================================================= */
	static public final QName Q_TRANSPORTS_ATTRIBUTE = new QName("", "transports");
	/**
	 * Like the other attributes, trace and uri are unprefixed, with no namespace.
	 */
	static public final QName Q_TRACE_ATTRIBUTE   = new QName("", "trace");
	static public final QName Q_URI_ATTRIBUTE   = new QName("", "uri");
	
    /*========================================================================
     * SOR related elements (and attributes)
     *========================================================================= */    
	static public final QName Q_DESCRIPTION_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "description");
	/**
	 * An element such as resources matches only when it sits in the Synapse namespace; a bare
	 * element with the same local name does not match.
	 */
	static public final QName Q_RESOURCES_ELEMENT = new QName("http://ws.apache.org/ns/synapse", "resources");
	static public final QName Q_POLICY_ELEMENT   = new QName("http://ws.apache.org/ns/synapse","policy");
	static public final QName Q_WSDL_ELEMENT   = new QName("http://ws.apache.org/ns/synapse","wsdl");
	static public final QName Q_XSLT_ELEMENT   = new QName("http://ws.apache.org/ns/synapse","xslt");
	/**
	 * The one-argument constructor gives the same empty namespace as new QName("", ...), so this
	 * compares equal to an unprefixed id attribute, just as the other attribute constants do.
	 */
	static public final QName Q_ID_ATTR = new QName("id");

    /*========================================================================
     * VS and Seq related elements (and attributes)
     *========================================================================= */    
    static public final QName Q_VARIABLES_ELEMENT   = new QName("http://ws.apache.org/ns/synapse","variables");
    /**
     * These elements are in the same Synapse namespace as the description, policy and wsdl
     * elements.
     */
    static public final QName Q_VARIABLE_ELEMENT   = new QName("http://ws.apache.org/ns/synapse","variable");
    static public final QName Q_PARAMETER_ELEMENT   = new QName("http://ws.apache.org/ns/synapse","parameter");
    static public final QName Q_DEFINITION_ELEMENT   = new QName("http://ws.apache.org/ns/synapse","definition");
	/**
	 * Q_SEQUENCE has no _ELEMENT suffix, yet it is built exactly like the element QNames around
	 * it.
	 */
	static public final QName Q_SEQUENCE  = new QName("http://ws.apache.org/ns/synapse","sequence");
	static public final QName Q_INSEQUENCE_ELEMENT   = new QName("http://ws.apache.org/ns/synapse","inSequence");
	static public final QName Q_OUTSEQUENCE_ELEMENT   = new QName("http://ws.apache.org/ns/synapse","outSequence");
	static public final QName Q_FAULTSEQUENCE_ELEMENT   = new QName("http://ws.apache.org/ns/synapse","faultSequence");
	static public final QName Q_MAKEFAULT_ELEMENT   = new QName("http://ws.apache.org/ns/synapse","makefault");
	/**
	 * The local names are just "code" and "reason", so these match code and reason children in the
	 * Synapse namespace whatever their parent element.
	 */
	static public final QName Q_FAULTCODE_ELEMENT  = new QName("http://ws.apache.org/ns/synapse","code");
	static public final QName Q_FAULTREASON_ELEMENT    = new QName("http://ws.apache.org/ns/synapse","reason");
	static public final QName Q_ENDPOINT_ELEMENT   = new QName("http://ws.apache.org/ns/synapse","endpoint");
	/**
	 * The local name is "consumers", although the constant is shortened to _EL.
	 */
	static public final QName Q_CONSUMERS_EL   = new QName("http://ws.apache.org/ns/synapse","consumers");
	static public final QName Q_SEND_ELEMENT   = new QName("http://ws.apache.org/ns/synapse","send");

	

}
