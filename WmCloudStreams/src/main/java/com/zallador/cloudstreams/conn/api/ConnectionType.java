/*
 * Lists the supported connection types, tagging each one as SOAP/REST or streaming. Helpers map a
 * type name to a streaming client type, look up a localised display name, and check whether a
 * group type names a SOAP/REST authentication type.
 */
package com.zallador.cloudstreams.conn.api;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.ClientType;
import com.wm.app.b2b.server.InvokeState;

/** 
 * <p>
 * A list of Connection Types for this Adapter.
 * </p>
 */
public enum ConnectionType {
  
  // Connection Type, SOAP/REST or STREAMING
  sagcloud (APIType.SOAP_REST),
  http_streaming (APIType.STREAMING),
  bayeux_http_long_polling (APIType.STREAMING),
  
  sagcloud_credentials (APIType.SOAP_REST),
  sagcloud_oauth_v10a (APIType.SOAP_REST),
  sagcloud_oauth_v20 (APIType.SOAP_REST),
  sagcloud_oauth_v20_authorization_code (APIType.SOAP_REST),
  sagcloud_oauth_v20_jwt (APIType.SOAP_REST),
  sagcloud_oauth_v20_jwt_client_assertion (APIType.SOAP_REST),
  sagcloud_aws_s3 (APIType.SOAP_REST),
  sagcloud_aws_v2 (APIType.SOAP_REST),
  sagcloud_aws_v4 (APIType.SOAP_REST),
  sagcloud_azure_account_sas (APIType.SOAP_REST),
  sagcloud_azure_service_sas (APIType.SOAP_REST),
  sagcloud_azure_user_delegation_sas (APIType.SOAP_REST),
  sagcloud_oauth_v21  (APIType.SOAP_REST);
  
  /** 
   * API type - Refers to SOAP/REST or Streaming
   *
   */
  public enum APIType {
    SOAP_REST,
    STREAMING
  }
  
  APIType apiType= null;
  
  ClientType clientType = null;
  
  ConnectionType(APIType apiType) {
    this.apiType = apiType;
  }
  


  /**
   * Obtains the API type of this constant
   * @return APIType
   */
  public APIType getAPIType() {
    return this.apiType;
  }

  /**
   * Obtain the client type for this connection type.
   * 
   * @param connectionType String
   * @return ClientType
   */
  public static ClientType getClientType(String connectionType) {
    // valueOf throws IllegalArgumentException for a name that is not a constant here.
    ConnectionType connectionTypeValue = ConnectionType.valueOf(connectionType);
    // Only the two streaming constants map to a client type; every other constant returns null.
    if (bayeux_http_long_polling.equals(connectionTypeValue)) {
      return ClientType.COMET;
    } else if (http_streaming.equals(connectionTypeValue)) {
      return ClientType.HTTP;
    }
    return null;
  }
  
  public String getDisplayName() {
    // Looks up the key "0300.<constant name>.displayName" in the caller's current locale.
    String displayName = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(ConnectionFactoryLogger.FACILITY_CODE + "." + this.name() + ".displayName").
        getMessage(InvokeState.getCurrentLocale());
    // When the bundle has no entry for the key, the constant's own name is used instead.
    if(displayName.startsWith("Message not found")){
      displayName = this.name();
    }
    return displayName;
  }
  

  /**
   * @param groupType
   * @return boolean
   */
  public static boolean isValidAuthType(String groupType) {
    // The check adds the "sagcloud_" prefix and requires the SOAP_REST type. For example, "aws_v4"
    // matches sagcloud_aws_v4 and returns true, while "http_streaming" becomes
    // sagcloud_http_streaming, which does not exist, so it returns false.
    for (ConnectionType connType : ConnectionType.values()) {
      if(connType.getAPIType().equals(ConnectionType.APIType.SOAP_REST) && 
              connType.name().equals("sagcloud_"+groupType)) {
        return true;
      }
    }
    return false;
  }

}
