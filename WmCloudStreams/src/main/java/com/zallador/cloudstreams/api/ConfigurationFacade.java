package com.zallador.cloudstreams.api;

import com.zallador.cloudstreams.ctxvar.ContextVariable;
import com.zallador.cloudstreams.ctxvar.ContextVariableManager;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;

/**
 * API class to facilitate the capabilities of dynamically creating and removing
 * custom context variables
 * 
 * 
 */
public class ConfigurationFacade implements ApiConstants {

	/**
	 * Create a new custom context variable if it doesn't already exist
	 * 
	 * @param msgCtx Message context in which the variable should be declared
	 * @param varNameQ The qualified name of the variable to create
	 * @param schemaType The schema type of the variable to create
	 * @param isReadonly Whether the variable should be readonly
	 * @param value The base value of the custom context variable
	 * @return created ContextVariable
	 */
	public static ContextVariable declareCustomContextVariable(final MessageContext msgCtx, final QName varNameQ, final String schemaType, final boolean isReadonly, final Serializable value) {
		// Thin delegate; the handling of an already existing name is decided by
		// ContextVariableManager.
		return ContextVariableManager.inst().createCustomContextVariable( msgCtx, varNameQ, schemaType, isReadonly, value ); 
	}
	
	/**
	 * Method used to remove custom context variables. It will <b>not</b> attempt to scan all messages or
	 * methods to see if they reference a variable, it just removes it.
	 * 
	 * @param msgCtx Message context from which variable should be removed
	 * @param varNameQ Qualified variable name to remove
	 * @return The removed variable
	 */
	public static ContextVariable removeCustomContextVariable( final MessageContext msgCtx, final QName varNameQ ){
		// Anything still naming this variable is left untouched, so callers must make sure nothing
		// reads it after removal.
		return ContextVariableManager.inst().removeCustomContextVariable( msgCtx, varNameQ );
	}	
}
