/*
 * Converts between the pipeline's IData documents, whose keys all carry the med: prefix, and the
 * virtual-service deploy/undeploy request and response model objects. On input,
 * iDataToDeployRequests and iDataToUndeployRequests read the serviceInfos document from the
 * caller's cursor, walk its array of per-service documents and add one model object per entry to
 * the caller's collection. On output, responsesToIData turns each deploy and undeploy response
 * into its own document, packs them all into one returnInfo array and inserts that under
 * serviceResponses at the caller's cursor. Date parsing, byte decoding and empty-string checks are
 * delegated to DeploymentPayload. Every cursor opened here is destroyed in a finally block, while
 * the caller's cursor is left open.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.HashSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

public class ServicesSimplePayloadConverter {

  /**
   * Reuses DeploymentPayload's logging resources instead of creating a separate set, so message
   * codes here are logged through the same resources.
   */
  static final PGLoggingResources LOG_RES = DeploymentPayload.LOG_RES;

  /////////////
  // Deployment
  //    serviceInfos := [ Document ]
  //    serviceDeployInfo+ // one entry for each virtual service in the submission
  //       name  
  //       key  
  //       vsdDoc  
  //       vsdSchemaVersion  
  //       modifiedDate  
  //       wsdlJarBytes?
  //
  //    Java-Equivalent Layout
  //        None--all document
  //
  /////////////
  protected static final String KEY_PREFIX = "med:";
  
  /**
   * Each key is the med: prefix plus the element name, so SVC_NAME_KEY is med:name.
   * SVCS_DEPLOY_KEY holds the same value as SVCS_UNDEPLOY_KEY, so both request kinds are read from
   * the same serviceInfos document.
   */
  protected static final String // Deployment request (input)
      SVCS_DEPLOY_KEY       	   = KEY_PREFIX+"serviceInfos",
      SVC_DETAILS_KEY       	   = KEY_PREFIX+"serviceDeployInfo",
      SVC_NAME_KEY          	   = KEY_PREFIX+"name",
      SVC_KEY_KEY           	   = KEY_PREFIX+"key",
      SVC_SCHEMA_VERSION_KEY     = KEY_PREFIX+"vsdSchemaVersion",
      SVC_MOD_DATE_KEY           = KEY_PREFIX+"modifiedDate",
      SVC_VSD_BYTES_KEY          = KEY_PREFIX+"vsdDoc",
      SVC_WSDL_JAR_KEY           = KEY_PREFIX+"wsdlJarBytes";  

  /**
   * Appends one VirtualServiceDeployInput per serviceDeployInfo entry to inTarget and never clears
   * it. A missing serviceInfos is logged at debug level and a missing entry array is skipped
   * silently, so neither case fails. An entry without vsdDoc throws IllegalArgumentException, and
   * any entries added before it stay in inTarget.
   */
  public static void iDataToDeployRequests( IDataCursor inCursor,
                                            Collection<VirtualServiceDeployInput> inTarget )
                                            throws IllegalArgumentException, DatatypeConfigurationException
  {
    // IDataUtil.getIData returns null when the key is not present, which the next check relies on.
    IData svcsData = IDataUtil.getIData( inCursor, SVCS_DEPLOY_KEY );
    if (svcsData==null) {
    	LOG_RES.logger().debug("0050.0521");
    } else {
	    IDataCursor svcsCsr = svcsData.getCursor();
	    try {
	      IData[] allDetails = IDataUtil.getIDataArray( svcsCsr, SVC_DETAILS_KEY );
		    if (allDetails!=null) {
		    	extractDeployDetails( allDetails, inTarget );
		    } 
	    } finally {
		    // Only the nested cursor is destroyed here; inCursor belongs to the caller.
		    if (svcsCsr!=null)      svcsCsr.destroy();
	    }   
    }
  }
  
  //////////////
  // Undeployment
  //    serviceInfos
  //       serviceUndeployInfo
  //          name  
  //          key  
  //
  //    Java-equivalent layout
  //        Document
  //            serviceUndeployRequests+
  //
  //////////////
  protected static final String // Undeployment fields (input), more follow req/resp
      SVCS_UNDEPLOY_KEY     	    = KEY_PREFIX+"serviceInfos",
      SVC_UNDEPLOY_DETAILS_KEY      = KEY_PREFIX+"serviceUndeployInfo",
      SVC_UNDEPLOY_NAME_KEY         = KEY_PREFIX+"name", 
      SVC_UNDEPLOY_KEY_KEY          = KEY_PREFIX+"key";
  /**
   * Follows the same steps as iDataToDeployRequests but reads serviceUndeployInfo entries, which
   * carry only a name and a key. A missing serviceInfos or entry array leaves inTarget unchanged.
   */
  public static void iDataToUndeployRequests( IDataCursor inCursor,
                                              Collection<VirtualServiceUndeployInput> inTarget )
                                              throws IllegalArgumentException, DatatypeConfigurationException
  {
    IData svcsData = IDataUtil.getIData( inCursor, SVCS_UNDEPLOY_KEY );
    if (svcsData==null) {
    	LOG_RES.logger().debug("0050.0529");
    } else {
	    IDataCursor svcsCsr = svcsData.getCursor();
	    try {
	      IData[] allDetails = IDataUtil.getIDataArray( svcsCsr, SVC_UNDEPLOY_DETAILS_KEY );
		    if (allDetails!=null) {
		    	extractUndeployDetails( allDetails, inTarget );
		    } 
	    } finally {
		    if (svcsCsr!=null)      svcsCsr.destroy();
	    }   
    }
  }
  
  //////////////
  // Response
  //
  //        Document
  //            serviceResponses
  //               returnInfo+
  //                  key
  //                  statusCode
  //                  statusMessage
  //                  <bindingEndPoints>
  //                      endPoint+
  //
  //////////////
  protected static final String // Response
      SVC_RESP_OUT_KEY    = KEY_PREFIX+"serviceResponses",
      ONE_SVC_RESP_KEY   = KEY_PREFIX+"returnInfo",
      SVC_RESP_KEY_KEY    = KEY_PREFIX+"key",
      SVC_ENDPOINTS_KEY   = KEY_PREFIX+"bindingEndPoints",
      SVC_ENDPOINT_KEY    = KEY_PREFIX+"endPoint",
      STATUS_CODE_KEY     = KEY_PREFIX+"statusCode",
      STATUS_MSG_KEY      = KEY_PREFIX+"statusMessage";
  /**
   * Deploy and undeploy responses each become one returnInfo entry, and the combined document is
   * inserted after inCursor's current position under serviceResponses. Both collections are
   * iterated directly, so neither may be null. If both are empty, the result is a serviceResponses
   * document holding an empty returnInfo array.
   */
  public static void responsesToIData( Collection<VirtualServiceDeployResponse> inDeployResponses, 
                                       Collection<VirtualServiceUndeployResponse> inUndeployResponses,
                                       IDataCursor inCursor) {
    
    // First, convert to IData
    Collection<IData> responseDatas = new HashSet<IData>();
    // A HashSet does not keep insertion order, so the returnInfo entries may not follow the order
    // of the input collections, and deploy entries may be mixed with undeploy entries.
    convertDeployResponses( inDeployResponses, responseDatas);
    convertUndeployResponses( inUndeployResponses, responseDatas);
    // Next, combine all responses into array
    IData respData = combineResponseData( responseDatas);
    inCursor.insertAfter(SVC_RESP_OUT_KEY, respData);
     
  }


  ///////////////////////////////////////////////
  // Support methods for Deployment
  ///////////////////////////////////////////////

  private static void extractDeployDetails( IData[] inArray, Collection<VirtualServiceDeployInput> inTarget)
  throws IllegalArgumentException, DatatypeConfigurationException
  {
    // Processing stops at the first entry that throws; entries before it are already in inTarget.
    for (IData nextData: inArray) {
      VirtualServiceDeployInput deployRequest = extractDeployDetails( nextData );
      inTarget.add(deployRequest);
    }
  }

  /**
   * Copies name, key and vsdSchemaVersion as read, so each may be null. modifiedDate is parsed and
   * set only when the parse yields a calendar. vsdDoc is required and wsdlJarBytes is optional.
   */
  private static VirtualServiceDeployInput extractDeployDetails( IData inData )
  throws IllegalArgumentException, DatatypeConfigurationException
  {
    VirtualServiceDeployInput     // Return value
      returnRequest = null;
    IDataCursor 
      csr = inData.getCursor();
    try {
    
      returnRequest = new VirtualServiceDeployInput();
      returnRequest.setName(IDataUtil.getString( csr, SVC_NAME_KEY));
      returnRequest.setKey(IDataUtil.getString( csr, SVC_KEY_KEY));
      returnRequest.setVsdSchemaVersion(IDataUtil.getString(csr, SVC_SCHEMA_VERSION_KEY));
      String temp = IDataUtil.getString( csr, SVC_MOD_DATE_KEY);
      XMLGregorianCalendar 
        modDate = stringToCalendar( temp);
      // When the parse returns null, the model keeps its default deploy date.
      if (modDate!=null) {
        returnRequest.setDeployDate( modDate);
      }
      // Runs after setName because the error raised for a missing vsdDoc puts the service name
      // into its message.
      transferVsd( returnRequest, csr);
      transferWsdlSchemaJar( returnRequest, csr);
      temp = IDataUtil.getString(csr, SVC_WSDL_JAR_KEY);
   

    } finally {
      csr.destroy();
    }
    return returnRequest;
  }
  /**
   * Copies vsdDoc as a string. A null or empty value is logged at error level, then thrown as an
   * IllegalArgumentException whose localized text carries the service name.
   */
  private static void transferVsd( VirtualServiceDeployInput inRequest, IDataCursor inCursor)
  {
    String rawString = IDataUtil.getString( inCursor, SVC_VSD_BYTES_KEY);
    if (neitherNullNorEmpty( rawString)) {
      inRequest.setVsdString( rawString);
    } else {
      Object[] params = new Object[] {inRequest.getName()};
    	  LOG_RES.logger().error("0050.0528",params);
  		LocalizedMessage msg = LOG_RES.newMessage("0050.0528", params);
      throw new IllegalArgumentException( msg.getMessage());
    }
  }
  /**
   * wsdlJarBytes is optional. When it is present and non-empty, its string is decoded to bytes
   * through DeploymentPayload; otherwise the request gets no WSDL bytes.
   */
  private static void transferWsdlSchemaJar( VirtualServiceDeployInput inRequest, IDataCursor inCursor)
  {
    String rawString = IDataUtil.getString( inCursor, SVC_WSDL_JAR_KEY);
    if (neitherNullNorEmpty( rawString)) {
      byte[] decodedBytes = decodeToBytes( rawString);
      inRequest.setWsdlBytes( decodedBytes);
    }
  }


  ///////////////////////////////////////////////
  // Support methods for Undeployment
  ///////////////////////////////////////////////

  private static void extractUndeployDetails( IData[] inArray, Collection<VirtualServiceUndeployInput> inTarget)
  throws IllegalArgumentException, DatatypeConfigurationException
  {
    for (IData nextData: inArray) {
      VirtualServiceUndeployInput undeployRequest = extractUndeployDetails( nextData );
      inTarget.add(undeployRequest);
    }
  }

  /**
   * Reads only name and key, and either may be null if the entry lacks it.
   */
  private static VirtualServiceUndeployInput extractUndeployDetails( IData inData )
  throws IllegalArgumentException, DatatypeConfigurationException
  {
    VirtualServiceUndeployInput     // Return value
      returnRequest = null;
    IDataCursor 
      csr = inData.getCursor();
    try {
    
      returnRequest = new VirtualServiceUndeployInput();
      returnRequest.setName(IDataUtil.getString( csr, SVC_UNDEPLOY_NAME_KEY));
      returnRequest.setKey(IDataUtil.getString( csr, SVC_UNDEPLOY_KEY_KEY));
   	  // In SimplePayload, no further fields are present for undeployment

    } finally {
      csr.destroy();
    }
    return returnRequest;
  }


  ///////////////////////////////////////////////
  // Support methods for response generation
  ///////////////////////////////////////////////
  private static void convertDeployResponses( Collection<VirtualServiceDeployResponse> inResponses, Collection<IData> inDatas )
  {
	for(VirtualServiceDeployResponse nextResponse : inResponses) {
      inDatas.add( createDeployResponse( nextResponse));
    }
  }
  
  private static void convertUndeployResponses( Collection<VirtualServiceUndeployResponse> inResponses, Collection<IData> inDatas )
  {
	for(VirtualServiceUndeployResponse nextResponse : inResponses) {
      inDatas.add( createUndeployResponse( nextResponse));
    }
  }
  
  /**
   * Wraps all response documents in one new document, stored under a single returnInfo key as an
   * IData array sized exactly to the collection.
   */
  private static IData combineResponseData( Collection<IData> inDatas) {
    IData 
      returnData = IDataFactory.create();
    IDataCursor 
      casCsr = returnData.getCursor();
    try {
      IData[] respData = inDatas.toArray( new IData[inDatas.size()]);
      casCsr.insertAfter(ONE_SVC_RESP_KEY, respData);
    } finally {
      casCsr.destroy();
    }
    return returnData;
  }
  
  /**
   * Writes key, statusCode and statusMessage in that order, then the bindingEndPoints
   * sub-document. Each value is stored exactly as its getter returns it.
   */
  private static IData createDeployResponse( VirtualServiceDeployResponse inResponse )
  {
    IData 
      returnData = IDataFactory.create();
    IDataCursor 
      csr = returnData.getCursor();
    try {
      csr.insertAfter( SVC_RESP_KEY_KEY, inResponse.getKey() );
      csr.insertAfter( STATUS_CODE_KEY, inResponse.getStatusCode());
      csr.insertAfter( STATUS_MSG_KEY, inResponse.getStatusMessage());
      IData
        endpointsData = createDistributeEndpointsOutput( inResponse);
      if (endpointsData!=null) {
        csr.insertAfter( SVC_ENDPOINTS_KEY, endpointsData);
      }
    } finally {
      csr.destroy();
    }
    return returnData;
  }
  /**
   * Stores all endpoints as one String array under a single endPoint key, so two endpoints give
   * endPoint = [a, b]. getBindingEndPoints must return a non-null collection because size and
   * toArray are called on it directly.
   */
  private static IData createDistributeEndpointsOutput( VirtualServiceDeployResponse inResponse)
  {
    IData returnData = IDataFactory.create();
    IDataCursor csr = returnData.getCursor();
    try {
      if (inResponse!=null) {
        Collection<String> epList = inResponse.getBindingEndPoints();
        String[] epArray = epList.toArray(new String[epList.size()]);
        csr.insertAfter( SVC_ENDPOINT_KEY, epArray);
      } else {
    	  LOG_RES.logger().debug("0050.0513",new Object[] {"Endpoints"});
      }
    } finally {
      csr.destroy();
    }
    return returnData;
  }

  /**
   * Follows the same steps as createDeployResponse. SVC_UNDEPLOY_KEY_KEY has the same med:key
   * value as SVC_RESP_KEY_KEY, so both response kinds use the same key name.
   */
  private static IData createUndeployResponse( VirtualServiceUndeployResponse inResponse )
  {
    IData 
      returnData = IDataFactory.create();
    IDataCursor 
      csr = returnData.getCursor();
    try {
      csr.insertAfter( SVC_UNDEPLOY_KEY_KEY, inResponse.getKey() );
      csr.insertAfter( STATUS_CODE_KEY, inResponse.getStatusCode());
      csr.insertAfter( STATUS_MSG_KEY, inResponse.getStatusMessage());
      IData
        endpointsData = createDistributeEndpointsOutput( inResponse);
      if (endpointsData!=null) {
        csr.insertAfter( SVC_ENDPOINTS_KEY, endpointsData);
      }
    } finally {
      csr.destroy();
    }
    return returnData;
  }
  /**
   * Inserts a separate endPoint entry for each endpoint instead of one array, so two endpoints
   * give two endPoint keys, and an empty list leaves the sub-document empty. The null-response
   * message is logged at trace level here rather than at debug.
   */
  private static IData createDistributeEndpointsOutput( VirtualServiceUndeployResponse inResponse)
  {
    IData returnData = IDataFactory.create();
    IDataCursor csr = returnData.getCursor();
    try {
      if (inResponse!=null) {
        Collection<String> epList = inResponse.getBindingEndPoints();
        for(String nextEp : epList) {
          csr.insertAfter(SVC_ENDPOINT_KEY, nextEp);
        }
      } else {
    	  LOG_RES.logger().trace("0050.0513",new Object[] {"Endpoints"});
      }
    } finally {
      csr.destroy();
    }
    return returnData;
  }

  /**
   * This and the two helpers below delegate to DeploymentPayload, so this converter shares its
   * date parsing, decoding and emptiness rules.
   */
  private static XMLGregorianCalendar stringToCalendar( String inDateString) throws DatatypeConfigurationException {

	  return DeploymentPayload.stringToCalendar(inDateString);
  }
  
 private static byte[] decodeToBytes( String inString) {
  
	   return DeploymentPayload.decodeToBytes(inString);
 }
  
 private static boolean neitherNullNorEmpty( String inString) {
   
	   return DeploymentPayload.neitherNullNorEmpty(inString);
 }
  

 }
