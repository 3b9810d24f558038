/*
 * Routes webMethods IS deployment calls through one shared instance. Each static entry point calls
 * process with a request key and a response key. process reads the request document under that key
 * and has pub.xml documentToXMLString turn it into XML. processRequestPayload then rewrites vsdXml
 * contents as CDATA, unmarshals the XML with JAXB, passes the request to the IDeploymentService
 * method for its type, and marshals the result. The response XML goes back through
 * xmlStringToXMLNode and xmlNodeToDocument and is stored in the same pipeline under the response
 * key. setDeployService must be called on the shared instance before any request reaches the
 * dispatch.
 */
package com.zallador.cloudstreams.deployment;

import com.zallador.cloudstreams.deployment.model.AddPolicyRequest;
import com.zallador.cloudstreams.deployment.model.DeleteProjectRequest;
import com.zallador.cloudstreams.deployment.model.DeleteProjectResponse;
import com.zallador.cloudstreams.deployment.model.DeleteProviderRequest;
import com.zallador.cloudstreams.deployment.model.DeleteProviderResponse;
import com.zallador.cloudstreams.deployment.model.DeployConnectorsRequest;
import com.zallador.cloudstreams.deployment.model.DeployConnectorsResponse;
import com.zallador.cloudstreams.deployment.model.DeployProjectRequest;
import com.zallador.cloudstreams.deployment.model.DeployProjectResponse;
import com.zallador.cloudstreams.deployment.model.DeployServiceRequest;
import com.zallador.cloudstreams.deployment.model.DeployServiceResponse;
import com.zallador.cloudstreams.deployment.model.DeployServicesRequest;
import com.zallador.cloudstreams.deployment.model.DeployServicesResponse;
import com.zallador.cloudstreams.deployment.model.GetServicesRequest;
import com.zallador.cloudstreams.deployment.model.GetServicesResponse;
import com.zallador.cloudstreams.deployment.model.ObjectFactory;
import com.zallador.cloudstreams.deployment.model.PingRequest;
import com.zallador.cloudstreams.deployment.model.PingResponse;
import com.zallador.cloudstreams.deployment.model.PolicyResponseStatus;
import com.zallador.cloudstreams.deployment.model.RemovePolicyRequest;
import com.zallador.cloudstreams.deployment.model.UndeployConnectorsRequest;
import com.zallador.cloudstreams.deployment.model.UndeployConnectorsResponse;
import com.zallador.cloudstreams.deployment.model.UndeployServiceRequest;
import com.zallador.cloudstreams.deployment.model.UndeployServiceResponse;
import com.zallador.cloudstreams.deployment.model.UndeployServicesRequest;
import com.zallador.cloudstreams.deployment.model.UndeployServicesResponse;
import com.webmethods.sc.StringUtils;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.om.xpath.AXIOMXPath;

/**
 * DeploymentFacade facilitates the invocation of deploymentService operations. Each valid
 * deploymentService operation has a corresponding static method within this class.
 * 
 * The methods are invoked as IS services, with "INPUT" and "OUTPUT" being objects of
 * type IData. They are further nested as per the names of the operation (eg: 'deployService' element
 * of INPUT to contain request part and 'deployServiceResponse' element of OUTPUT to contain the response).
 * 
 * Converts the incoming IData request payload into XML and passes it on to the deploymentService. 
 * Gets the response from the service and converts back into IData and populates the service output.
 *
 */
public class DeploymentFacade {

	/**
	 * Each pair names the request element read from the input pipeline and the response element
	 * written back. The "ns" prefix only resolves because getNSData maps "ns" to the deployment
	 * namespace in both directions of the conversion.
	 */
	public static final String NS_DELETE_PROJECT = "ns:deleteProject";
	public static final String NS_DELETE_PROJECT_RESPONSE = "ns:deleteProjectResponse";
	
	public static final String NS_DEPLOY_PROJECT = "ns:deployProject";
	public static final String NS_DEPLOY_PROJECT_RESPONSE = "ns:deployProjectResponse";
	
	public static final String NS_DEPLOY_SERVICE = "ns:deployService";
	public static final String NS_DEPLOY_SERVICE_RESPONSE = "ns:deployServiceResponse";
	
	public static final String NS_DEPLOY_SERVICES = "ns:deployServices";
	public static final String NS_DEPLOY_SERVICES_RESPONSE = "ns:deployServicesResponse";
	
	public static final String NS_UNDEPLOY_SERVICE = "ns:undeployService";
	public static final String NS_UNDEPLOY_SERVICE_RESPONSE = "ns:undeployServiceResponse";
	
	public static final String NS_UNDEPLOY_SERVICES = "ns:undeployServices";
	public static final String NS_UNDEPLOY_SERVICES_RESPONSE = "ns:undeployServicesResponse";
	
	public static final String NS_GET_SERVICES = "ns:getServices";
	public static final String NS_GET_SERVICES_RESPONSE = "ns:getServicesResponse";
	
	public static final String NS_PING = "ns:ping";
	public static final String NS_PING_RESPONSE = "ns:pingResponse";
	
	public static final String NS_ADD_POLICY = "ns:addPolicy";
	public static final String NS_ADD_POLICY_RESPONSE = "ns:addPolicyResponse";
	
	public static final String NS_REMOVE_POLICY = "ns:removePolicy";
	public static final String NS_REMOVE_POLICY_RESPONSE = "ns:removePolicyResponse";
	
	public static final String NS_DEPLOY_CONNECTORS = "ns:deployConnectors";
	public static final String NS_DEPLOY_CONNECTORS_RESPONSE = "ns:deployConnectorsResponse";
	
	public static final String NS_UNDEPLOY_CONNECTORS = "ns:undeployConnectors";
	public static final String NS_UNDEPLOY_CONNECTORS_RESPONSE = "ns:undeployConnectorsResponse";
	
	public static final String NS_DELETE_PROVIDER = "ns:deleteProvider";
	public static final String NS_DELETE_PROVIDER_RESPONSE = "ns:deleteProviderResponse";
	
	/**
	 * Receives every unmarshalled request. It is null until setDeployService is called, and the
	 * dispatch in processRequestPayload calls it without a check.
	 */
	IDeploymentService deployService;
	/**
	 * Folder holding the three IS services named below; every Service.doInvoke call in this class
	 * uses it.
	 */
	String ifName = "pub.xml";
	String doc2XmlSvc = "documentToXMLString";
	String xml2DocSvc = "xmlNodeToDocument";
	String strToNodeSvc = "xmlStringToXMLNode";
	
	/**
	 * Created at class load and returned by get(), so the static entry points and any
	 * setDeployService call all share this one instance and its fields.
	 */
	private static final DeploymentFacade _instance = new DeploymentFacade();
	
	static final String TRANSFORMER_FACTORY = "javax.xml.transform.TransformerFactory";

	/**
	 * Protected, so instances come from get() or from subclasses, which can override the protected
	 * doInvoke hooks.
	 */
	protected DeploymentFacade() {
		
	}
	
	public static DeploymentFacade get() {
		return _instance;
	}
	/**
	 * Like every static entry point below, passes the caller's pipeline IData to process, which
	 * reads the request element from it and writes the response element back into the same IData.
	 */
	public static void deleteProject(IData data) throws Exception {
		get().process(data, NS_DELETE_PROJECT, NS_DELETE_PROJECT_RESPONSE);
	}

	public static void deployProject(IData data) throws Exception {
		get().process(data, NS_DEPLOY_PROJECT, NS_DEPLOY_PROJECT_RESPONSE);
	}

	public static void deployService(IData data) throws Exception {
		get().process(data, NS_DEPLOY_SERVICE, NS_DEPLOY_SERVICE_RESPONSE);
	}

	public static void deployServices(IData data) throws Exception {
		get().process(data, NS_DEPLOY_SERVICES, NS_DEPLOY_SERVICES_RESPONSE);
	}
	public static void undeployService(IData data) throws Exception {
		get().process(data, NS_UNDEPLOY_SERVICE, NS_UNDEPLOY_SERVICE_RESPONSE);
	}

	public static void undeployServices(IData data) throws Exception {
		get().process(data, NS_UNDEPLOY_SERVICES, NS_UNDEPLOY_SERVICES_RESPONSE);
	}
	public static void getServices(IData data) throws Exception {
		get().process(data, NS_GET_SERVICES, NS_GET_SERVICES_RESPONSE);
	}

	public static void ping(IData data) throws Exception {
		get().process(data, NS_PING, NS_PING_RESPONSE);
	}
	
	/**
	 * The JAXB type for this element is AddPolicyRequest, which processRequestPayload routes to
	 * attachPolicy rather than to a method of the same name.
	 */
	public static void addPolicy(IData data) throws Exception {
		get().process(data, NS_ADD_POLICY, NS_ADD_POLICY_RESPONSE);
	}
	
	/**
	 * Routed in processRequestPayload to detachPolicy by way of the RemovePolicyRequest type.
	 */
	public static void removePolicy(IData data) throws Exception {
		get().process(data, NS_REMOVE_POLICY, NS_REMOVE_POLICY_RESPONSE);
	}
	
	public static void deployConnectors(IData data) throws Exception {
		get().process(data, NS_DEPLOY_CONNECTORS, NS_DEPLOY_CONNECTORS_RESPONSE);
	}
	
	public static void undeployConnectors(IData data) throws Exception {
		get().process(data, NS_UNDEPLOY_CONNECTORS, NS_UNDEPLOY_CONNECTORS_RESPONSE);
	}
	
	public static void deleteProvider(IData data) throws Exception {
		get().process(data, NS_DELETE_PROVIDER, NS_DELETE_PROVIDER_RESPONSE);
	}
	
	/**
	 * Runs the full round trip. A missing or empty request throws before the backend is called. An
	 * empty response leaves the pipeline unchanged, because convertStringToNode then returns null.
	 */
	public void process(IData data, String reqDocKey, String resDocKey) throws Exception {
		//get the request payload in XML format
		String xmldata = getRequestPayload(data, reqDocKey);
		
		//invoke deployment service to get the response 
		if (StringUtils.isNotEmpty(xmldata)) {
			// The backend method is chosen by the unmarshalled type, not by reqDocKey, so the XML
			// content alone decides which operation runs.
			String response = processRequestPayload(xmldata);
			
			//prepare the is document to include this response on the pipeline
			updateResponseInPipeline(data, response, resDocKey);
		} else {
			// Reached when reqDocKey is absent from the pipeline (getRequestPayload returns null)
			// or when conversion yields an empty string.
			throw new RuntimeException("Error converting input document to valid XML!");
		}
	}
	
	/**
	 * Returns null when data has no document under reqDocKey; otherwise returns the "xmldata"
	 * string that documentToXMLString left in the invocation IData.
	 */
	protected String getRequestPayload(IData data, String reqDocKey) throws Exception {
		
		//convert to XML string
		String xmldata = null;
		IDataCursor mainCur = data.getCursor();
		IData rec = IDataUtil.getIData(mainCur, reqDocKey);
		if (rec != null) {
			// Re-wrapping under the same key makes the key the XML root element; for example,
			// {ns:ping: rec} serializes as <ns:ping>…</ns:ping>.
			IData wrappedData = getWrappedIData(reqDocKey, rec);
			IData docData = getRootDocumentData(wrappedData);
			doInvokeDocToXmlService(docData);
			// The service output is read from docData itself, so the invocation relies on outputs
			// being added to the IData that was passed in.
			xmldata = IDataUtil.getString(docData.getCursor(), "xmldata");
		}
		
		return xmldata;
	}
	
	/**
	 * Maps request XML to response XML. If the unmarshalled value matches none of the listed
	 * request types, no backend call is made and "" is returned.
	 */
	public String processRequestPayload(String requestXml) throws Exception {
		String responseXml = "";
		ObjectFactory objFac = JaxbHelper.get().getObjectFactory();
		Unmarshaller unmarshaller = JaxbHelper.get().getUnmarshaller();
		Object responseEl = null;
		// Must run before unmarshalling so that markup under vsdXml reaches JAXB as CDATA text
		// instead of as child elements.
		requestXml = modifyRequestXml(requestXml);
		// The cast requires the root to unmarshal as a JAXBElement. Both this parse and the
		// marshal below use UTF-8 bytes.
		JAXBElement jaxbEl = (JAXBElement) unmarshaller.unmarshal(new ByteArrayInputStream(requestXml.getBytes("UTF-8")));
		Object reqObj = jaxbEl.getValue();
		
		// Each branch tests a distinct request class, so at most one matches, and the response
		// element produced by the factory corresponds to that operation.
		if (reqObj instanceof PingRequest ) {
			PingResponse response = deployService.ping((PingRequest)reqObj);
			responseEl = objFac.createPingResponse(response);
		} else if (reqObj instanceof DeployServiceRequest) {
			DeployServiceResponse res = deployService.deployService((DeployServiceRequest)reqObj);
			responseEl = objFac.createDeployServiceResponse(res);
		} else if (reqObj instanceof DeployProjectRequest) {
			DeployProjectResponse response = deployService.deployProject((DeployProjectRequest)reqObj);
			responseEl = objFac.createDeployProjectResponse(response);
		} else if (reqObj instanceof DeployServicesRequest) {
			DeployServicesResponse response = deployService.deployServices((DeployServicesRequest)reqObj);
			responseEl = objFac.createDeployServicesResponse(response);
		} else if (reqObj instanceof UndeployServiceRequest) {
			UndeployServiceResponse response = deployService.undeployService((UndeployServiceRequest)reqObj);
			responseEl = objFac.createUndeployServiceResponse(response);
		} else if (reqObj instanceof UndeployServicesRequest) {
			UndeployServicesResponse response = deployService.undeployServices((UndeployServicesRequest)reqObj);
			responseEl = objFac.createUndeployServicesResponse(response);
		} else if (reqObj instanceof DeleteProjectRequest) {
			DeleteProjectResponse response = deployService.deleteProject((DeleteProjectRequest)reqObj);
			responseEl = objFac.createDeleteProjectResponse(response);
		} else if (reqObj instanceof GetServicesRequest) {
			GetServicesResponse response = deployService.getServices((GetServicesRequest)reqObj);
			responseEl = objFac.createGetServicesResponse(response);
		} else if (reqObj instanceof DeployConnectorsRequest) {
			DeployConnectorsResponse response = deployService.deployConnectors((DeployConnectorsRequest)reqObj);
			responseEl = objFac.createDeployConnectorsResponse(response);
		} else if (reqObj instanceof UndeployConnectorsRequest) {
			UndeployConnectorsResponse response = deployService.undeployConnectors((UndeployConnectorsRequest)reqObj);
			responseEl = objFac.createUndeployConnectorsResponse(response);
		} else if (reqObj instanceof DeleteProviderRequest) {
			DeleteProviderResponse response = deployService.deleteProvider((DeleteProviderRequest)reqObj);
			responseEl = objFac.createDeleteProviderResponse(response);
		} else if (reqObj instanceof AddPolicyRequest) {
			// Add and remove both return PolicyResponseStatus; only the factory method, and so the
			// response element name, tells them apart.
			PolicyResponseStatus response = deployService.attachPolicy((AddPolicyRequest)reqObj);
			responseEl = objFac.createAddPolicyResponse(response);
		} else if (reqObj instanceof RemovePolicyRequest) {
			PolicyResponseStatus response = deployService.detachPolicy((RemovePolicyRequest)reqObj);
			responseEl = objFac.createRemovePolicyResponse(response);
		}
		
		// Stays null when no branch matched, which leaves responseXml as "".
		if (responseEl != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			JaxbHelper.get().getMarshaller().marshal(responseEl, baos);
			// Decoded with the same UTF-8 charset used to encode, so non-ASCII content
			// round-trips.
			responseXml = baos.toString("UTF-8");
		}
		
		return responseXml;
	}

	/**
	 * Modifies request XML to update the vsdXml elements. The first child element of each vsdXml
	 * element is detached and added back as CDATA text holding its serialized form.
	 * On any parse error the original request XML is returned.
	 */
	private String modifyRequestXml(String requestXml) {
		// Seeded with the input, so the input is returned when no vsdXml element has children or
		// parsing fails before any rewrite.
		String modifiedXml = requestXml;
		XMLStreamReader reader = null;
		try {
			reader = StAXUtils.createXMLStreamReader(new ByteArrayInputStream(requestXml.getBytes("UTF-8")));
			StAXOMBuilder builder = new StAXOMBuilder(reader);
			OMElement docEl = builder.getDocumentElement();
			
			//xpath for searching a vsdXml element
			AXIOMXPath xp = new AXIOMXPath("//ns:vsdXml");
			// Same URI that getNSData binds to "ns", so the XPath matches the elements produced by
			// documentToXMLString.
			xp.addNamespace("ns", "http://deployment.cloudstreams.zallador.com");
			
			List results = (List) xp.evaluate(docEl);
			
			if (!results.isEmpty()) {
				for (Iterator iterator = results.iterator(); iterator.hasNext();) {
					Object obj = iterator.next();
					if (obj instanceof OMElement) {
						OMElement vsdEl = (OMElement) obj;
						// Only the first child element is moved into CDATA; any later child
						// elements of vsdXml stay as elements.
						OMElement contents = vsdEl.getFirstElement();
						if (contents != null) {
							contents.detach();
							//add the serialized contents as a CDATA node to vsdEl
							OMFactory omFac = OMAbstractFactory.getOMFactory();
							// Example: <ns:vsdXml><a x="1"/></ns:vsdXml> becomes
							// <ns:vsdXml><![CDATA[<a x="1"/>]]></ns:vsdXml>, because toString
							// serializes the detached element.
							OMText omText = omFac.createOMText(contents.toString(), XMLStreamConstants.CDATA);
							vsdEl.addChild(omText);
							// The whole document is re-serialized after each rewrite, so the final
							// value includes every vsdXml element processed.
							modifiedXml = docEl.toString();
						}
					}
				}
			}
		} catch (Exception e) {
			// The error is printed and not rethrown. The method then returns whatever modifiedXml
			// held at that moment: the input if no element had been rewritten yet.
			e.printStackTrace();
		}
		return modifiedXml;
	}


	private String replaceTransformerFactoryImpl() {
		String origFac = System.getProperty(TRANSFORMER_FACTORY);
		System.setProperty(TRANSFORMER_FACTORY, "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		return origFac;
	}
	
	/**
	 * Overridable hook; the XML result is expected in docData under "xmldata".
	 */
	protected void doInvokeDocToXmlService(IData docData) throws Exception {
		Service.doInvoke(ifName, doc2XmlSvc, docData);
	}
	
	/**
	 * A null nodeData, from an empty response, skips the update entirely.
	 */
	protected void updateResponseInPipeline(IData data, String response, String resDocKey) throws Exception {
		//convert to node
		IData nodeData = convertStringToNode(response);
		
		if (nodeData != null) {
			// With "ns" bound to the deployment namespace, xmlNodeToDocument produces keys such as
			// "ns:pingResponse", which are looked up with resDocKey below.
			IDataUtil.put(nodeData.getCursor(), "nsDecls", getNSData());
			doInvokeXmlToDocService(nodeData);
			//extract out the response data and add it to the pipeline
			IData doc = IDataUtil.getIData(nodeData.getCursor(), "document");
			// The marshalled root must match resDocKey. For example, a ping request gives root
			// ns:pingResponse, which is then copied into the caller's pipeline under that same
			// key.
			IData resData = IDataUtil.getIData(doc.getCursor(), resDocKey);
			IDataUtil.put(data.getCursor(), resDocKey, resData);
		}
	}
	
	protected void doInvokeXmlToDocService(IData toDocData) throws Exception {
		Service.doInvoke(ifName, xml2DocSvc, toDocData);
	}
	
	/**
	 * Returns null for null or empty XML, so no service is invoked. Otherwise the node is left in
	 * the returned IData for xmlNodeToDocument to read.
	 */
	protected IData convertStringToNode(String responseXml) throws Exception {
		IData toNodeData = null;
		if (StringUtils.isNotEmpty(responseXml)) {
			toNodeData = IDataFactory.create();
			IDataCursor cur = toNodeData.getCursor();
			IDataUtil.put(cur, "isXML", true);
			IDataUtil.put(cur, "xmldata", responseXml);
			doInvokeXmlStringToNodeService(toNodeData);
		}
		return toNodeData;
	}
	
	protected void doInvokeXmlStringToNodeService(IData toNodeData) throws Exception {
		Service.doInvoke(ifName, strToNodeSvc, toNodeData);
	}
	
	/**
	 * Builds the documentToXMLString inputs: namespace declarations, addHeader set to true, and
	 * the wrapped request under "document".
	 */
	private IData getRootDocumentData(IData wrappedData) {
		IData docData = IDataFactory.create();
		IDataCursor docCur = docData.getCursor();
		IDataUtil.put(docCur, "nsDecls", getNSData());
		IDataUtil.put(docCur, "addHeader", true);
		IDataUtil.put(docCur, "document", wrappedData);
		return docData;
	}
	
	/**
	 * Creates a new IData holding rec under key, giving the serializer a named root element.
	 */
	private IData getWrappedIData(String key, IData rec) {
		IData wrappedData = IDataFactory.create();
		IDataUtil.put(wrappedData.getCursor(), key, rec);
		return wrappedData;
	}
	
	/**
	 * Built new on each call. The same three prefix bindings are used to serialize requests and to
	 * parse responses.
	 */
	private IData getNSData() {
		IData nsdecls = IDataFactory.create();
		IDataCursor cursor = nsdecls.getCursor();
		IDataUtil.put(cursor, "ns", "http://deployment.cloudstreams.zallador.com");
		IDataUtil.put(cursor, "xsi", "http://www.w3.org/2001/XMLSchema-instance");
		IDataUtil.put(cursor, "xs", "http://www.w3.org/2001/XMLSchema");
		return nsdecls;
	}

	/**
	 * Sets the backend on this instance. When called on get(), it applies to every static entry
	 * point.
	 */
	public void setDeployService(IDeploymentService deployService) {
		this.deployService = deployService;
	}


	
}
