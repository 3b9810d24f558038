/*
 * Reads one virtual-service component from a parsed XML element into plain fields. The service
 * name comes from the component or its service child. The key, VSD schema version and modification
 * date come from the implementation.mediator.vs child, and the registered-consumers name comes
 * from the target of the reference named registeredNames. All parsing happens once in the
 * constructor, and the setters are private, so the fields are not changed by this class
 * afterwards; inspect renders them as a multi-line string.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.logging.PGLoggingResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

public class VirtualServiceComponent {

  	/**
  	 * Created with ScaDeploymentPayload.class as the owning class, not this class.
  	 */
  	static PGLoggingResources LOG_RES = new PGLoggingResources ( ScaDeploymentPayload.class,
      PGLoggingResources.LoggingFacility.CORE_RUNTIME
      );

  
  /**
   * These are local names matched against child elements and attributes; attributes are looked up
   * with an empty namespace.
   */
  private static final String // XML elements and attributes
	NAME_ATTR = "name",
	TARGET_ATTR = "target",
	SVC_TAG = "service",
	SVC_KEY_TAG = "serviceKey",
	VSD_VERSION_TAG = "vsdSchemaVersion",
	MOD_DATE_TAG = "modifiedDate",
	
	REG_NAMES_ATTR_NAME = "registeredNames";
	
	/**
	 * Each field stays null when its element or attribute is missing.
	 */
	protected String // fields
		name,
		key,
		vsdSchemaVersion, 
		regConsumersCompName;
	protected XMLGregorianCalendar modificationDate;
	
	public VirtualServiceComponent(OMElement inElem)
	throws DatatypeConfigurationException
	{
		extractParts(inElem);
	}
	public String getName() {  return name;   }
	private void setName(String inName) {   name = inName;  }
	
	public String getKey() {  return key;   }
	private void setKey(String inKey) {   key= inKey;  }
	
	public String getVsdSchemaVersion() {  return vsdSchemaVersion;   }
	private void setVsdSchemaVersion(String inVersion) {   vsdSchemaVersion = inVersion;  }
	
	public String getRegisteredConsumersComponentName()
	{ return regConsumersCompName; 
	}
	private void setRegisteredConsumersComponentName(String inName)
	{   regConsumersCompName = inName;  
	}
	
	public XMLGregorianCalendar getModificationDate() {  return modificationDate;   }
	private void setModificationDate(XMLGregorianCalendar inDate) {   modificationDate = inDate;  }
	
	private static final String
	NL = System.getProperty("line.separator");
		 
	/**
	 * Null fields print as the text null, so a missing key shows as ...serviceKey(null).
	 */
	public String inspect() {
		StringBuilder buff = new StringBuilder( "VirtualServiceComponent:");
		buff.append(NL).append("...serviceName(").append(name).append(")");
		buff.append(NL).append("...serviceKey(").append(key).append(")");
		buff.append(NL).append("...vsdSchemaVersion(").append(vsdSchemaVersion).append(")");
		buff.append(NL).append("...regConsumersTarget(").append(regConsumersCompName).append(")");
		buff.append(NL).append("...modDate(").append(modificationDate).append(")");
		return buff.toString();
	}
	
	private void extractParts(OMElement inElem)
	throws DatatypeConfigurationException
	{
		OMElement  
			temp = null,
			svcElem = extractChildElem( inElem, SVC_TAG);
		// Without a service tag, the name comes from the component's name, minus any "Component" suffix
		if(svcElem == null){
			// With no service child, the component must carry a name attribute. Only a trailing
			// "Component" is cut, so "OrderComponentV2" stays as it is.
			name = getAttributeValue( inElem, "", NAME_ATTR);
			if(name.endsWith("Component"))
				this.setName(name.substring(0, name.length() - "Component".length()));
		}
		else {
				this.setName(getAttributeValue( svcElem, "", NAME_ATTR));
		}
		// Only the first implementation.mediator.vs child is used, and only the first child with
		// each tag inside it.
		OMElement implElem = extractChildElem(inElem, "implementation.mediator.vs");
		temp = extractChildElem( implElem, SVC_KEY_TAG);
		setKey( (temp==null) ? null : temp.getText() );
		temp = extractChildElem( implElem, VSD_VERSION_TAG);
		setVsdSchemaVersion( (temp==null) ? null : temp.getText());
		// modifiedDate is optional. When it is present, its text is parsed, and a bad date is
		// logged and rethrown by stringToCalendar.
		temp = extractChildElem( implElem, MOD_DATE_TAG);
		if (temp!=null) {
			String 
				ds = temp.getText();
			setModificationDate( stringToCalendar( ds));
		}
		setRegisteredConsumersComponentName( extractRegConsumersTarget(inElem));
	}

	/**
	 * Scans every reference child and skips non-element children. If several references are named
	 * registeredNames, the target of the last one wins, and null is returned when there is none.
	 */
	private String extractRegConsumersTarget( OMElement inElem)
	{
		String 
			name,
			returnString = null;
		Iterator<?> refIter = inElem.getChildrenWithLocalName( "reference");
		while (refIter.hasNext()) {
			Object nextChild = refIter.next();
			if (nextChild instanceof OMElement) {
				OMElement nextElem = (OMElement) nextChild;
				name = getAttributeValue( nextElem, "", NAME_ATTR);
				if (REG_NAMES_ATTR_NAME.equals(name)) {
					returnString = getAttributeValue( nextElem, "", TARGET_ATTR);
				}
			}
		}
		return returnString;
	}
	
	/**
	 * Returns the first child that ScaCompositeConfiguration.filterChildren collects for the tag,
	 * or null when it collects none.
	 */
	private static OMElement extractChildElem( OMElement inElem, String inTargetTag)
	{
		OMElement 
			returnElem = null;
		List<OMElement> 
			elemList = new ArrayList<OMElement>();
		ScaCompositeConfiguration.filterChildren( elemList, inElem, inTargetTag);
		if (elemList.size()>0) {
			returnElem = elemList.get(0);
		}
		return returnElem;
	}
	
	/**
	 * The first QName argument is the namespace URI, so an empty inNamespaceAbbrev matches an
	 * unqualified attribute. Returns null when the attribute is absent.
	 */
	private static String getAttributeValue( OMElement inElem, String inNamespaceAbbrev, String inAttrName)
	{
		QName 
			attrQname = new QName( inNamespaceAbbrev, inAttrName);
		OMAttribute
			attr = inElem.getAttribute( attrQname);
		return (attr==null) ? null : attr.getAttributeValue();
	}
	
	  /**
	   * On a parse failure, logs the failing text with the exception's message, then rethrows the
	   * same exception.
	   */
	  private static XMLGregorianCalendar stringToCalendar( String inDateString) throws DatatypeConfigurationException {
		    XMLGregorianCalendar 
		      returnCal = null;
		    try {
			      returnCal = ScaDeploymentPayload.stringToCalendar(inDateString);
			} catch (DatatypeConfigurationException dce) {
					Object[] params = new Object[] { "ConsumerApplicationComponent", inDateString, dce.getLocalizedMessage()};
					LOG_RES.logger().error("0050.0516", params, dce);
			  	throw dce;
			}
		    return returnCal;
	  }

}
