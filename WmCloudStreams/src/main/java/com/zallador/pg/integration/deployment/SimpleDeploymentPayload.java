/*
 * Builds a deployment payload from a simple-format IData request. The request type selects which
 * of the service, consumer-application and registered-consumer converters run, and they fill the
 * request collections inherited from DeploymentPayload. Only med:update, med:remove and
 * med:replace are accepted; any other type is logged and rejected.
 */
package com.zallador.pg.integration.deployment;

import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import javax.xml.datatype.DatatypeConfigurationException;

public class SimpleDeploymentPayload extends DeploymentPayload {

  
  /**
   * Opens its own cursor over inData and always destroys it. The cursor-based constructor instead
   * leaves destroying inCursor to the caller.
   */
  public SimpleDeploymentPayload( IData inData, String inRequestType) 
    throws IllegalArgumentException, DatatypeConfigurationException
  {
    IDataCursor csr = inData.getCursor();
    try {
      initFrom( csr, inRequestType);
    } finally {
      csr.destroy();
    }
  }
  
  public SimpleDeploymentPayload( IDataCursor inCursor, String inRequestType) 
  throws IllegalArgumentException, DatatypeConfigurationException
  {
    initFrom( inCursor, inRequestType);
  }
  
  private void initFrom( IDataCursor inCursor, String inRequestType) 
  throws IllegalArgumentException, DatatypeConfigurationException
  {
    // Update fills the deploy and update collections, and remove fills the undeploy and remove
    // collections. Replace fills only the consumer update and remove collections and reads no
    // service data. The comparison is case-sensitive, and a null inRequestType falls through to
    // the error branch.
    if (getTopLevelUpdateKey().equals( inRequestType)) {
      ServicesSimplePayloadConverter.iDataToDeployRequests( inCursor, serviceDeployRequests);
      ConsumerAppsSimplePayloadConverter.iDataToUpdateRequests( inCursor, consumerUpdateRequests);
      RegisteredConsumerNamesSimplePayloadConverter.iDataToUpdateRequests( inCursor, registeredConsumerUpdateRequests);
    } else if (getTopLevelRemoveKey().equals( inRequestType)) {
      ServicesSimplePayloadConverter.iDataToUndeployRequests( inCursor, serviceUndeployRequests);
      ConsumerAppsSimplePayloadConverter.iDataToRemoveRequests( inCursor, consumerRemoveRequests);
      RegisteredConsumerNamesSimplePayloadConverter.iDataToRemoveRequests( inCursor, registeredConsumerRemoveRequests);
    } else if (getTopLevelReplaceKey().equals( inRequestType)) {
      ConsumerAppsSimplePayloadConverter.iDataToReplaceRequests( inCursor, consumerUpdateRequests, consumerRemoveRequests);
      RegisteredConsumerNamesSimplePayloadConverter.iDataToReplaceRequests( inCursor, registeredConsumerUpdateRequests
    		  																								, registeredConsumerRemoveRequests);
    } else {
      Object[] params = new Object[] {inRequestType};
    	LOG_RES.logger().error("0050.0520",params);
  		LocalizedMessage msg = LOG_RES.newMessage("0050.0520", params);
      throw new IllegalArgumentException( msg.getMessage());
    }
  }

  /**
   * These are the values a caller may pass as inRequestType, exposed through the static getters
   * below.
   */
  private final static String
    UPDATE_KEY = "med:update",
    REPLACE_KEY = "med:replace",
    REMOVE_KEY = "med:remove";

  public static String getTopLevelUpdateKey() {
    return UPDATE_KEY;
  }

  public static String getTopLevelReplaceKey() {
    return REPLACE_KEY;
  }

  public static String getTopLevelRemoveKey() {
    return REMOVE_KEY;
  }
  
  

}
