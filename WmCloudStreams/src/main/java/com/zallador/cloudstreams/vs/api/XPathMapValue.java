package com.zallador.cloudstreams.vs.api;

import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * XPath-typed map value that carries its own prefix-to-URI declarations, used when validating
 * prefixed expressions.
 */
public class XPathMapValue extends MapValue {
	
	// keep the namespace declarations for this field in a map 
	private Map<String,String> nsDecls = null;
	
	/**
	 * Constructor. This creates a new MapValue of type XPATH.
	 * 
	 * @param xpath
	 */
	public XPathMapValue(String xpath )
	{
		super(xpath, MapValue.MapType.XPATH);
		nsDecls = new HashMap<String,String>();
	}
	
	public void addNamespace(final String prefix, final String uri) {
		nsDecls.put(prefix, uri);
	}
	
	public Map<String,String> getNsDecls() {
		// Returns the live map, so changes here affect later validation.
		return nsDecls;
	}
	
	public void setNsDecls(final Map<String,String> nsDecls) {
		// A null map is ignored and the current declarations are kept. A non-null map is stored as
		// given, not copied.
		if (nsDecls != null) this.nsDecls = nsDecls;
	}
	

	@Override
	protected List<String> onValidate() {
		List<String> errors = super.onValidate();
		// If namespaces have not been set on the xpath, a prefixed xpath is an error.
		int sz = (nsDecls == null) ? 0 : nsDecls.size(); 
		if (sz == 0) {
			// Does string contain a ":" character?
			String xpath = getName();
			if (StringUtils.isNotEmpty(xpath)) {
				// A colon without any namespace declaration is an error.
				if (xpath.contains(":")) {
					LocalizedMessage lm = MSG_TRANSLATION_RES.newMessage("0301.0016", new Object[]{name});
	                errors.add(lm.getMessage());
				}
			}
		}
		return errors;
	}
}
