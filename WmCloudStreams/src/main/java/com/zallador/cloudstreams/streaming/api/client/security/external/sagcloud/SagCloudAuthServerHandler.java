/*
 * Fetches authentication details as JSON with one HTTPS GET to a cloud auth server. The server's
 * host:port and admin key are read from environment variables. The identifier's properties are
 * copied into request headers. The steps run in a fixed order: build the TLS socket factory, build
 * the request, execute it, then parse the body. Any failure on this path is raised as a plain
 * Exception.
 */
package com.zallador.cloudstreams.streaming.api.client.security.external.sagcloud;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.security.external.ExternalAuthDetails;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.util.ConfigUtil;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;

/**
 * Handles authentication from SAG cloud auth server
 */
public class SagCloudAuthServerHandler implements ICloudStreamsLogger {

  /**
   * The names of the environment variables read in setupRequest, not the values themselves.
   */
  private static final String AUTH_SERVER_URL_KEY = "API_AUTH_SERVICE";
  private static final String AUTH_SERVER_ADMIN_KEY = "API_AUTH_ADMIN_KEY";
  private static final String AUTH_SERVER_TOKEN_PATH = "/auth/oauth/ic/token";

  /**
   * These header names are also the property keys read from ExternalAuthDetails' identifier, so
   * both sides must use the same strings.
   */
  public static final String CONNECTION_NAME_HEADER = "label";
  public static final String PROJECT_ID_HEADER = "project_uid";
  public static final String TENANT_ID_HEADER = "tenant_uid";
  public static final String PROVIDER_NAME_HEADER = "provider";

  private SagCloudAuthServerHandler() {
  }

  /**
   * This does an authentication call to the SAG cloud auth server to fetch auth details.
   *
   * @param externalAuthDetails required input
   * @return auth details
   * @throws Exception on any failure.
   */
  public static JSONObject getResponse(ExternalAuthDetails externalAuthDetails) throws Exception {
    // Built before the client, so a keystore problem fails the call before any network traffic.
    SSLConnectionSocketFactory sslSocketFactory = getSslSocketFactory();
    String responseBody;
    // Try-with-resources closes the client, and its connections, once the response has been
    // handled.
    try (CloseableHttpClient httpclient = HttpClients.custom().setSSLSocketFactory(sslSocketFactory).build()) {

      HttpGet httpGet = setupRequest(externalAuthDetails);

      ResponseHandler<String> responseHandler = response -> {
        int status = response.getStatusLine().getStatusCode();
        // Only 2xx counts as success; for example, a 204 with no entity yields a null body, which
        // reaches the empty-response exception below.
        if (status >= 200 && status < 300) {
          HttpEntity entity = response.getEntity();
          return entity != null ? EntityUtils.toString(entity) : null;
        } else {
          // ClientProtocolException is an IOException, so a status such as 401 is caught and
          // wrapped by the catch block below.
          throw new ClientProtocolException("Unexpected response from SAG cloud auth server status: " + status + ":" + response.getStatusLine().getReasonPhrase());
        }
      };

      responseBody = httpclient.execute(httpGet, responseHandler);

    } catch (IOException exception) {
      throw new Exception("Error executing request to SAG cloud auth server", exception);
    }

    // A null body can only come from a 2xx response without an entity.
    if (Objects.nonNull(responseBody)) {
      try {
        // A body that is not a JSON object, such as a bare array, raises JSONException here.
        return new JSONObject(new JSONTokener(responseBody));
      } catch (JSONException jsonException) {
        throw new Exception("Error parsing response from SAG cloud auth server", jsonException);
      }
    }
    throw new Exception("Found Empty Response from SAG cloud auth server.");
  }

  private static HttpGet setupRequest(ExternalAuthDetails externalAuthDetails) throws Exception {
    String authServerUrl = System.getenv(AUTH_SERVER_URL_KEY);
    String authAdminKey = System.getenv(AUTH_SERVER_ADMIN_KEY);
    streamingLogger.debug("9999.9999", "Got auth server url as " + authServerUrl + " and if admin key null as " + Objects.isNull(authAdminKey));

    // Both variables must be set; if either is missing, the call fails without any request being
    // made.
    if (!Objects.isNull(authServerUrl) && !Objects.isNull(authAdminKey)) {

      // passed endpoint host:port, called over TLS with the keystore's SSL socket factory
      String uri = "https://" + authServerUrl + AUTH_SERVER_TOKEN_PATH;

      // Logs the identifier's properties, but the admin key is not part of them.
      streamingLogger.info("9999.9999", "Making GET request to fetch the token at " + uri + " with header information including " + externalAuthDetails.getIdentifier());

      HttpGet httpGet = new HttpGet(uri);

      httpGet.addHeader("admin_key", authAdminKey);
      // Each header value comes from the identifier's property of the same name, so a property
      // that was never set is passed on as null.
      httpGet.addHeader(CONNECTION_NAME_HEADER, externalAuthDetails.getIdentifier().getProperty(CONNECTION_NAME_HEADER));
      httpGet.addHeader(PROJECT_ID_HEADER, externalAuthDetails.getIdentifier().getProperty(PROJECT_ID_HEADER));
      httpGet.addHeader(TENANT_ID_HEADER, externalAuthDetails.getIdentifier().getProperty(TENANT_ID_HEADER));
      httpGet.addHeader(PROVIDER_NAME_HEADER, externalAuthDetails.getIdentifier().getProperty(PROVIDER_NAME_HEADER));
      return httpGet;
    } else {
      throw new Exception("Auth server details not found");
    }
  }

  /**
   * Uses the keystore manager bean for client key material and trust when it exists, and otherwise
   * falls back to the system's default socket factory.
   */
  private static SSLConnectionSocketFactory getSslSocketFactory() throws Exception {
    IKeystoreManager keyMgr = (IKeystoreManager) ConfigUtil.getInstance().getBean(IKeystoreManager.DEFAULT_NAME);
    try {
      return Objects.isNull(keyMgr) ? SSLConnectionSocketFactory.getSystemSocketFactory() : new SSLConnectionSocketFactory(
          SSLContexts.custom()
              .loadKeyMaterial(keyMgr.getKeyStore(), keyMgr.getKeyStorePwd() != null ? keyMgr.getKeyStorePwd().toCharArray() : null)
              .loadTrustMaterial(keyMgr.getTrustStore(), null).build());
    } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException | UnrecoverableKeyException e) {
      throw new Exception("Error creating SslSocketFactory while calling SAG cloud auth server", e);
    }
  }

}
