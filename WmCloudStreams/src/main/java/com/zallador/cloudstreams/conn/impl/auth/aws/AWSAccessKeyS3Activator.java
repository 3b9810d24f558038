/*
 * Signs outgoing HTTP requests for an S3-style storage service with an HMAC-SHA1 "AWS
 * accessKey:signature" Authorization header, and points the request at a bucket-qualified host.
 * activate drives the flow. It loads the tokens from the client context and lowercases the request
 * headers into a sorted map. It refreshes the GMT timestamp, builds the string to sign from the
 * method, Content-MD5, Content-Type, date, x-amz- headers and canonical resource, and signs it. It
 * then adds the headers and rewrites the target URI. The tokens object from the context is shared
 * state: the bucket, timestamp and signature written on it by earlier steps are read by later
 * ones, so the call order in activate matters.
 */
package com.zallador.cloudstreams.conn.impl.auth.aws;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.impl.ContextPropertyConstants;
import com.zallador.cloudstreams.conn.impl.HCConnectionConfiguration;
import com.zallador.cloudstreams.conn.impl.auth.BaseAuthSchemeActivator;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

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

public class AWSAccessKeyS3Activator extends BaseAuthSchemeActivator implements ContextPropertyConstants
{
	public final static String AWS_PREABLE = "AWS";
	
	public final static String AMZ_DATE_PARAM = "X-Amz-Date";

	public final static String SIGNATURE = "Signature";
	
	private final static String AMAZON_HEADER_PREFIX = "x-amz-";
	
	private final static String AMAZON_DATE_KEY = "x-amz-date";

	private static final String DATE_KEY = "date";

	private static final String CONTENT_TYPE_KEY = "content-type";
	
	private static final String CONTENT_MD5_KEY = "content-md5";
	
	private static final String S3 = "S3";
	

	/**
	 * Lists HmacSHA1, the only algorithm createSignature uses.
	 */
	public final static HashSet<String> SIGNATURE_ALGORITHMS = new HashSet<String>(Arrays.asList(new String[] { "HmacSHA1" }));
	
	/**
	 * Only query parameters whose names appear here are copied into the canonical resource by
	 * buildQueryParameters; all other query parameters are left out of the signed string.
	 */
	public final static HashSet<String> S3_RESERVED_Q_PARAMS = new HashSet<String>(Arrays.asList(new String[] { "acl", "lifecycle", "location", "logging", "notification", "partNumber", "policy", "requestPayment", "torrent", "uploadId", "uploads", "versionId", "versioning", "versions", "website", "response-content-type", "response-content-language", "response-expires", "response-cache-control", "response-content-disposition", "response-content-encoding", "delete" }));

	public AWSAccessKeyS3Activator(HCConnectionConfiguration hcConnConfig, HttpClientContext httpClientContext) 
	{
		super(hcConnConfig, httpClientContext);
	}

	/**
	 * Signing happens before the URI is rewritten. createPath builds the bucket-prefixed resource
	 * from the original path, and the host is only changed afterwards.
	 */
	@Override
	public void activate(HttpRequest httpRequest, URI targetUri) throws Exception 
	{
		String requestBody = null;
		HttpRequestBase uriRequest = null;
		// Non-entity requests must be HttpRequestBase so their URI can be replaced at the end;
		// entity requests instead get a Host header.
		if( !(httpRequest instanceof HttpEntityEnclosingRequest ))
		{
			if( httpRequest instanceof HttpUriRequest )
			{
				if( httpRequest instanceof HttpRequestBase)
				{
					uriRequest = (HttpRequestBase) httpRequest;
				}
				else
				{
					ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0111", new Object []{S3}, null);
				}
			}
			else
			{
				String cType = httpRequest == null ? "null" : httpRequest.getClass().getName();
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0112", new Object []{S3, cType}, null);
			}
			
			
		}
		if( targetUri == null)
		{
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0108", new Object []{CN_PROVIDER_URL}, null);
		}
		
		AWSAuthTokensS3 awsTokens = getAuthToken();
		RequestLine reqLine = httpRequest.getRequestLine();
		String httpMethod = reqLine.getMethod();
		
		// Header names are lowercased and values trimmed here, so later lookups such as
		// "content-md5" or "x-amz-date" match whatever case the caller used.
		TreeMap<String, ArrayList<String>> headersMap = createCanonicalHeadersMap(httpRequest.getAllHeaders());
		// Besides checking the keys, this sets the timestamp that createDate and
		// createRequiredHeaders read, so it must run before signing.
		validateAwsTokens(awsTokens, targetUri, headersMap);
		
		AWSParams awsParams = createSignature(awsTokens, targetUri, httpMethod, headersMap, requestBody);
		// Reads the signature that createSignature stored on awsTokens, so it must follow that
		// call.
		createRequiredHeaders(targetUri, httpRequest, awsTokens, awsParams);
		
		String bucketName = awsTokens.getBucket();
		
		// The host is rewritten only if it does not already contain the bucket. For example,
		// bucket "b" with host "s3.example.com" becomes "b.s3.example.com", while host
		// "b.s3.example.com" is left alone.
		if( bucketName != null && !targetUri.getHost().toString().contains(bucketName) )
		{
			targetUri = updateTargetURIwithBuckName(targetUri, awsTokens);
		}
		if(httpRequest instanceof HttpEntityEnclosingRequest) 
		{
			HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) httpRequest;
		
			// add the host header including the bucket name
			String hostNamewithBucket =  targetUri.getHost();
			entityRequest.addHeader("Host", hostNamewithBucket);
		}
		else if( httpRequest instanceof HttpUriRequest && uriRequest != null )
		{
			// For requests without a body the new host and path are applied by replacing the URI
			// itself.
			uriRequest.setURI(targetUri);
		}
	}

	/**
	 * Fetches the shared token object from the context and overrides its keys and bucket from
	 * context attributes. Keys are replaced only by non-empty values, so an empty attribute keeps
	 * the stored key.
	 */
	private AWSAuthTokensS3 getAuthToken()
	{
		AWSAuthTokensS3 awsTokens = null;
		
		String value = null;
		Object tokenRef = getContextAttribute(AWS_AUTH_TOKENS);
		if( tokenRef instanceof AWSAuthTokensS3 )
		{
			awsTokens = (AWSAuthTokensS3) tokenRef;
		}
		else
		{
			String cname = tokenRef == null ? "null" : tokenRef.getClass().getName();
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0107", new Object []{cname}, null);
		}
		// Clears the bucket first so one left from an earlier call does not carry over when the
		// params map has no "aws.bucketName".
		awsTokens.setBucket(null);
		value = getContextAttributeAsString( AWS_ACCESS_KEY );
		if( StringUtils.isNotEmpty( value ) )
		{
			awsTokens.setAccessKey(value);
		}
		value = getContextAttributeAsString( AWS_SECRET_KEY );
		if( StringUtils.isNotEmpty( value ) )
		{
			awsTokens.setSecretKey(value);
		}
		Object mapObj = getContextAttribute( "cf.paramsKey" );
		if( mapObj instanceof Map )
		{
			//Bucket can also be overridden
			value = (String) ((Map)mapObj).get( "aws.bucketName" );
			if( StringUtils.isNotEmpty( value ) )
			{
				awsTokens.setBucket( value );
			}
		}

		return awsTokens;
	}
	
	/**
	 * Builds the string to sign line by line: method, first Content-MD5 value, first Content-Type
	 * value, date, sorted x-amz- headers, then the canonical resource. A missing header
	 * contributes an empty line. The Base64 HMAC result is stored both on the tokens and as the
	 * "Signature" param.
	 */
	AWSParams  createSignature(AWSAuthTokensS3 awsTokens, URI epURI, String httpMethod, TreeMap<String,ArrayList<String>> headerMap, String requestBody) throws Exception
	{
		String signature = null;
		byte[] rawHmac = null;
		
		// The URI's query parameters are parsed here so createPath can pick out the reserved ones.
		AWSParams awsParams = createQueryParams(awsTokens, epURI);
		//String to sign:
		//HTTPRequestMethod + "\n" +
		//Content-Md5 + "\n" +
		//Content-Type + "\n" +
		//Date + "\n" +
		//canonicalized x-amz- headers +
		//canonicalized resource
		StringBuilder canonicalRequest = new StringBuilder("");
		createPath( canonicalRequest, awsTokens, awsParams, epURI);
		
		ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0118", new Object[] {epURI, canonicalRequest.toString()});
		
		StringBuilder stringToSign = new StringBuilder();
		stringToSign.append( httpMethod).append("\n");
		String value = null;
		ArrayList<String> valueList  = headerMap.get(CONTENT_MD5_KEY);
		if( valueList != null && valueList.size() > 0)
		{
			value = valueList.get( 0 );
		}
		if( StringUtils.isEmpty(value)) 
		{
			value = "";
		}
		stringToSign.append( value ).append("\n");
		value = null;
		valueList = headerMap.get(CONTENT_TYPE_KEY);
		if( valueList != null && valueList.size() > 0 )
		{
			value = valueList.get( 0 );
		}
		if( StringUtils.isEmpty(value))
		{
			value = "";
		}
		stringToSign.append( value ).append("\n");
		// This may insert an x-amz-date entry into headerMap, so it must run before
		// buildCanonicalHeaders for that entry to be signed.
		createDate(stringToSign, headerMap, awsTokens, awsParams);
		buildCanonicalHeaders(stringToSign, awsParams, headerMap);
		stringToSign.append(canonicalRequest.toString());

		ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0119", new Object[] {epURI, stringToSign.toString()});

		
		// The secret key bytes come from String.getBytes() with the platform default charset,
		// while the string to sign is encoded as UTF-8.
		SecretKeySpec signingKey = new SecretKeySpec(awsTokens.getSecretKey().getBytes(), "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(signingKey);
		rawHmac = mac.doFinal(stringToSign.toString().getBytes("UTF8"));
		
		Base64 b64 = new Base64();
		signature = new String( b64.encode(rawHmac), "UTF8");
		//Set it to be used by other business logic
		awsTokens.setSignature( signature );
		awsParams.addRawParam(SIGNATURE, signature);
		return awsParams;
	}

	/**
	 * Writes the Date header value, or an empty line if there is none. When Date is empty, it
	 * falls back to x-amz-date. When both are empty, it formats the token timestamp and stores it
	 * under x-amz-date, so that value appears among the signed x-amz- headers instead of the Date
	 * line.
	 */
	private void createDate(StringBuilder stringToSign, TreeMap<String, ArrayList<String>> headerMap, AWSAuthTokensS3 awsTokens, AWSParams awsParams) 
	{
		ArrayList<String> valueList = null;
		String value = null;
		valueList = headerMap.get(DATE_KEY);
		if( valueList != null && valueList.size() > 0)
		{
			value = valueList.get( 0 );
		}
		if( value == null )
		{
			value = "";
		}
		stringToSign.append( value ).append("\n");
		if( StringUtils.isEmpty( value ))
		{
			valueList =  headerMap.get(AMAZON_DATE_KEY);
			if( valueList != null && valueList.size() > 0)
			{
				value = valueList.get( 0 );
			}
		}
		if( StringUtils.isEmpty(value))
		{
			value = AWSUtils.formatS3Date( awsTokens.getTimestamp(), "EEE, dd MMM yyyy HH:mm:ss z");
			//Push it back in
			valueList = new ArrayList<String>();
			valueList.add( value );
			headerMap.put(AMAZON_DATE_KEY, valueList);
		}
	}

	/**
	 * Writes each x-amz- header as "name:v1,v2\n" in TreeMap key order. For example, x-amz-meta-a
	 * with values "1" and "2" gives "x-amz-meta-a:1,2". Names are already lowercase from
	 * createCanonicalHeadersMap.
	 */
	private void buildCanonicalHeaders(StringBuilder data, AWSParams awsParams, TreeMap<String, ArrayList<String>> headersMap) {
		for( String key : headersMap.keySet())
		{
			
			if( key.startsWith( AMAZON_HEADER_PREFIX ) )
			{
				data.append( key ).append(":");
				ArrayList<String> values = headersMap.get( key ); 
				int count = values.size();
				int index = 0;
				for( String value: values)
				{
					data.append( value );
					if( ++index < count )
					{
						data.append(",");
					}
				}
				data.append( "\n" );
			}
		}
	}

	/**
	 * Joins reserved params as name or name=value with "&", in the order awsParams.getKeys returns
	 * them. For example, acl with an empty value and versionId=3 gives "?acl&versionId=3". With no
	 * reserved params the result is "", with no "?".
	 */
	String buildQueryParameters(AWSParams awsParams) 
	{
		StringBuilder data = new StringBuilder();
		String value = null;
		boolean removeMe = false;
		for(String key : awsParams.getKeys())
		{
			ArrayList<AWSParam> paramList = awsParams.getParams(key);
			for(AWSParam param : paramList)
			{
				if( S3_RESERVED_Q_PARAMS.contains(param.getName()) )
				{
					data.append(param.getName());
					value = param.getVal();
					if( StringUtils.isNotEmpty(value ) )
					{
						data.append("=").append( value );
					}
					data.append("&");
					removeMe = true;
				}
			}
		}
		// Drops the trailing "&" left by the last appended param.
		if( removeMe )
		{
			data.deleteCharAt( data.length() - 1 );
		}
		
		//if there is at least one value then prepend with "?"  
		return  (removeMe ? "?" : "")+ data.toString();
	}

	/**
	 * Appends the canonical resource. Without a bucket it is just "/" and no query params are
	 * added. With a bucket, the path is prefixed with "/bucket" unless the bucket already appears
	 * in it.
	 */
	private void createPath(StringBuilder data, AWSAuthTokensS3 awsTokens, AWSParams awsParams, URI endpoint) 
	{
		String path = endpoint.getRawPath();
		
		String bucket = awsTokens.getBucket();
		
		if( StringUtils.isEmpty(bucket ) )
		{
			//add / 
			data.append("/");
		}	
		else
		{
			// A path that is exactly "//" becomes "/". A path like "//x" loses one leading slash
			// and becomes "/x".
			if( StringUtils.isEmpty( path ) || path.matches( "//" ) )
			{
				path = "/";
			}
			else if( path.startsWith("//") )
			{
				path = path.replaceFirst("/", "");
			}
			if( StringUtils.isNotEmpty( bucket ) )
			{
				// pos must be above 0 because the raw path starts with "/". For example, "/b/key"
				// with bucket "b" gives pos 1 and is used as is, while "/key" gives -1 and becomes
				// "/b/key".
				int pos = path.indexOf( bucket+ "/");
				if( pos > 0)
				{
					data.append(path);
				}			
				else
				{
					data.append( "/"+bucket + (path.charAt(0) == '/' ? "" : "/")+path );
				}
			}
			
			data.append(buildQueryParameters( awsParams));
		}
	}

	/**
	 * A null URI yields an empty parameter set. The true flag is passed to the AWSParams
	 * constructor as shown.
	 */
	private AWSParams createQueryParams(AWSAuthTokens awsTokens, URI epURI) 
	{
		AWSParams qParams = new AWSParams(true);
		if( epURI != null )
		{
			qParams.addEncodedParams(epURI);
		}
		
		return qParams;
		
	}
	/**
	 * Always adds the Authorization header. x-amz-date is added only when a timestamp exists and
	 * the request has neither an X-Amz-Date nor a Date header.
	 */
	private void createRequiredHeaders(URI endpoint, HttpRequest httpRequest, AWSAuthTokens  awsTokens, AWSParams awsParams) {
		
		String authHdr = AWS_PREABLE+" "+awsTokens.getAccessKey() +":" + awsTokens.getSignature();
		Header hdrAmzDate = httpRequest.getFirstHeader("X-Amz-Date");
		Header hdrDate = httpRequest.getFirstHeader("Date");
		
		httpRequest.addHeader("Authorization",authHdr);
		if( awsTokens.getTimestamp() != null && hdrAmzDate == null && hdrDate == null)
		{
			httpRequest.addHeader("x-amz-date", AWSUtils.formatDate( awsTokens.getTimestamp(), "EEE, dd MMM yyyy HH:mm:ss z"));
			ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0121", new Object [] { AWSUtils.formatDate( awsTokens.getTimestamp() , "yyyy-MM-dd'T'HH:mm:ssZ") });	 				
		}
	}
	
	
	/**
	 * Groups header values by lowercased name, keeping repeated headers as a list in arrival
	 * order. Null or empty values are stored as "".
	 */
	private TreeMap<String, ArrayList<String>> createCanonicalHeadersMap(Header[] headers) 
	{
		TreeMap<String, ArrayList<String>>  hdrMap = new TreeMap<String, ArrayList<String>>();
	
		String name = null;
		String val = null;
		ArrayList<String> valList  = null;
		for( Header header : headers)
		{
			name = header.getName().toLowerCase();
			val = header.getValue();
			if( StringUtils.isEmpty(val))
			{
				val = "";
			}
			else
			{
				val = val.trim();
			}
			valList = hdrMap.get(name);
			if( valList == null)
			{
				valList = new ArrayList<String>();
				hdrMap.put(name, valList);
			}
			valList.add( val );
		}
		return hdrMap;
	}
	/**
	 * Runs only when isValidate is true. A missing access or secret key is reported through
	 * raiseExceptionAndLog, while a missing bucket is only traced.
	 */
	private void validateAwsTokens(AWSAuthTokensS3 awsTokens, URI endpoint, TreeMap<String, ArrayList<String>>  headerMap) throws ConnectionFactoryException 
	{
		if( awsTokens.isValidate() )
		{
			String value = awsTokens.getAccessKey();
			if( StringUtils.isEmpty( value ) )
			{
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0108", new Object []{"Access Key"}, null);
			}
			value = awsTokens.getSecretKey();
			if( StringUtils.isEmpty( value ) )
			{
				ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0108", new Object []{"Secret Key"}, null);
			}
			value = awsTokens.getBucket();
			if( StringUtils.isEmpty(value ) )
			{
				// a missing bucket is only traced, not an error
				ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0108", new Object []{"Bucket name"});
			}
			// The timestamp is reset to the current time on each validated call, and its zone is
			// set to GMT so formatted dates use GMT.
			awsTokens.setTimestamp(GregorianCalendar.getInstance());
			Calendar tsCal = awsTokens.getTimestamp();
			if (tsCal != null)
			{
				tsCal.setTimeZone( new SimpleTimeZone(0, "GMT") );
				awsTokens.setTimestamp(tsCal);
			}	
		}
	}
	/**
	 * Builds a new URI with host "bucket.host", keeping the scheme, user info, port, query and
	 * fragment. An empty bucket keeps the host and sets an empty path.
	 */
	private URI updateTargetURIwithBuckName(URI targetUri, AWSAuthTokensS3 awsTokens) throws Exception {
		String bucket = awsTokens.getBucket();
		if( StringUtils.isEmpty(bucket ) )
		{
			StringBuilder data = new StringBuilder();
			data.append( targetUri.getHost() );
			targetUri = new URI(targetUri.getScheme(), targetUri.getUserInfo(), data.toString(), targetUri.getPort(), "", targetUri.getQuery(), targetUri.getFragment() );
		}						
		else
		{
			StringBuilder data = new StringBuilder();
			data.append( bucket ).append(".").append(targetUri.getHost());
			// matches requires the whole path to equal "//", and that case becomes "/". Other
			// paths starting with "//" lose one leading slash, mirroring createPath.
			if( targetUri.getPath().matches( "//"))
			{
				//create a new target URI
				targetUri = new URI(targetUri.getScheme(), targetUri.getUserInfo(), data.toString(), targetUri.getPort(), "/", targetUri.getQuery(), targetUri.getFragment() );
			}
			else if( targetUri.getPath().startsWith("//") )
			{
				//create a new target URI
				targetUri = new URI(targetUri.getScheme(), targetUri.getUserInfo(), data.toString(), targetUri.getPort(), targetUri.getPath().replaceFirst("/",""), targetUri.getQuery(), targetUri.getFragment() );
			}
			else
			{
				targetUri = new URI(targetUri.getScheme(), targetUri.getUserInfo(), data.toString(), targetUri.getPort(), targetUri.getPath(), targetUri.getQuery(), targetUri.getFragment() );
			}
		}
		return targetUri;
	}


	/**
	 * Never asks to skip, so this activator always requests signing.
	 */
	@Override
	public boolean skipAuthentication(HttpRequest httpRequest) 
	{
		return false;
	}
	
}
