/*
 * Fills {name} placeholders in a resource path template from the URI-context parameters and
 * rejects results in which braces remain. generate scans the template with a regex, replaces each
 * matched placeholder in place through Matcher.appendReplacement, and checks the concrete path
 * with validateParameters before returning it.
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

import com.zallador.cloudstreams.util.CloudStreamUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParameterStyleURIContext implements CloudStreamsParameterStyle {

    /** Parameter containing URI context parameter. */
    private IData uriContextParamData = null;

    /** resourcePath template used for the operation. */
    private String resourcePath = null;
    
    public static final String RESOURCE_PATH_DYNAMIC_SEPERATOR_OPEN  = "{";
    public static final String RESOURCE_PATH_DYNAMIC_SEPERATOR_CLOSE = "}";

    /** Constructor of this class. */
    public ParameterStyleURIContext(IData uriContextParamData, String resourcePath) {
        this.uriContextParamData = uriContextParamData;
        this.resourcePath = resourcePath;
    }

    @Override
    public String generate() {

        // Only names made of word characters match, so {user-id} stays in place and later fails
        // validation.
        Pattern p = Pattern.compile("\\" + RESOURCE_PATH_DYNAMIC_SEPERATOR_OPEN + "(\\w*+)\\" + RESOURCE_PATH_DYNAMIC_SEPERATOR_CLOSE);
        Matcher m = p.matcher(resourcePath);
        IDataCursor cursor = uriContextParamData.getCursor();
        String key = null;
        String group = null;
        String value = null;
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            group = m.group();
            key = group.substring(1, group.length() - 1);
            value = IDataUtil.getString(cursor, key);

            // A blank or missing value removes the placeholder: /users/{id}/orders becomes
            // /users/42/orders for id 42, and /users//orders when id is absent.
            if(value != null && !value.trim().isEmpty()) {
                // appendReplacement treats $ and backslash in replacement text specially, so the
                // value is escaped first.
                value = CloudStreamUtil.escapeSpecialRegexChars(value);
                m.appendReplacement(sb, value);
            } else {
                m.appendReplacement(sb, "");
            }
        }
        m.appendTail(sb);

        String concretePath = sb.toString();
        if(validateParameters(concretePath)){
            cursor.destroy();        
        	return concretePath;
        }
        cursor.destroy();
        return null;
    }
    
	public boolean validateParameters(String generatedParameters){
		// Returns false when the path contains both a '{' and a '}' anywhere, and generate then
		// returns null.
		if (generatedParameters.contains(RESOURCE_PATH_DYNAMIC_SEPERATOR_OPEN)
				&& generatedParameters.contains(RESOURCE_PATH_DYNAMIC_SEPERATOR_CLOSE)) {
			return false;
		}
		return true;
	}

}
