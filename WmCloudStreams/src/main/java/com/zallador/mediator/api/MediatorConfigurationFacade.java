package com.zallador.mediator.api;

import com.zallador.pg.ctxvar.ContextVariable;
import com.zallador.pg.ctxvar.ContextVariableManager;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;

/**
 * Provides APIs to Configure different Policy Gateway functionality.
 */
public class MediatorConfigurationFacade implements ApiConstants
{	
	/**
	 * Declares a Custom Context Variable with the given variable name on the given message.
	 * @param msgCtx the Axis2 message context. Must not be <i>null</i>.
	 * @param varNameQ the qualified variable name. Must NOT be <i>null</i>.
	 * @param schemaType the variable schema type. Currently <em>simple</em> types and <em>idata</em> are 
	 * supported. Schema type <em>idata</em>, can be used to declare custom Integration Server pipeline 
	 * variables (or Context Variables). It should then be used under a <code>MEDIATOR_NS</code> namespace with the corresponding 
	 * pipeline variable name. Must not be <i>null</i>.
	 * @param isReadonly flag to denote if the variable is "readonly" or not. When "readonly" the variable value can only be set via 
	 * any native service default-configuration. Setting of values via transport headers and parameters will have no effect, unless explicitly
	 * done via custom Java-code or custom JavaScript-code.
	 * @param value the initial value for the given variable. For simple-types, use the respective Java classes. For custom pipeline variables
	 * use the Integration Server API class, <code>com.wm.util.coder.IDataXMLCoder</code>.
	 * @return the new <code>ContextVariable</code> instance if the given variable-name is valid.
	 * @throws com.zallador.pg.ctxvar.ContextVariableException if variable is already declared or if <i>schemaType</i> represents a
	 * simple-type and <i>value</i> is not of the corresponding Java-type.
	 */
	public static ContextVariable declareCustomContextVariable(MessageContext msgCtx, QName varNameQ, String schemaType, 
			boolean isReadonly, Serializable value) 
{
		// Arguments are passed through without checks here. The documented null and duplicate
		// rules are left to ContextVariableManager. A name built by
		// MediatorFacade.createValidCustomContextVariableName can be used as varNameQ, but that
		// method returns null for null or empty input.
		return ContextVariableManager.inst().createCustomContextVariable(msgCtx, varNameQ, schemaType, isReadonly, value);
	}
	
	/**
	 * Removes the declaration for a Custom Context Variable with the given variable name on the given message.
	 * @param msgCtx the Axis2 message context. Must not be <i>null</i>.
	 * @param varNameQ the qualified variable name. Must NOT be <i>null</i>.
	 * @return the removed <code>ContextVariable</code> instance.
	 */
	public static ContextVariable removeCustomContextVariable(MessageContext msgCtx, QName varNameQ) 
	{
		// Also delegated unchecked to ContextVariableManager. The name must match the declared
		// QName by namespace URI and local part, since QName equality ignores the prefix.
		return ContextVariableManager.inst().removeCustomContextVariable(msgCtx, varNameQ);
	}
}
