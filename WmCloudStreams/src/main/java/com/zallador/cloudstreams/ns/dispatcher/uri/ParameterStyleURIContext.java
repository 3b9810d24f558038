/*
 * generate scans the path with a placeholder regex and looks up each name in uriContextParamData.
 * A non-String value is first formatted through format, and the result is encoded using the scope
 * from getEncodingScope. A missing or blank value removes the placeholder together with one
 * preceding slash. If braces remain afterwards, validateParameters fails and generate returns
 * null, which CloudStreamsURIBuilder treats as a cue to use the unfilled path. format and
 * getEncodingScope both take the first URI_CONTEXT entry in customParameters with the same name.
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudstreamInteractionMetadataService;
import com.zallador.cloudstreams.util.CloudStreamUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

/**
 * Replaces {name} placeholders in resourcePath with encoded values from uriContextParamData, a
 * non-String value formatted by its parameter's formatter.
 */
public class ParameterStyleURIContext  implements CloudStreamsParameterStyle{

	private IData uriContextParamData = null;
	private String resourcePath = null;
	/**
	 * validateParameters treats any output containing both brace characters as unresolved.
	 */
	public static final String RESOURCE_PATH_DYNAMIC_SEPERATOR_OPEN = "{";
	public static final String RESOURCE_PATH_DYNAMIC_SEPERATOR_CLOSE = "}";
	private CustomParameter[] customParameters = null;
	
	public ParameterStyleURIContext(IData uriContextParamData, String resourcePath, CustomParameter[] parameters){
		this.uriContextParamData = uriContextParamData;
		this.resourcePath = resourcePath;
		this.customParameters = parameters;
	}
	
	
	/**
	 * Generate the final resourcePath 
	 * @return
	 * @throws CloudStreamsConnectorException 
	 */
	@Override
	public String generate() throws CloudStreamsConnectorException{
		
		// Names may hold letters, digits, '_', '-', '.', '~' and '*'; a placeholder such as "{a
		// b}" is not matched, stays in the path and makes the result null.
		Pattern p = Pattern.compile("\\{[-_.~\\w*\\d]+\\}");
		Matcher m = p.matcher(this.resourcePath);
		IDataCursor cursor=uriContextParamData.getCursor();
		StringBuffer sb = new StringBuffer();
		try {
		while (m.find()) {
			String group = m.group();
			// Braces are stripped, so "{id}" gives key "id".
			String key = group.substring(1, group.length()-1);
			Object param = IDataUtil.get(cursor, key);
			// A value that is no String is written by the formatter set on its parameter, as for query
			// parameters; the value part of "key=a,b" fills the placeholder.
			String value = param == null || param instanceof String ? (String) param : format(key, param);
			// Example: "/users/{id}/posts" with no id appends "/users/", drops the trailing slash,
			// then adds the tail, giving "/users/posts".
			if(value != null && !value.trim().isEmpty()){
				String encodingScope = getEncodingScope(key);
				// appendReplacement treats '$' and '\' in its replacement as group references and
				// escapes, so the encoded value goes through escapeSpecialRegexChars first.
				value = CloudStreamUtil.escapeSpecialRegexChars(encode(value, encodingScope, key));
				m.appendReplacement(sb, value);
			}else{
				m.appendReplacement(sb, "");
				if(sb.length() > 0 && sb.charAt(sb.length()-1) == '/'){
					sb.deleteCharAt(sb.length()-1);
				}
			}	
		}
		} finally {
			// The cursor is released even when format or encode throws.
			cursor.destroy( );
		}
		m.appendTail(sb);
		String concretePath = sb.toString();
		if (validateParameters(concretePath)){
			return concretePath;
		}
		else
			return null;
	}
	
	/**
	 * If there any unmapped uri context variables exist in the path then return false telling the path generation is partial.
	 * @return
	 */
	@Override
	public boolean validateParameters(String generatedParameters) {
		// Both braces anywhere in the text fail the check, including braces that came from a value
		// under "noEncoding".
		if (generatedParameters.contains(RESOURCE_PATH_DYNAMIC_SEPERATOR_OPEN) && generatedParameters.contains(RESOURCE_PATH_DYNAMIC_SEPERATOR_CLOSE))
			return false;
		return true;
	}
	
	private static String encode(String strToEncode, String encodingScope, String key) throws CloudStreamsConnectorException{
		String encodedString = "";
		/* UTF-8 encoding */
		final String ENCODING = "UTF-8";
		ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.logger().debug("0503.0260", new String[] {"URI context parameter before applying encoding: " + strToEncode });

		try
		{
			ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.logger().debug("0503.0260", new String[] {"Encoding parameter: " + key + ", having value: " + strToEncode + ", using : " + encodingScope + " scope " });
			// Any other scope returns the initial empty string, so the placeholder is replaced by
			// nothing and, unlike a blank value, its preceding slash stays.
			if ("pathElement".equals(encodingScope)){
				// encodeWithinPath treats the value as a single segment and escapes '/', while
				// encodePath keeps '/' as a separator.
				encodedString = URIUtil.encodeWithinPath(strToEncode, ENCODING);
			}else if ("path".equals(encodingScope)){
				encodedString = URIUtil.encodePath(strToEncode, ENCODING);
			} else if ("noEncoding".equals(encodingScope)){
				encodedString = strToEncode;
			}
			ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.logger().debug("0503.0260", new String[] {"Encoded URI context parameter: " + key + " after applying encoding: " + encodedString });
			return encodedString;
		} 
		catch (URIException ex) 
		{
			String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0225", new Object[]{strToEncode, ENCODING , ex.getLocalizedMessage()}).getMessage();
			throw new CloudStreamsConnectorException(msg);
		}

	}
	
	// The formatter's output for a non-String value, "key=" dropped and pairs joined by ','; null without formatter
	private String format(String key, Object param) throws CloudStreamsConnectorException{
		// Takes the first URI_CONTEXT parameter with this name; a null array or no formatter gives
		// null, and generate then treats the value as blank.
		CustomParameter parameter = this.customParameters == null ? null : Arrays.stream(this.customParameters)
				.filter(n -> "URI_CONTEXT".equals(n.getType()) && key.equals(n.getName())).findFirst().orElse(null);
		if(parameter == null || parameter.getFormatter() == null){
			return null;
		}
		IData document = IDataFactory.create();
		ValuesEmulator.put(document, key, param);
		try{
			String formatted = CloudstreamInteractionMetadataService.formatter(parameter.getFormatter(), document);
			// Only a leading "key=" is removed and every '&' becomes ',', so "tags=a&b" gives
			// "a,b" but "tags=a&tags=b" gives "a,tags=b".
			return formatted == null ? null : (formatted.startsWith(key + "=") ? formatted.substring(key.length() + 1) : formatted).replace("&", ",");
		}catch(Exception e){
			// Any formatter failure becomes message 0503.0226 naming the formatter service.
			String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0226", new Object[]{parameter.getFormatter().getService(), e.getLocalizedMessage()}).getMessage();
			throw new CloudStreamsConnectorException(msg);
		}
	}

	// Encoding scope of the URI context parameter with this name, "path" by default
	private String getEncodingScope(String key){
		if(this.customParameters == null || this.customParameters.length == 0){
			return "path";
		}else{
			List<CustomParameter> paramList = Arrays.asList(this.customParameters);
			// Uses the same name-and-type match as format.
			CustomParameter param = paramList.stream().filter(n -> n.getType().equals("URI_CONTEXT") && n.getName().equals(key)).findFirst().orElse(null);
			String encodingScope = param != null ? param.getEncodingScope(): "path";
			// A null scope or the literal text "null" falls back to "path".
			return encodingScope == null || "null".equals(encodingScope) ? "path": encodingScope;
		}
		
	}
}
