package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.api.IConfigurableGroup;
import com.zallador.cloudstreams.conn.api.ProtocolVersion;

import java.util.ArrayList;

import org.apache.http.HttpVersion;

/**
 * A utility class to maintain the protocol related ConfigField-s. This class
 * implements {@link IConfigurableGroup} as an 'overriding & optional'
 * connection configuration group.
 * 
 * <table border="1" cellspacing="0">
 * <caption>HTTP protocol level configuration fields.</caption>
 * <tr>
 * <th align="center"><b>S.No</b></th>
 * <th align="center"><b>Configuration Field's alias</b></th>
 * <th align="center"><b>Description</b></th>
 * <th align="center"><b>Mandatory</b></th>
 * <th align="center"><b>Default Value</b></th>
 * </tr>
 * 
 * <tr>
 * <td align="center">1</td>
 * <td align="left"><b>pr.httpContentCharSet</b></td>
 * <td align="left">Used to set the 'http.protocol.content-charset' parameter on
 * HttpClient. This field determines the character set to be used for encoding
 * the HTTP request content. Example for value: "ISO-8859-1"</td>
 * <td align="center">-</td>
 * <td align="center">ISO-8859-1</td>
 * </tr>
 * 
 * <tr>
 * <td align="center">2</td>
 * <td align="left"><b>pr.userAgent</b></td>
 * <td align="left">Used to set the 'http.useragent' parameter on HttpClient.
 * This field determines the value of the 'User-Agent' HTTP request header.
 * Example for value: "Cloudstreams"</td>
 * <td align="center">-</td>
 * <td align="center">Cloudstreams</td>
 * </tr>
 * 
 * <tr>
 * <td align="center">3</td>
 * <td align="left"><b>pr.protocolVersion</b></td>
 * <td align="left">Used to set the 'http.protocol.version' parameter on
 * HttpClient. This field determines the HTTP protocol version used. Example for
 * value: "HTTP/1.1"</td>
 * <td align="center">Yes</td>
 * <td align="center">HTTP/1.1</td>
 * </tr>
 * 
 * <tr>
 * <td align="center">4</td>
 * <td align="left"><b>pr.useExpectCont</b></td>
 * <td align="left">Used to set the 'http.protocol.expect-continue' parameter on
 * HttpClient. This field activates the 'Expect: 100-Continue' handshake for the
 * entity enclosing methods such as 'POST'.</td>
 * <td align="center">-</td>
 * <td align="center">false</td>
 * </tr>
 * 
 * <tr>
 * <td align="center">5</td>
 * <td align="left"><b>pr.useChunking</b></td>
 * <td align="left">Used to set the 'http.protocol.use-chunking' parameter on
 * HttpClient. This field activates the use of chunk coded POST requests, to
 * allow senders to send very large request bodies without needing to know the
 * length in advance.</td>
 * <td align="center">-</td>
 * <td align="center">false</td>
 * </tr>
 * 
 * <tr>
 * <td align="center">6</td>
 * <td align="left"><b>pr.followServerRedirects</b></td>
 * <td align="left">Used to set the 'http.protocol.redirect-locations'
 * parameter on HttpClient.A redirect is a 3xx response code that indicates that
 * the resource the client tried to interact with is available at some different
 * URI as indicated by the Location header of the response.</td>
 * <td align="center">-</td>
 * <td align="center">true</td>
 * </tr>
 * 
 * <tr>
 * <td align="center">7</td>
 * <td align="left"><b>pr.allowCircularRedirects</b></td>
 * <td align="left">It may not be ideal to allow for infinite redirects which
 * would be enabled by turning on 'redirect-locations'. However, in order to
 * preserve redirect semantics of the HTTP standard, redirect-locations has been
 * made configurable.</td>
 * <td align="center">-</td>
 * <td align="center">true</td>
 * </tr>
 * 
 * <tr>
 * <td align="center">8</td>
 * <td align="left"><b>pr.serverRedirectMax</b></td>
 * <td align="left">Used to set the 'http.protocol.max-redirects' parameter on
 * HttpClient. A limit on number of redirects is used to protect against
 * infinite loops due to cyclic references.</td>
 * <td align="center">-</td>
 * <td align="center">5</td>
 * </tr>
 * 
 * </table>
 * 
 * @see IConfigurableGroup
 * @see FieldType
 * 
 */
public class ProtocolConfig extends BaseConfigurableGroup implements ConnectionConstants, ConnectionFieldConstants,
		IConfigurableGroup {

	/**
	 * Determines the character set to be used for encoding the HTTP request
	 * content. Example: ISO-8859-1
	 * 
	 * This field is optional; default value is "ISO-8859-1".
	 */
	@FieldType(key = PR_HTTP_CONTENT_CHARSET, schemaType = "string", isDevProperty = true, isFormattable = true)
	protected String contentCharSet = PR_HTTP_CONTENT_CHARSET_DEFAULT;

	/**
	 * Determines the HTTP protocol version used. Valid values are: {@code
	"HTTP/0.9", "HTTP/1.0", "HTTP/1.1"} .
	
	This field is required; default value is "HTTP/1.1".
	 */
	@FieldType(key = PR_PROTOCOL_VERSION, modelType = FieldModelType.Advanced, fieldClassType = ProtocolVersion.class, isRequired = true, allowedValues = {
			PR_PROTOCOL_VERSION_HTTP_0_9, PR_PROTOCOL_VERSION_HTTP_1_0, PR_PROTOCOL_VERSION_HTTP_1_1 }, isDevProperty = true)
	protected ProtocolVersion httpVersion = new ProtocolVersion(PR_PROTOCOL_VERSION_HTTP_1_1);

	/**
	 * This field is used to set the value of "User-Agent" header.
	 * <p>
	 * Example: "MySOAPClient"
	 * <p>
	 */
	@FieldType(key = PR_USER_AGENT, isDevProperty = true, isFormattable = true)
	protected String userAgent = PR_USER_AGENT_DEFAULT;

	/**
	 * When the value of this field is set to `true`, HttpClient activates the
	 * "Expect: 100-Continue" handshake for the entity enclosing methods such as
	 * 'POST'.
	 * <p>
	 * NOTE: The purpose of the "Expect: 100-Continue" handshake to allow a
	 * client that is sending a request message with a request body to determine
	 * if the origin server is willing to accept the request (based on the
	 * request headers) before the client sends the request body.
	 * <p>
	 * The use of the "Expect: 100-continue" handshake can result in noticeable
	 * performance improvement for entity enclosing requests (such as POST and
	 * PUT) that require the target server's authentication.
	 * <p>
	 * This field is set to false by default.
	 */
	@FieldType(key = PR_USE_EXPECT_CONTINUE, schemaType = "boolean", isOverride = true)
	protected boolean useExpectContinue = false;

	/**
	 * When the value of this field is set to `TRUE`, HttpClient activates the
	 * use of chunk coded POST requests, to allow senders to send very large
	 * request bodies without needing to know the length in advance.
	 * <p>
	 * This field is set to "FALSE" by default.
	 */
	@FieldType(key = PR_USE_CHUNKING, schemaType = "boolean", isOverride = true)
	protected boolean useChunking = false;

	/**
	 * A redirect is a 3xx response code that indicates that the resource the
	 * client tried to interact with is available at some different URI as
	 * indicated by the Location header of the response.
	 * <p>
	 * HttpClient is capable of automatically following redirects from the
	 * response of any request method type except POST for which transformation
	 * of the original request into POST, that includes the necessary form data
	 * processed by the TargetURL, violates HTTP specification (and will not be
	 * interpreted properly by servers of the target URL).
	 * <p>
	 * This field is set to true by default.
	 */
	@FieldType(key = PR_FOLLOW_SERVER_REDIRECTS, schemaType = "boolean", isOverride = true)
	protected boolean followServerRedirects = true;

	/**
	 * It may not be ideal to allow for infinite redirects which would be
	 * enabled by turning on redirect-locations.However, in order to preserve
	 * redirect semantics of the HTTP standard, redirect-locations has been made
	 * configurable.
	 * <p>
	 * This field is set to true by default.
	 */
	@FieldType(key = PR_ALLOW_CIRCULAR_REDIRECTS, schemaType = "boolean", isOverride = true)
	protected boolean allowCircularRedirects = true;

	/**
	 * A limit on number of redirects is used to protect against infinite loops
	 * due to cyclic references. This parameter allows a maximum of 5 redirects
	 * by default.
	 * <p>
	 * This field is set to 5 redirects by default.
	 */
	@FieldType(key = PR_SERVER_REDIRECT_MAX, schemaType = "int", isOverride = true, isFormattable = true)
	protected int serverRedirectMax = 5;

	/**
	 * ProtocolConfig constructor.
	 */
	public ProtocolConfig() {
		// This runs after the field initializer and replaces its string-built default with a
		// version built from the protocol name and the major and minor codes.
		httpVersion = new ProtocolVersion("HTTP", 1, 1);
	}

	@Override
	public boolean isAlwaysIncluded() {
		// The protocol group is optional. It takes part in a configuration only when that
		// configuration names it.
		return false;
	}

	@Override
	public ConfigGroup getGroup() {
		// This group is identified by PROTOCOL_GROUP.
		return ConfigGroup.PROTOCOL_GROUP;
	}

	public boolean isUseExpectContinue() {
		return useExpectContinue;
	}

	/**
	 * @param useExpectContinue
	 */
	public void setUseExpectContinue(boolean useExpectContinue) {
		this.useExpectContinue = useExpectContinue;
	}

	public boolean isUseChunking() {
		return useChunking;
	}

	/**
	 * @param useChunking
	 */
	public void setUseChunking(boolean useChunking) {
		this.useChunking = useChunking;
	}

	/**
	 * Getter method for HTTP protocol version.
	 * 
	 * @return the httpVersion
	 */
	public ProtocolVersion getHttpVersion() {
		return httpVersion;
	}

	/**
	 * Getter method for HTTP content-character-set encoding.
	 * 
	 * @return the contentCharSet
	 */
	public String getContentCharSet() {
		return contentCharSet;
	}

	/**
	 * Setter method for HTTP content-character-set encoding.
	 * 
	 * @param contentCharSet
	 *            the contentCharSet to set
	 */
	public void setContentCharSet(String contentCharSet) {
		this.contentCharSet = contentCharSet;
	}

	/**
	 * Getter method for HTTP user-agent.
	 * 
	 * @return the userAgent
	 */
	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Setter method for HTTP user-agent.
	 * 
	 * @param userAgent
	 *            the userAgent to set
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Getter method for HTTP protocol version.
	 * 
	 * @return the HTTP protocol version used for receiving the response.
	 */
	public HttpVersion getHCProtocolVersion() {

		HttpVersion hcVersion = null;

		// The protocol name is compared without regard to case, so "http" and "HTTP" are treated
		// alike. Any other protocol is reported with message 0300.0036, and hcVersion stays null
		// on that path.
		if (HttpVersion.HTTP.equalsIgnoreCase(httpVersion.getProtocol())) {
			// For the three versions that onBind accepts, the checks map as follows: major 0 gives
			// HTTP_0_9, 1.0 gives HTTP_1_0 and 1.1 gives HTTP_1_1.
			if (httpVersion.getMajorCode() == 1) {
				if (httpVersion.getMinorCode() == 1) {
					hcVersion = HttpVersion.HTTP_1_1;
				} else {
					hcVersion = HttpVersion.HTTP_1_0;
				}
			} else {
				hcVersion = HttpVersion.HTTP_0_9;
			}
		} else {
			ConnectionFactoryLogger.getInstance()
					.raiseExceptionAndLog("0300.0036", new Object[] { httpVersion });
		}
		return hcVersion;
	}

	/**
	 * Setter method for HTTP protocol version.
	 * 
	 * @param httpVersion
	 *            the httpVersion to set
	 */
	public void setHttpVersion(ProtocolVersion httpVersion) {
		this.httpVersion = httpVersion;
	}

	/**
	 * @return the followServerRedirects
	 */
	public boolean isFollowServerRedirects() {
		return followServerRedirects;
	}

	/**
	 * @param followServerRedirects
	 *            the followServerRedirects to set
	 */
	public void setFollowServerRedirects(boolean followServerRedirects) {
		this.followServerRedirects = followServerRedirects;
	}

	/**
	 * @return the allowCircularRedirects
	 */
	public boolean isAllowCircularRedirects() {
		return allowCircularRedirects;
	}

	/**
	 * @param allowCircularRedirects
	 *            the allowCircularRedirects to set
	 */
	public void setAllowCircularRedirects(boolean allowCircularRedirects) {
		this.allowCircularRedirects = allowCircularRedirects;
	}

	public int getServerRedirectMax() {
		return serverRedirectMax;
	}

	/**
	 * @param serverRedirectMax
	 */
	public void setServerRedirectMax(int serverRedirectMax) {
		this.serverRedirectMax = serverRedirectMax;
	}

	@Override
	public void onBind(ConnectionConfiguration hcConnCfg) throws ConnectionFactoryInvalidValueException {

		ArrayList<String> validValues = new ArrayList<String>();
		validValues.add(PR_PROTOCOL_VERSION_HTTP_0_9);
		validValues.add(PR_PROTOCOL_VERSION_HTTP_1_0);
		validValues.add(PR_PROTOCOL_VERSION_HTTP_1_1);
		String val = null;

		// A version that was cleared to null falls back to HTTP/1.1 before validation, so the
		// required field always has a value after binding.
		if (getHttpVersion() == null) {
			setHttpVersion(new ProtocolVersion(PR_PROTOCOL_VERSION_HTTP_1_1));
		}
		// Validation compares the toString form of the version. It must render exactly as
		// "HTTP/0.9", "HTTP/1.0" or "HTTP/1.1" to pass.
		val = getHttpVersion().toString();

		// Any other value is reported as an invalid value for the field "pr.protocolVersion",
		// together with the rejected string.
		if (!validValues.contains(val)) {
			ConnectionFactoryLogger
					.getInstance()
					.raiseInvalidValueExceptionAndLog(
							"0300.0100",
							new Object[] { PR_PROTOCOL_VERSION, val },
							null,
							PR_PROTOCOL_VERSION,
							val);
		}

		// The full settings are logged at debug level through toString once validation is done.
		ConnectionFactoryLogger.getInstance().getLogger()
				.debug("0300.0146", new Object[] { "Transport Protocol", this.toString() });
	}

	@Override
	public String toString() {
		// Each entry is written as "key=value" in declaration order. For example, the defaults
		// give a list that starts "[pr.httpContentCharSet=ISO-8859-1, ...".
		StringBuffer protocolConfigSb = new StringBuffer();
		protocolConfigSb.append("[").append(PR_HTTP_CONTENT_CHARSET).append("=")
				.append(contentCharSet).append(", ").append(PR_PROTOCOL_VERSION)
				.append("=").append(httpVersion).append(", ").append(PR_USER_AGENT)
				.append("=").append(userAgent).append(", ").append(PR_USE_EXPECT_CONTINUE)
				.append("=").append(useExpectContinue).append(", ")
				.append(PR_USE_CHUNKING).append("=").append(useChunking).append(", ")
				.append(PR_FOLLOW_SERVER_REDIRECTS).append("=")
				.append(followServerRedirects).append(", ")
				.append(PR_ALLOW_CIRCULAR_REDIRECTS).append("=")
				.append(allowCircularRedirects).append(", ")
				.append(PR_SERVER_REDIRECT_MAX).append("=").append(serverRedirectMax)
				.append("]");
		return protocolConfigSb.toString();
	}

}
