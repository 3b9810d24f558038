package com.zallador.cloudstreams.util;

import com.ibm.wsdl.BindingOperationImpl;
import com.ibm.wsdl.PortImpl;
import com.ibm.wsdl.ServiceImpl;
import com.ibm.wsdl.xml.WSDLReaderImpl;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.xml.sax.InputSource;

public class WSDLHelper {

	/**
	 * 
	 * @param existingWsdl
	 * @param freshWsdl
	 * @param connectorInfo
	 * @return Boolean value true if new updated wsdl matches the one currently being used. false if not.
	 * @throws Exception 
	 * @throws WSDLException 
	 * 
	 */ 
	private static boolean validate(String existingWsdl,
			String freshWsdl,
			ConnectorInfo connectorInfo) throws WSDLException, Exception {
		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[] {"Going to validate new wsdl: "+freshWsdl+" againts this existing wsdl: "+existingWsdl});

		boolean valid=false;
		try{
			WSDLReader reader = new WSDLReaderImpl();
			Definition existWsdlDef = reader.readWSDL(existingWsdl);
			WSDLReader reader2 = new WSDLReaderImpl();
			Definition freshWsdlDef = reader2.readWSDL(freshWsdl);

			Map allServices =  existWsdlDef.getAllServices();
			for (Object keyObj : allServices.keySet()) {
				if (keyObj instanceof QName ){
					QName key = (QName)keyObj;
					Object obj = allServices.get(key);
					if (obj instanceof ServiceImpl) {
						ServiceImpl currService = (ServiceImpl)obj;
						String serviceName = currService.getQName().getLocalPart();
						Map ports = currService.getPorts();

						for (Object eachPort : ports.values()){
							if (eachPort instanceof PortImpl){
								PortImpl currPort = (PortImpl)eachPort;
								String portname = currPort.getName();


								//Fetch namespaces and make sure they match in both the wsdl.
								valid= validateNamespaces(existWsdlDef, freshWsdlDef)  && //check if namespaces match or not.
								//Fetch all operations corresponding to this port and make sure we don't remove any operation from wsdl.
								validateOperations(freshWsdlDef,serviceName,currPort,portname); //each operation should match.

								Boolean validUsingCustomService = validateUsingCustomService(existingWsdl,freshWsdl,connectorInfo,portname);

								valid = valid && validUsingCustomService;
							}
						}
					}
				}			
			}
			return valid;
		}catch(WSDLException e){
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]
					{e.getLocalizedMessage()});
			String faultCode = e.getFaultCode();
			if (!StringUtil.isEmpty(faultCode) && faultCode.equalsIgnoreCase("PARSER_ERROR")){
				String err = "Error while parsing the wsdl file.Please point a valid wsdl file. For more info refer logs.";
				throw new Exception(err);
			}
			throw e;
		}catch (CloudStreamsConnectorException connExc){
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]
					{connExc.toString()});
			throw connExc;
		}catch(Exception ex){
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]
					{ex.toString()});
			throw ex;
		}

	}

	private static Boolean validateUsingCustomService(String existingWsdl, String freshWsdl, ConnectorInfo connectorInfo, String portname) throws Exception{
		Boolean validUsingCustomService = true;
		String customService ="";

		try {
			CloudStreamsConnectorType model = CloudStreamsProviderManager.getInstance().getConnectorModel(connectorInfo);
			List<ServiceType> services = model.getServices();
			for (ServiceType service : services ){
				PropertyType validateWith = service.getProperty("validateWith");
				if (validateWith==null){
					ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]
							{"No custom service is provided for validating the wsdl"});
					return true;
				}
				else if (!StringUtil.isEmpty(validateWith.getValue())){
					customService = validateWith.getValue();
					validUsingCustomService = validateWsdlCustom(customService,existingWsdl,freshWsdl);
				}else {
					ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]
							{"Null or Blank custom service name was specified. Please provide one."});
					throw new RuntimeException("Null or Blank custom service name was specified. Please provide one.");
				}
			}
		}catch(CloudStreamsConnectorException e){
			throw e;
		}

		String toLog = (validUsingCustomService)?"successful":"not successful";
		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]
				{"The validation through custom service was "+toLog});

		if (!validUsingCustomService){
			throw new Exception("The validation through custom service was "+toLog+". Please refer to logs for more information.");
		}

		return validUsingCustomService;
	}

	private static boolean validateNamespaces(Definition existWsdlDef,Definition freshWsdlDef) throws Exception{


		/**
		 * validate Namespaces. //qname is like this {namespaceuri}namespaceprefix:localrootelementname
		 */
		boolean isNamespacesValid=false;
		Map existingNamespaces = existWsdlDef.getNamespaces();

		//for each existing namespace there should be an identical namespace in freshwsdldef.
		List<String> nsErrors = new ArrayList<String>();
		for (Object key : existingNamespaces.keySet()){
			if (key instanceof String){
				String prefix = (String)key;
				String existingNs = existWsdlDef.getNamespace(prefix);
				String freshNs = freshWsdlDef.getNamespace(prefix);
				isNamespacesValid = existingNs.equals(freshNs);
				if (!isNamespacesValid){
					nsErrors.add("For '"+prefix+"' prefix  there is a mismatch between old and new namespace. Old namespace was: '"+existingNs+"' and New namespace is '"+freshNs+"'");
				}
			}else {
				throw new RuntimeException("Could not validate Namespaces as the namespace prefix should be string");
			}
		}//end-for

		if (!isNamespacesValid || !nsErrors.isEmpty()){
			String allErr =  String.join(",", nsErrors);
			String cumulativeErr = "Namespaces does not match, Details: " + allErr;
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]
					{cumulativeErr});
			throw new Exception(cumulativeErr);	}

		String toLog = (isNamespacesValid)?"successful":"not successful";
		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]
				{"The namespace validation was "+toLog});
		return isNamespacesValid;
	}

	/**
	 * validates the new wsdl with the existing one using provided service.
	 * @param customService
	 * @param oldWsdl
	 * @param newWsdl
	 */
	private static boolean validateWsdlCustom(String customService, String oldWsdl, String newWsdl) {

		//Validate if service name is correct or not.
		validateServiceName(customService);

		//creates an input pipeline for invoking the custom service.
		IData inputPipeline = createPipeline(oldWsdl,newWsdl);
		try {
			NSName nsName = NSName.create(customService);

			//invoke the service and get return status
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]
					{"Invoking '"+customService+"' service"});
			IData data = Service.doInvoke(nsName, inputPipeline);
			return ValuesEmulator.getBoolean(data, "result");
		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]
					{e.getLocalizedMessage()});
			String message ="Could not execute custom validation service '"+customService+"' to validate the new wsdl. Please refer logs for more information.";
			throw new RuntimeException(message);
		}//end-catch

	}

	/**
	 * 
	 * check if the service is present in wM server or not.
	 * @param customService
	 */
	private static void validateServiceName(String customService) {
		NSNode node = Namespace.current().getNode(customService);
		if (node == null ) throw new RuntimeException("The specifed custom service does not exists.");
	}

	/**
	 * create a pipeline with two keys old and new which contains locations of old and new wsdl.
	 * @param oldWsdl
	 * @param newWsdl
	 * @return
	 */
	private static IData createPipeline(String oldWsdl, String newWsdl) {
		//		Inputs: oldWsdl, newWsdl --> both inputs will be string.
		//		Outputs: result  --> boolean.


		//create a pipeline;
		IData inputPipeline = IDataFactory.create();
		ValuesEmulator.put(inputPipeline, "oldWsdl", oldWsdl);
		ValuesEmulator.put(inputPipeline, "newWsdl", newWsdl);

		return inputPipeline;
	}



	/**
	 * Validates if specified service adheres to <code>validateWsdlSpec</code>
	 * else it throws Exception.
	 * 
	 * @param serviceName       Qualified name of service e.g {@code namespace_path:svc_name}
	 * @param validateWsdlSpec  specification the service has to follow
	 * @return                  {@code true} if specified service is service is compliant.
	 * @throws Exception
	 */
	public static boolean validateWsdlSpec(String serviceName, String validateWsdlSpec) throws Exception {
		if(!ServiceUtils.isServiceSpecCompliant(serviceName, validateWsdlSpec)) {
			Object[] params = new Object[] {serviceName, validateWsdlSpec};
			String message = "Invalid wsdl validate service '" + serviceName + "'.Ensure that the service follows the specification\\: " + validateWsdlSpec;

			throw new Exception(message);
		}

		return true;
	}

	/**
	 * fetch all operations corresponind to this port and make sure they match between old and new wsdl.
	 * @param freshWsdlDef
	 * @param serviceName
	 * @param currPort 
	 * @param portname
	 * @return
	 * @throws Exception 
	 */
	private static boolean validateOperations(Definition freshWsdlDef,
			String serviceName,PortImpl currPort, String portname) throws Exception {
		Boolean isValid = false;

		List<String> newOperations = getOperations(freshWsdlDef,serviceName,portname); 
		List<String> existingOps = new ArrayList<String>();
		List bindingOperations = currPort.getBinding().getBindingOperations();
		for (Object bindingObj : bindingOperations) 
		{
			if (bindingObj instanceof BindingOperationImpl)
			{
				BindingOperationImpl impl = (BindingOperationImpl) bindingObj;
				String operation = impl.getOperation().getName();
				existingOps.add(operation);
			}
		}	

		isValid = newOperations.containsAll(existingOps);

		if (!isValid){
			List<String> missingList = existingOps.stream().filter(op -> !newOperations.contains(op)).collect(Collectors.toList());
			throw new Exception("These operations were missing in the new wsdl "+missingList);
		}
		String toLog = (isValid)?"successful":"not successful";
		ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]
				{"The operation validation was "+toLog});

		return isValid;
	}

	/**
	 * fetch all operations corresponding to this port from the wsdl.
	 * @param wsdlDefinition
	 * @param serviceName
	 * @param portname
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private static List<String> getOperations(Definition wsdlDefinition,String serviceName, String portname) {


		List<String> operations  = new ArrayList<String>();

		if (serviceName == null || serviceName.isEmpty() ) return operations;

		if (portname  == null || portname.isEmpty()) return operations;

		String locationURI ="";
		Map allServices =  wsdlDefinition.getAllServices();
		for (Object keyObj : allServices.keySet()) {
			if (keyObj instanceof QName){
				QName key = (QName)keyObj;
				if (key.getLocalPart().equals(serviceName)){
					Object obj = allServices.get(key);
					if (obj instanceof ServiceImpl) {
						ServiceImpl service = (ServiceImpl)obj;
						Map ports = service.getPorts();

						for (Object eachPort : ports.values()){
							if (eachPort instanceof PortImpl){
								String portName = ((PortImpl) eachPort).getName();
								if (portname.equals(portName)){

									Binding binding = ((PortImpl) eachPort).getBinding();								
									List bindingOperations = binding.getBindingOperations();

									for (Object bindingObj : bindingOperations) 
									{
										if (bindingObj instanceof BindingOperationImpl)
										{
											BindingOperationImpl impl = (BindingOperationImpl) bindingObj;
											String operation = impl.getOperation().getName();
											operations.add(operation);
										}
									}
								}
							}

						}
					}

				}

			}
		}

		return operations;
	}

	/**
	 * Lists all the operations which are present in WSDL but not in interaction. Returns an empty list in case every WSDL operation is present in the interactions.
	 * @param interactions
	 * @param wsdlOperationList
	 * @return
	 * @throws Exception 
	 */
	private static List<String> inspectOperations(List<String> interactions , List<String> wsdlOperationList) throws Exception {

		if (interactions ==null || wsdlOperationList ==null){
			String msg = "Interaction list or WSDL operation list can not be null";
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]
					{msg});
			throw new Exception(msg);
		}

		if (interactions.isEmpty()){
			String msg = "Interaction list can not be empty";
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]
					{msg});
			throw new Exception(msg);
		}

		if (wsdlOperationList.isEmpty()){
			String msg = "WSDL operation list can not be empty";
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0260", new String[]
					{msg});
			throw new Exception(msg);
		}

		List<String> missingInWSDL=interactions.stream().filter(aObject -> !wsdlOperationList.contains(aObject)).collect(Collectors.toList());

		if (missingInWSDL.size()>0) {
			String msg1 = String.format("Following operations %s are missing in WSDL: ", missingInWSDL);
			ICloudStreamsLogger.cloudServiceLogger.warn("0503.0260", new String[]
					{msg1});
		} else {
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[]
					{"All interactions are present in WSDL"});
		}

		List<String> missingInConnector=wsdlOperationList.stream().filter(aObject -> !interactions.contains(aObject)).collect(Collectors.toList());

		if (missingInConnector.size()>0) {
			String msg2 = String.format("Following operations %s are missing in connector: ", missingInConnector);
			ICloudStreamsLogger.cloudServiceLogger.warn("0503.0260", new String[]
					{msg2});
		} else {
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260", new String[]
					{"All wsdl operations are present in interactions"});
		}

		return missingInConnector;
	}

	/** 
	 * 
	 * Provide a wsdl url or wsdlContent and check if all the operations mentioned in <code>operations</code> param are present in wsdl.
	 * @param wsdlUrl
	 * @param operations
	 * @param serviceName
	 * @return
	 * @throws Exception 
	 * @throws WSDLException 
	 */
	public static boolean validateOnOperations(String wsdlUrl,String wsdlAsStr, List<String> operations, String serviceName) throws WSDLException, Exception {

		List<String> opWsdl = new ArrayList<String>();
		if (!StringUtil.isEmpty(wsdlUrl)){
			opWsdl = getOperationsFromUrl(wsdlUrl,serviceName);
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",new String[]
					{"Got : "+opWsdl.size()+" operations in "+wsdlUrl});
		}
		if (!StringUtil.isEmpty(wsdlAsStr)){
			opWsdl = getOperationsFromContent(wsdlAsStr,serviceName);
			ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",new String[]
					{"Got : "+opWsdl.size()+" operations in wsdl which is sent as a content"});
		}

		ICloudStreamsLogger.cloudServiceLogger.trace("0503.0260",new String[]
				{" Got these operation list from wsdl content "+opWsdl });

		inspectOperations(operations, opWsdl);
		return opWsdl.containsAll(operations);
	}


	/**
	 * fetch all operations of the first port of a service provided service name, and wsdl definition object.
	 * @param serviceName
	 * @param wsdlDefinition
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static List<String> getOperationPerService(String serviceName, Definition wsdlDefinition) {
		
		Map allServices =  wsdlDefinition.getAllServices();
		String portname="";
		List<String> wsdlOperations = new ArrayList<String>();
		for (Object keyObj : allServices.keySet()) {
			if (keyObj instanceof QName){
				QName key = (QName)keyObj;
				Object obj = allServices.get(key);
				if (obj instanceof ServiceImpl) {
					ServiceImpl currService = (ServiceImpl)obj;
					String service = currService.getQName().getLocalPart();
					if (service.equals(serviceName) ){
						Map ports = currService.getPorts();
						//only the first port of the service is looked at
						Iterator iterator = ports.values().iterator();
						if (iterator.hasNext()){
							Object eachPort = iterator.next();
							if (eachPort instanceof PortImpl){
								PortImpl currPort = (PortImpl)eachPort;
								portname = currPort.getName();
								//Fetch all operations corresponding to this port 
								wsdlOperations = getOperations(wsdlDefinition,service,portname); 
							}//ends-if-port-instanceof

						}//ends-if-has-port
						break;
					}//end-if
				}

			}	
		}
		return wsdlOperations;
	}
	
	/**
	 * 
	 * @param wsdlFileSrc
	 * @return
	 * @throws IOException
	 * @throws WSDLException
	 */
	private static List<String> getWsdlOperationsFromWsdlFile(String wsdlFileSrc) throws IOException, WSDLException{

		List<String> operations = new ArrayList<String>();

		try {
			
			FileInputStream stream = new FileInputStream(new File(wsdlFileSrc));
			WSDLReaderImpl reader = new WSDLReaderImpl();
			Definition wsdlDefinition;
			try {
				wsdlDefinition = reader.readWSDL(null,new InputSource(stream));
			} finally {
				stream.close();
			}
				
		
			operations = getOperationPerService("", wsdlDefinition);
			return operations;

		} catch (IOException e) {
			throw e;
		} catch(WSDLException e){
			throw e;
		}

	}
	/**
	 * 
	 * @param wsdlAsStr
	 * @param serviceName
	 * @return
	 * @throws WSDLException
	 */	
	public static List<String> getOperationsFromContent(String wsdlAsStr, String serviceName) throws WSDLException{
		
		List<String> operationList = new ArrayList<String>();
		InputStream inputStream = new ByteArrayInputStream(wsdlAsStr.getBytes(Charset.forName("UTF-8")));
		WSDLReaderImpl reader = new WSDLReaderImpl();

		try {
			Definition wsdlDefinition = reader.readWSDL(null,new InputSource(inputStream));
			ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",new String[] {"Going to retrieve operations from wsdl content"});
			operationList = getOperationPerService(serviceName, wsdlDefinition);
		return operationList;

		} catch (WSDLException e) {
		
			throw e;
		}
		

	}
	

/**
 * 
 * if the wsdl contains service that is not same as the current service,then its definitely wrong. It validates basic sanity of the new wsdl, specifically related to service.
 * @param wsdlAsStr
 * @param serviceName
 * @return
 * @throws WSDLException
 * @throws Exception
 */
	public static boolean validateServiceFromContent(String wsdlAsStr,
			String serviceName) throws WSDLException, Exception {
		

		InputStream inputStream = new ByteArrayInputStream(wsdlAsStr.getBytes(Charset.forName("UTF-8")));
		WSDLReaderImpl reader = new WSDLReaderImpl();
		
		try {
			Definition wsdlDefinition = reader.readWSDL(null,new InputSource(inputStream));
			
			Map allServices =  wsdlDefinition.getAllServices();
			List<String> wsdlOperations = new ArrayList<String>();
			for (Object keyObj : allServices.keySet()) {
				if (keyObj instanceof QName){
					QName key = (QName)keyObj;
					Object obj = allServices.get(key);
					if (obj instanceof ServiceImpl) {
						ServiceImpl currService = (ServiceImpl)obj;
						String service = currService.getQName().getLocalPart();
						if (!service.equals(serviceName) ){
							throw new Exception("The service: "+service+ " in the provided wsdl is different than the current service: "+serviceName);
						}//end-if
					
					}//ends-if-service-instanceof

				}//ends-if-qname-instanceof
			}//ends-for-services
				
			return true;
			

		} catch (WSDLException e) {

			throw e;
		}
	}
	/**
	 * similar to getOperationsFromContent method but takes url instead of wsdlContent.
	 * @param wsdlUrl
	 * @param serviceName
	 * @return
	 * @throws WSDLException
	 */
	private static List<String> getOperationsFromUrl(String wsdlUrl, String serviceName) throws WSDLException{
		List<String> operationList = new ArrayList<String>();
		WSDLReaderImpl reader = new WSDLReaderImpl();
				try {
					Definition wsdlDefinition = reader.readWSDL(wsdlUrl);
					ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260",new String[] {"Going to retrieve operations from wsdl url"+wsdlUrl});
					operationList = getOperationPerService(serviceName, wsdlDefinition);
				
					
				return operationList;

				} catch (WSDLException e) {
				
					throw e;
				}	}

}
