package com.zallador.cloudstreams.api;

import com.zallador.cloudstreams.ctxvar.ContextVariableManager;

import javax.xml.namespace.QName;

/**
 * API class created to abstract support classes that are used for other OSGI bundles that use C11M as a dependency.
 */
abstract public class CloudStreamsFacade implements ApiConstants {

	
	/**
	 * Construct a QName for a core context variable.
	 * 
	 * @param varName Name of the core context variable.
	 * @return QName containing defined namespace. Consider creating this value once, 
	 * 		then re-using multiple times.
	 */
	public static QName getCoreContextVariableName(final String varName) {
		// Core variables get no namespace, so this QName never equals the custom variable of the
		// same local name.
		return new QName(varName);
	}

	/**
	 * Construct a QName for use as a custom context variable.
	 * @param varName Name of custom context variable.
	 * @return The field varNameQ, which contains the defined namespace. Consider 
	 * 		creating this value once, then re-using multiple times.
	 */
	public static QName getCustomContextVariableName(final String varName) {
		// QName equality ignores the prefix; only the namespace URI and the local name identify
		// the variable.
		return new QName(CUSTOM_CTX_VAR_NS, varName, CUSTOM_CTX_VAR_PREFIX);
	}

	/**
	 * Converts a raw string into a QName for use as a custom context variable, modifying 
	 * the given string anywhere it contains characters that are not valid in a custom context variable.
	 * 
	 * @param varName Name of custom context variable.
	 * @return QName whose local part contains the converted string.
	 */
	public static QName createValidCustomContextVariableName(final String varName) {
		// Stays null for null or empty input, so callers must handle a null result.
		QName varNameQ = null;
		
		// verify our parameters
		int sz = (varName == null) ? 0 : varName.length();
		if (sz > 0) {
		
			// encode the raw string, where necessary
			// characters that are not valid as Java Identifiers (see JAVADOCs for Java language)
			StringBuilder rawVarName = new StringBuilder(varName);
			// Only the first character is tested as an identifier start; later characters may be
			// digits. Example: "a-1b" becomes "a_1b".
			for (int idx = 0; idx < sz; ++idx) {
				// Tests UTF-16 chars one at a time, so a supplementary character becomes two
				// underscores.
				char ch = rawVarName.charAt(idx);
				if (idx == 0 ? !Character.isJavaIdentifierStart(ch) : !Character.isJavaIdentifierPart(ch)) {
					// The replacement has the same length as the character it replaces, so idx and
					// sz stay aligned.
					rawVarName.replace(idx, idx+1, "_");
				}
			}
		
			// create the custom context variable name using the encoded raw string
			varNameQ = getCustomContextVariableName(rawVarName.toString());
		}
		
		return varNameQ;
	}
	/**
	 * Construct a QName based on an input string that represents the name of a context variable. **See static method in class ContextVariableManager.
	 * This method is here just to abstract it.
	 * 
	 * @param varName Name of core context variable
	 * @return The field varNameQ, which contains the defined namespace. Consider 
	 * 		creating this value once, then re-using multiple times.
	 */
	public static QName getContextVariableName(final String varName) {
		// Whether the name gets a namespace is decided by ContextVariableManager, not here.
		return ContextVariableManager.inst().getVarNameQ(varName);
	}
}
