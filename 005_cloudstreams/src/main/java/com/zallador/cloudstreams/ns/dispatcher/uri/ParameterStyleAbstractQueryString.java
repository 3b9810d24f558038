/*
 * Appends a request's query-string parameters to a resource path as URL-encoded name=value pairs.
 * The constructor pulls the parameter and formatter sub-documents that CloudStreamsURIBuilder
 * stores in queryStrData. generate walks the parameters: it writes plain String values directly
 * and passes document values through their configured formatter service, whose output is split
 * into pairs and encoded again. encode combines commons-httpclient query encoding with extra
 * escaping of the quote and parentheses. Subclasses choose the separator through appendQueryChar
 * and can reject the result through validateParameters.
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

import com.zallador.cloudstreams.client.common.FormatterType;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public abstract class ParameterStyleAbstractQueryString implements CloudStreamsParameterStyle {

    /** Parameter containing query string parameter. */
    private IData queryStrParamData = null;

    /** Parameter containing query string parameters formatters. */
    private IData queryStrFormatterData = null;

    /** resourcePath used for this operation. */
    private String resourcePath = null;

    public ParameterStyleAbstractQueryString(IData queryStrData, String resourcePath) {

        IDataCursor cursor = queryStrData.getCursor();
        // Either sub-document may be missing, which leaves its field null.
        queryStrParamData = IDataUtil.getIData(cursor, "queryStrParamData");
        queryStrFormatterData = IDataUtil.getIData(cursor, "queryStrFormatterData");
        cursor.destroy();
        this.resourcePath = resourcePath;
    }

    @Override
    public String generate() throws CloudStreamsConnectorException {

        StringBuilder query = new StringBuilder();
        // Without parameter data the resource path is returned as is.
        if (queryStrParamData == null)
            return resourcePath;

        IDataCursor cursor = queryStrParamData.getCursor();
        boolean isOptionalParam = false;
        
        while (cursor.next()) {
            Object param = cursor.getValue();
            if (param != null) {
                if (param instanceof String) {
                    String key = cursor.getKey();
                    String value = (String) param;
                    // Empty strings count as optional and emit nothing, so no bare key= ever
                    // appears.
                    if (value != null && !value.isEmpty()) {
                    	isOptionalParam = false;
                    } else {
                    	isOptionalParam = true;
                    }
                    if (!isOptionalParam) {
                    	// Both name and value are encoded; for resourcePath /items with a=1 and
                    	// b=2 the result is /items?a=1&b=2.
                    	key = encode(key);
                    	appendQueryChar(query);
                    	query.append(key);
                    	query.append('=').append(encode(value));
                    }
                    
                } else {
                    // Check for Formatter
                    if (queryStrFormatterData != null) {

                        // The formatter is looked up under the same key as the value, and a
                        // non-String value with no matching formatter is left out of the query.
                        FormatterType formatter = (FormatterType) ValuesEmulator.get(queryStrFormatterData, cursor.getKey());

                        if (formatter != null) {

                            IData idataKey = null;
                            idataKey = IDataFactory.create();
                            // The value is wrapped in a one-entry document under its own key, so
                            // the parameter name is passed to the formatter along with the value.
                            ValuesEmulator.put(idataKey, cursor.getKey(), param);
                            
                            String queryString = null;
                            try {
                                queryString = CloudstreamInteractionMetadataService.formatter(formatter, idataKey);

                                if (queryString != null) {

                                    // pre encode existing plus signs that could have been entered by the user in params
                                    queryString = queryString.replace("+", "%2B");

                                    // Splitting the queryString in key value pairs
                                    List<NameValuePair> list = URLEncodedUtils.parse(queryString, Charset.forName("UTF-8"));

                                    // append each non-empty pair to the query with its value encoded
                                    if (list != null) {
                                        // The pair names and values are both encoded here.
                                        for (final Iterator<NameValuePair> itr = list.iterator(); itr.hasNext();) {
                                            NameValuePair pair = itr.next();
                                            // Pairs with a null or empty value are skipped, as
                                            // empty String parameters are.
                                            if (pair.getValue() != null && !pair.getValue().isEmpty()) {
                                                appendQueryChar(query);
                                                query.append(encode(pair.getName()));
                                                query.append('=').append(encode(pair.getValue().replace("%2B", "+")));
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception in this block is rewrapped as message 0503.0226
                                // naming the formatter service, including a
                                // CloudStreamsConnectorException thrown by encode.
                                String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0226", new Object[] {
                                    formatter.getService(), 
                                    e.getLocalizedMessage() 
                                }).getMessage();
                                throw new CloudStreamsConnectorException(msg);
                            }                            
                        }
                    }
                }
            }

        }

        // The pairs are concatenated onto resourcePath; when no pairs are emitted, the path comes
        // back unchanged.
        String retQuery = resourcePath + query.toString();
        cursor.destroy();
        // validateParameters returns true in this class, so a null return can come only from a
        // subclass that overrides it.
        if(validateParameters(retQuery)){
        	return retQuery;
        }
        return null;
    }

    // encode query string parameters
    private static String encode(String strToEncode) throws CloudStreamsConnectorException {

        String encodedString = null;
        final String ENCODING = "UTF-8"; //$NON-NLS-1$

        try {
            // Percent-encodes the UTF-8 bytes at query level; a URIException becomes message
            // 0503.0225 carrying the input and the charset.
            encodedString = URIUtil.encodeWithinQuery(strToEncode, ENCODING);

            ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.logger().debug("0503.0260", new String[] { "Encoded parameter before applying extra encoding: " + encodedString });
            encodedString = applyExtraEncoding(encodedString);
            ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.logger().debug("0503.0260", new String[] { "Encoded parameter after applying extra encoding: " + encodedString });

        } catch (URIException e1) {
            String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0225", new Object[] {
                strToEncode, 
                ENCODING, 
                e1.getLocalizedMessage() 
            }).getMessage();
            
            throw new CloudStreamsConnectorException(msg);
        }
        return encodedString;
    }
    

    public boolean validateParameters(String generatedParameters) {
    	return true;
    }
    
    protected void appendQueryChar(StringBuilder query) {
        // Writes '?' only for the first pair and only when resourcePath has no '?' yet, so
        // /items?x=0 plus a=1 gives /items?x=0&a=1.
        if (!resourcePath.contains("?") && query.length() <= 0) {
        	query.append('?');	
        } else {
        	query.append('&');
        }
    }

	private static String applyExtraEncoding(String encodedStr) {
		for (Map.Entry<String, String> entry : getAdditionalEncoding().entrySet()) {
			// Pattern.quote is required because '(' and ')' are regex metacharacters in
			// replaceAll. No replacement text contains a replaced character, so the map's
			// iteration order does not matter: f(x) becomes f%28x%29.
			encodedStr = encodedStr.replaceAll(Pattern.quote(entry.getKey()), entry.getValue());
		}
		return encodedStr;
	}

	/**
	 * Builds a new map on each call; the keys are literal characters and the values are their
	 * percent escapes.
	 */
	private static Map<String, String> getAdditionalEncoding() {
		final Map<String, String> extraEncoding = new HashMap<String,String>();
		extraEncoding.put("'","%27");
		extraEncoding.put("(","%28");
		extraEncoding.put(")","%29");
		return extraEncoding;
	}

}
