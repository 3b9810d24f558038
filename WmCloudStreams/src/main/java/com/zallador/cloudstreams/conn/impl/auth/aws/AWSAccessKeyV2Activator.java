package com.zallador.cloudstreams.conn.impl.auth.aws;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.impl.ContextPropertyConstants;
import com.zallador.cloudstreams.conn.impl.HCConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.auth.BaseAuthSchemeActivator;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;

/**
 * The activator for AWS Authentication Scheme - Access Keys V2.
 * 
 * This code is generic enough that it MUST be compatible with all of the AWS
 * services.
 *
 */
public class AWSAccessKeyV2Activator extends BaseAuthSchemeActivator implements ContextPropertyConstants {

	private static final String V2 = "v2";

	/**
	 * AWS standard name for a TIMESTAMP query parameter.
	 * <p>
	 * <b>Visibility:</b> The field is public because it may be useful for users
	 * of this class in the InputSet contract.
	 * </p>
	 */
	public static final String TIMESTAMP = "Timestamp";

	/**
	 * AWS standard name for an ACTION query parameter.
	 * <p>
	 * <b>Visibility:</b> The field is public because it may be useful for users
	 * of this class in the InputSet contract.
	 * </p>
	 */
	public static final String ACTION = "Action";

	/**
	 * AWS standard name for an ACCESS_KEY query parameter.
	 * <p>
	 * <b>Visibility:</b> The field is public because it may be useful for users
	 * of this class in the InputSet contract.
	 * </p>
	 */
	public static final String ACCESS_KEY = "AWSAccessKeyId";

	/**
	 * AWS standard name for a SIGNATURE_VERSION query parameter.
	 * <p>
	 * <b>Visibility:</b> The field is public because it may be useful for users
	 * of this class in the InputSet contract.
	 * </p>
	 */
	public static final String SIGNATURE_VERSION = "SignatureVersion";

	/**
	 * AWS standard name for a SIGNATURE_METHOD query parameter.
	 * <p>
	 * <b>Visibility:</b> The field is public because it may be useful for users
	 * of this class in the InputSet contract.
	 * </p>
	 */
	public static final String SIGNATURE_METHOD = "SignatureMethod";

	/**
	 * AWS standard name for a SIGNATURE query parameter.
	 * <p>
	 * <b>Visibility:</b> The field is public because it may be useful for users
	 * of this class in the InputSet contract.
	 * </p>
	 */
	public static final String SIGNATURE = "Signature";

	/**
	 * AWS standard name for an API_VERSION query parameter.
	 * <p>
	 * <b>Visibility:</b> The field is public because it may be useful for users
	 * of this class in the InputSet contract.
	 * </p>
	 */
	public static final String API_VERSION = "Version";

	/**
	 * Pattern of the AWS timestamp.
	 * <p>
	 * <b>Visibility:</b> The field is public because it may be useful for users
	 * of this class in the InputSet contract.
	 * </p>
	 */
	public static final String TS_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * The supported SignatureMethod algorithms.
	 * <p>
	 * <b>Visibility:</b> This is 'public' 'final' data structure because it may
	 * be useful for users of this class in the InputSet contract.
	 * </p>
	 * 
	 */
	public static final HashSet<String> SIGNATURE_ALGORITHMS = new HashSet<String>(
			Arrays.asList("HmacSHA1", "HmacSHA256"));

	/**
	 * All country specific activators must extend this "generic" constructor
	 * for annotation based object creation.
	 * 
	 * @param hcConnConfig		 Configuration of this connection.
	 */
	public AWSAccessKeyV2Activator(HCConnectionConfiguration hcConnConfig, HttpClientContext context) {
		super(hcConnConfig, context);
	}

	/**
	 * The "heart" of the Access Key V2 algorithm.
	 * 
	 * This is were the AWS Token values are validated, query params are built
	 * (and encoded), an HMAC signature is created, and updates to the
	 * HttpRequest are committed so the service can identify a caller.
	 * 
	 * NOTE: this code is close to being generic enough for all the AWS
	 * services.
	 */
	@Override
	public void activate(HttpRequest httpRequest, URI targetUri) throws Exception {
		// requestBody is filled only for entity requests, and uriRequest only for an
		// HttpRequestBase. The second half of this method repeats the same instanceof tests to
		// choose which of the two it uses.
		String requestBody = null;
		HttpRequestBase uriRequest = null;
		
		if (httpRequest instanceof HttpEntityEnclosingRequest) {
			requestBody = getRequestWithDefaultEncoding(requestBody, (HttpEntityEnclosingRequest) httpRequest);
		} else if (httpRequest instanceof HttpUriRequest) {
			if (httpRequest instanceof HttpRequestBase) {
				uriRequest = (HttpRequestBase) httpRequest;
			} else {
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0111", new Object[] { V2 }, null);
			}
		} else {
			String cType = (httpRequest == null) ? "null" : httpRequest.getClass().getName();
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0112", new Object[] { V2, cType }, null);
		}

		// Checked before validateAwsTokens, which reads the raw query of targetUri when it has to
		// find a missing Action.
		if (targetUri == null) { // Developer error.
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0108",
					new Object[] { CN_PROVIDER_URL }, null);
		}

		// Tokens are resolved from the context before validation, so non-empty context values for
		// the keys and the action count as supplied.
		AWSAuthTokens awsTokens = getAuthToken();
		validateAwsTokens(awsTokens, targetUri, // To get the action value.
				requestBody);

		// The HTTP method and the signature are related.
		RequestLine reqLine = httpRequest.getRequestLine();
		String httpMethod = reqLine.getMethod();

		// The returned params hold the original query params, the auth params and the Signature,
		// sorted by raw key.
		AWSParams awsParams = createSignature(awsTokens, targetUri, httpMethod);

		// Necessary for both GET and POST needs.
		StringBuilder data = new StringBuilder();
		// Each key must hold exactly one name and one value here. A key repeated in the query
		// raises 0300.0117, and so does an auth param such as Timestamp that the caller also put
		// in the query. Keys come out in the same TreeMap order that was signed.
		for (String key : awsParams.getKeys()) {
			data.append(AWSParams.getScalarEncodedName(awsParams, key)).append("=")
					.append(AWSParams.getScalarEncodedValue(awsParams, key)).append("&");
		}
		if (data.length() > 0) {
			data.deleteCharAt(data.length() - 1);
		}

		// For entity requests the auth params travel in the body, so the body has to be
		// form-encoded.
		if (httpRequest instanceof HttpEntityEnclosingRequest) {
			Header contentType = httpRequest.getFirstHeader("Content-Type");
			boolean foundIt = false;
			if (contentType != null) {
				foundIt = "application/x-www-form-urlencoded"
						.equalsIgnoreCase(StringUtils.trim(StringUtils.substringBefore(contentType.getValue(), ";")));
			}
			if (!foundIt) {
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0110", new Object[] {}, null);
			}

			HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) httpRequest;
			StringEntity strEntity = null;
			// Auth params come first and the original body follows after one '&'. Example: data
			// "AWSAccessKeyId=K&...&Signature=S" with body "Foo=1" becomes
			// "AWSAccessKeyId=K&...&Signature=S&Foo=1".
			if (StringUtils.isEmpty(requestBody)) {
				strEntity = new StringEntity(data.toString());
			} else {
				strEntity = new StringEntity(data.toString() + "&" + requestBody);
			}
			entityRequest.setEntity(strEntity);
		} else if (httpRequest instanceof HttpUriRequest) {
			if (uriRequest == null) { // How did we get here?!
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0111", new Object[] { V2 }, null);
			} else {
				// The original query was copied into awsParams, so replacing the URI keeps those
				// params next to the auth params.
				uriRequest.setURI(updateEndpointWithSecurityParams(targetUri, awsParams));
			}
		}
	}
	
	/**
	 * Loads the AWSAuthTokens stored under aws.authTokens and changes it in place. Non-empty
	 * context values for aws.accessKey, aws.secretKey and the aws.action entry of the cf.paramsKey
	 * map overwrite its fields, while empty values leave the stored fields as they are.
	 */
	private AWSAuthTokens getAuthToken() {
		AWSAuthTokens awsTokens = null;
		String value = null;

		Object tokenRef = getContextAttribute(AWS_AUTH_TOKENS);
		// Anything else, including null, is reported as 0300.0107 with its class name.
		if (!(tokenRef instanceof AWSAuthTokens)) {
			String cname = (tokenRef == null) ? "null" : tokenRef.getClass().getName();
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0107", new Object[] { cname }, null);
		}
		awsTokens = (AWSAuthTokens) tokenRef;
		
		value = getContextAttributeAsString(AWS_ACCESS_KEY);
		if (StringUtils.isNotEmpty(value)) {
			awsTokens.setAccessKey(value);
		}

		value = getContextAttributeAsString(AWS_SECRET_KEY);
		if (StringUtils.isNotEmpty(value)) {
			awsTokens.setSecretKey(value);
		}

		Object mapObj = getContextAttribute("cf.paramsKey");
		if (mapObj instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, String> params = (Map<String, String>) mapObj;
			value = params.get("aws.action");
			if (StringUtils.isNotEmpty(value)) {
				awsTokens.setService(value);
			}
		}
		
		return awsTokens;
	}
	
	/**
	 * Appends name=value for every stored param: keys in TreeMap order, values in insertion order,
	 * names and values written exactly as stored. Returns the whole builder text, including
	 * whatever data held before the call.
	 */
	String buildOrderedParameters(StringBuilder data, AWSParams awsParams) {
		if (data == null) {
			data = new StringBuilder();
		}
		boolean removeMe = false;
		for (String key : awsParams.getKeys()) {
			ArrayList<AWSParam> paramList = awsParams.getParams(key);
			for (AWSParam param : paramList) {
				data.append(param.getName()).append("=").append(param.getVal()).append("&");
				removeMe = true;
			}
		}
		// The last '&' is removed only when something was appended, so a prefix ending in '\n' or
		// '?' is never cut.
		if (removeMe) {
			data.deleteCharAt(data.length() - 1);
		}
		return data.toString();
	}
	
	// Modify the query params in the AWS Endpoint.
	private URI updateEndpointWithSecurityParams(URI endpoint, AWSParams awsParams) throws Exception {
		URI authorizedEndpoint = null;

		// Query and fragment are dropped here because the original query params already sit in
		// awsParams. A port of -1 leaves the port out.
		URI withoutQueryURI = new URI(endpoint.getScheme(), endpoint.getUserInfo(), endpoint.getHost(),
				endpoint.getPort(), endpoint.getPath(), null, null); // query and fragment
		String path = withoutQueryURI.toString();

		StringBuilder data = new StringBuilder(path);
		int pos = path.indexOf("?");
		if (pos > 0) {
			data.append("&");
		} else {
			data.append("?");
		}
		// new URI(String) parses the result, so every stored name and value must already be
		// URI-encoded.
		authorizedEndpoint = new URI(buildOrderedParameters(data, awsParams));
		return authorizedEndpoint;
	}
	
	// Check for required values from user.
	private void validateAwsTokens(AWSAuthTokens awsTokens, URI endpoint, String body)
			throws ConnectionFactoryException {
		// Access key, secret key and Action are required. A missing Action is looked up in the
		// endpoint query first, then in the body, and the value found is written back to the
		// tokens. The algorithm must match an entry of SIGNATURE_ALGORITHMS exactly, case
		// included.
		String value = null;

		value = awsTokens.getAccessKey();
		if (StringUtils.isEmpty(value)) {
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0108", new Object[] { "Access Key" },
					null);
		}

		value = awsTokens.getSecretKey();
		if (StringUtils.isEmpty(value)) {
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0108", new Object[] { "Secret Key" },
					null);
		}

		value = awsTokens.getService();
		if (StringUtils.isEmpty(value)) { // Try to extract it.
			value = extractActionFromParams(endpoint.getRawQuery());
			if (StringUtils.isEmpty(value)) {
				value = extractActionFromParams(body);
			}
			awsTokens.setService(value);
		}
		if (StringUtils.isEmpty(value)) {
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0108", new Object[] { "AWS Action" },
					null);
		}

		value = awsTokens.getAlgorithm();
		if (!SIGNATURE_ALGORITHMS.contains(value)) {
			ConnectionFactoryLogger.getInstance()
					.raiseExceptionAndLog("0300.0114",
							new Object[] { value, V2, SIGNATURE_ALGORITHMS.toString() },
							null);
		}
	}

	/**
	 * A segment with two '=' throws IllegalArgumentException, and more than one Action raises
	 * 0300.0117. The value is returned still encoded; null or blank input gives null.
	 */
	String extractActionFromParams(String params) {
		AWSParams awsParams = new AWSParams(false);
		awsParams.addRawParams(params);
		String action = AWSParams.getScalarEncodedValue(awsParams, ACTION);
		ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0109", new Object[] { action, params });
		return action;
	}

	/**
	 * Create the security signature as per the Access Key V2 (updated
	 * documentation) algorithm.
	 * 
	 * @param awsTokens
	 *            The AWS values used in creating the signature.
	 * @param epURI
	 *            The resource to access.
	 * @param httpMethod
	 *            GET or POST (for now).
	 * @return The object containing ALL authorization query params including
	 *         the SIGNATURE.
	 * @throws Exception
	 *             Pretty much everything.
	 */
	private AWSParams createSignature(AWSAuthTokens awsTokens, URI epURI, String httpMethod) throws Exception {
		String signature = null;
		Base64 b64 = new Base64();

		AWSParams awsParams = createQueryParams(awsTokens, epURI);

		// String to sign: method, host, path and the ordered query params.
		StringBuilder crq = new StringBuilder();
		crq.append(httpMethod.toUpperCase()).append("\n");
		crq.append(createHost(epURI)).append("\n");
		crq.append(createPath(epURI)).append("\n");
		buildOrderedParameters(crq, awsParams);

		ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0120", new Object[] { epURI, crq.toString() });

		// The SignatureMethod value is also the JCA name for both the key and the Mac, so only
		// names Mac.getInstance accepts can work.
		SecretKeySpec signingKey = new SecretKeySpec(awsTokens.getSecretKey().getBytes("UTF8"),
				awsTokens.getAlgorithm());
		Mac mac = Mac.getInstance(awsTokens.getAlgorithm());
		mac.init(signingKey);
		byte[] rawHmac = mac.doFinal(crq.toString().getBytes("UTF8"));		
		signature = new String(b64.encode(rawHmac), "UTF8");
		awsTokens.setSignature(signature);
		// Signature is added only after signing, so it never appears in the signed string. It is
		// added raw, so it goes through AWSUtils.uriEncodeParam before being stored.
		awsParams.addRawParam(SIGNATURE, signature);
		return awsParams;
	}

	/**
	 * The host is lowercased. The port is kept only when it is explicit and is not 80 or 443,
	 * whatever the scheme: 8443 gives "host:8443", while 443 or no port gives "host".
	 */
	private String createHost(URI endpoint) {
		String host = endpoint.getHost();
		int port = endpoint.getPort();
		if (port > 0) {
			if (port != 80 && port != 443) {
				host = host + ":" + port;
			}
		}
		return host.toLowerCase();
	}

	/**
	 * An empty path is signed as "/".
	 */
	private String createPath(URI endpoint) {
		String path = endpoint.getPath();
		if (StringUtils.isEmpty(path)) {
			path = "/";
		}
		return path;
	}

	// Generate the query string à la AWS' rules.
	private AWSParams createQueryParams(AWSAuthTokens awsTokens, URI epURI) {
		AWSParams qParams = new AWSParams(false);

		// We can start with SOME of the original input query params.
		qParams.addEncodedParams(epURI);

		String value = null;
		value = awsTokens.getAccessKey();
		if (StringUtils.isNotEmpty(value)) {
			qParams.addEncodedParam(ACCESS_KEY, value);
		}
		
		value = awsTokens.getAlgorithm();
		if (StringUtils.isNotEmpty(value)) {
			qParams.addRawParam(SIGNATURE_METHOD, value);
		}

		// The signature version is always '2' for this scheme.
		if (AWSParams.getScalarEncodedName(qParams, SIGNATURE_VERSION) == null) {
			qParams.addEncodedParam(SIGNATURE_VERSION, "2");
		}

		value = awsTokens.getService();
		if (StringUtils.isNotEmpty(value)) {
			if (AWSParams.getScalarEncodedName(qParams, ACTION) == null) {
				qParams.addEncodedParam(ACTION, value);
			}
		}

		// Defaults to the current time when no timestamp was supplied.
		Calendar timestamp = awsTokens.getTimestamp();
		if (timestamp == null) {
			timestamp = GregorianCalendar.getInstance();
		}
		qParams.addRawParam(TIMESTAMP, createTimestamp(timestamp));

		value = awsTokens.getApiVersion();
		if (StringUtils.isNotEmpty(value)) {
			qParams.addRawParam(API_VERSION, value);
		}

		return qParams;
	}

	// Formats the timestamp in the GMT TimeZone.
	private String createTimestamp(Calendar tsCal) {
		String timestamp = null;

		// A null calendar gives null, but createQueryParams never passes one. Pattern Z renders
		// GMT as "+0000", so the time part reads like "HH:mm:ss+0000".
		if (tsCal != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(TS_PATTERN);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			timestamp = sdf.format(tsCal.getTime());
		}
		return timestamp;
	}

	/**
	 * This is here as a place holder: roll it up later if it's necessary.
	 * 
	 * @param httpRequest
	 *            The request to conditionally process.
	 * @return true if no processing is required, false otherwise.
	 */
	@Override
	public boolean skipAuthentication(HttpRequest httpRequest) {
		// Every request through this activator gets signed.
		return false;
	}
}
