package com.zallador.mediator.api;

import com.zallador.pg.ctxvar.ContextVariableManager;

import javax.xml.namespace.QName;

/**
 * Provides APIs for Policy Gateway design-time to Developers. 
 */
public abstract class MediatorFacade implements ApiConstants 
{
	/**
	 * Gives the default core context variable name for the given string.
	 * @param varName a variable name string.
	 * @return for a variable named "foo", the equivalent default Context Variables namespace 
	 * qualified name would be - {foo}
	 */
	public static QName getCoreContextVariableName(final String varName)
	{
		// Only a local part is set, so the namespace URI is the empty default one.
		return new QName(varName);
	}
	
	/**
	 * Gives the custom context variable name for the given string.
	 * @param varName a variable name string.
	 * @return for a variable named "foo", the equivalent custom Context Variables namespace 
	 * qualified name would be - {http://mediator.zallador.com/custom}foo
	 */
	public static QName getCustomContextVariableName(final String varName)
	{
		// The "mx" prefix is kept for serialization only. QName equality uses just the namespace
		// URI and local part.
		return new QName(CUSTOM_MEDIATOR_NS, varName, CUSTOM_MEDIATOR_PREFIX);
	}
	
	/**
	 * This method ensures we always generate a valid Custom Context Variable name.
	 * @param varName a variable name string.
	 * @return <code>QName</code> a valid Custom Context Variable name.
	 */
	public static QName createValidCustomContextVariableName(final String varName)
	{
		QName varNameQ = null;
		// Null and empty input both leave varNameQ null, so callers must handle a null result.
		int sz = varName == null ? 0 : varName.length();
		if(sz > 0)
		{
			StringBuilder rawVarName = new StringBuilder(varName);
			// The first position is checked with isJavaIdentifierStart, the others with
			// isJavaIdentifierPart. For example, "1 a-b" becomes "__a_b" and "a1" stays "a1".
			// Each replacement swaps one char for one char, so idx and sz stay aligned.
			for(int idx = 0; idx < sz; ++idx) //Replace every character that cannot be in a Java identifier there with '_'.
			{
				char ch = rawVarName.charAt(idx);
				if(idx == 0 ? !Character.isJavaIdentifierStart(ch) : !Character.isJavaIdentifierPart(ch))
				{
					rawVarName.replace(idx, idx + 1, "_");
				}
			}
			varNameQ = getCustomContextVariableName(rawVarName.toString());
		}
		return varNameQ;
	}
	
	/**
	 * Gives the context variable name for the given string.
	 * @param varName a variable name string. If this string begins with '{', it assumed to be a default Context Variables namespace 
	 * qualified name. If this string begins with '{http://mediator.zallador.com/custom}', it assumed to be a custom Context Variables 
	 * namespace qualified name.
	 * @return <code>QName</code> the context variable name for the given input variable. 
	 */
	public static QName getContextVariableName(final String varName)
	{
		// Parsing of the "{namespace}local" forms is done entirely by ContextVariableManager.
		return ContextVariableManager.inst().getVarNameQ(varName);
	}
}
