package com.zallador.mediator.api;

import com.zallador.pg.ctxvar.ContextVariableException;
import com.zallador.pg.ctxvar.ContextVariableManager;

import java.io.Serializable;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;

/**
 * Provides APIs for Policy Gateway runtime functions. This class provides for <i>static</i> convenience methods 
 * which are known to be <i>Thread-safe</i> (with a decent response time optimum enough for realtime operations).
 */
public class MediatorRuntimeFacade implements ApiConstants 
{	
	/**
	 * This is a Thread-safe method. 
	 * Returns the current value of the given Context Variable, within the specified message context.
	 * @param varNameQ the qualified variable name. Must NOT be <i>null</i>.
	 * @param msgCtx the Axis2 message context, Must not be <i>null</i>.
	 * @return the value of the given Context Variable, within the specified message context. May be <code>null</code> if 
	 * context variable is of simple-type.
	 * @throws com.zallador.pg.ctxvar.ContextVariableException if the variable has not been declared.
	 */
	public static Serializable getContextVariableValue(QName varNameQ, MessageContext msgCtx) 
	{
		// These methods keep no state of their own. Any thread safety rests on
		// ContextVariableManager, and the null checks promised in the docs are not done here.
		return ContextVariableManager.inst().getContextVariableValue(varNameQ, msgCtx);
	}
	
	/**
	 * This is a Thread-safe method. 
	 * This sets the value of the specified context variable on the given message context.
	 * @param varNameQ the qualified variable name. Must NOT be <i>null</i>.
	 * @param value the value. Must be of the correct Java type.
	 * @param msgCtx the Axis2 message context. Must NOT be <i>null</i>.
	 * @throws com.zallador.pg.ctxvar.ContextVariableException if the variable has not been declared, or 
	 * if value is not of the correct Java type.
	 */
	public static void setContextVariableValue(QName varNameQ, Serializable value, MessageContext msgCtx)
	{
		// Type checking of value against the variable's declaration happens in the manager, not in
		// this facade.
		ContextVariableManager.inst().setContextVariableValue(varNameQ, value, msgCtx);
	}
	
	/**
	 * This is a Thread-safe method. 
	 * This causes all value injections on the given string. A value injection for a given context variable 
	 * with a value <em>cv-value</em> implies an operation where the token <em>@cv-name</em> is replaced
	 * with <em>cv-value</em>
	 * for example, inserting a context variable into a string comprising a dynamic routing expression.
	 * In the expression - <em>RequestVerb/holdings/@consumer</em>, if there is a context variable 
	 * named <i>consumer</i> with the <i>current value</i> - <em>abc</em> then the resultant routing expression will be 
	 * <em>{MessageContext}:RequestVerb/holdings/abc</em>
	 * @param srcString the string being injected with context variable values. Must NOT be <i>null</i>.
	 * @param msgCtx the Axis2 message context.
	 * @return the resultant string after injections 
	 */
	public static String injectContextVariableValues(String srcString, MessageContext msgCtx)
	{
		// srcString is handed over as is. Token lookup and replacement of "@name" forms happen in
		// the manager.
		return ContextVariableManager.inst().injectContextVariableValues(srcString, msgCtx);
	}
	
	/**
	 * This is a Thread-safe method. 
	 * This gives Context Variables corresponding to the given native endpoint. If a key does not exist, this returns <code>null</code>.
	 * @param serviceName the native service name or endpoint alias that maps to the native Web service. Must not be <i>null</i>.
	 * @return <code>Set&lt;QName&gt;</code> with default qualified name Context Variables for the given key. 
	 * @throws com.zallador.pg.ctxvar.ContextVariableException if the gateway has not been initialized.
	 */
	public static Set<QName> getContextVariableKeys(String serviceName) throws ContextVariableException
	{
		// Lookup by native service name or alias. A missing key returns null, not an empty set, so
		// callers must check before iterating.
		return ContextVariableManager.inst().getCtxKeys(serviceName);
	}
	
	/**
	 * This is a Thread-safe method. 
	 * This gives Context Variables corresponding to the given native endpoint, retrieved from the given message-context.
	 * @param msgCtx the Axis2 message-context. Must NOT be <i>null</i>.
	 * @return <code>Set&lt;QName&gt;</code> with default qualified name Context Variables for the given key.
	 * @throws com.zallador.pg.ctxvar.ContextVariableException if the gateway has not been initialized.
	 */
	public static Set<QName> getContextVariableKeys(MessageContext msgCtx) throws ContextVariableException
	{
		// Same lookup as the String overload, but the service key is taken from the message
		// context.
		return ContextVariableManager.inst().getCtxKeys(msgCtx);
	}
}
