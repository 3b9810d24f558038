package com.zallador.cloudstreams.api;

import com.zallador.cloudstreams.ctxvar.ContextVariableException;
import com.zallador.cloudstreams.ctxvar.ContextVariableManager;

import java.io.Serializable;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;

/**
 * API class to facilitate the capabilities of reading and writing
 * context variables from outside of the WmCloudStreams package.
 * 
 */
public class RuntimeFacade implements ApiConstants {
	
	/**
	 * Get the value of a core or custom context variable
	 * 
	 * @param varNameQ The qualified name of the Context Variable
	 * @param msgCtx The MessageContext to query
	 * @return The value of the variable, always a Serializable object.
	 */
	public static Serializable getContextVariableValue(final QName varNameQ, final MessageContext msgCtx) {
		// Build varNameQ with the CloudStreamsFacade helpers, so that its namespace matches how
		// the variable was declared.
		return ContextVariableManager.inst().getContextVariableValue(varNameQ, msgCtx);
	}
	
	
	
	/**
	 * Set the value of a core or custom Context Variable
	 * 
	 * @param varNameQ The qualified name of the variable to set
	 * @param value The base value of the Context Variable to set
	 * @param msgCtx The MessageContext to be used for storing the value
	 */
	public static void setContextVariableValue(final QName varNameQ, final Serializable value, final MessageContext msgCtx){
		// The value goes through msgCtx, so it must be the same context that later readers pass
		// in.
		ContextVariableManager.inst().setContextVariableValue( varNameQ, value, msgCtx );
	}
	
	 
	/**
	 * Scan string for `mx:`-prefix context variable names and replace them with their values.
	 * 
	 * @param srcString String to scan
	 * @param msgCtx MessageContext for retrieving values
	 * @return string with context variables as their values, or the srcString if no variables referenced
	 */
	public static String injectContextVariableValues(String srcString, final MessageContext msgCtx) {
		// srcString is only passed on; reassigning the parameter would not affect the caller.
		return ContextVariableManager.inst().injectContextVariableValues(srcString, msgCtx);
	}
	
	/**
	 * Get the set of keys applicable for this service. Note that in this context, the term Collection 
	 * is used synonymously with the term Service.
	 * 
	 * @param serviceName Name of service from which keys are required
	 * @return Set of QNames representing Context Variables whose values should be persisted
	 * @throws ContextVariableException if the keys cannot be retrieved
	 */
	public static Set<QName> getContextVariableKeys(final String serviceName) throws ContextVariableException {
		// Use this overload when only the service name is at hand and there is no message context.
		return ContextVariableManager.inst().getCtxKeys(serviceName);
	}

	/**
	 * Get the set of keys applicable for the service of the given message context.
	 * 
	 * @param msgCtx MessageContext from which service name can be retrieved and reasonably used as key
	 * @return Set of QNames representing Context Variables whose values should be persisted
	 * @throws ContextVariableException if the keys cannot be retrieved
	 */
	public static Set<QName> getContextVariableKeys(final MessageContext msgCtx) throws ContextVariableException{
		// Same lookup as the String overload, with the service taken from msgCtx.
		return ContextVariableManager.inst().getCtxKeys(msgCtx);
	}
}
