package com.zallador.pg.ctxvar.flow;

import com.zallador.mediator.api.MediatorRuntimeFacade;
import com.zallador.pg.ctxvar.ContextVariableManager;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;

/**
 * Facade to simplify use of Mediator context variables in Mediator Advanced Routing services.
 * Context variables of type "idata" are converted to and from IData constructs.
 */
public class ISMediatorRuntimeFacade extends MediatorRuntimeFacade {

	/**
	 * Get a context variable. If the variable is of type "idata" and is not an
	 *  element reference, the value will be converted to an IData construct.
	 * @param varNameQ
	 *            a QName that refers to the context variable or an element in the variable
	 * @param msgCtx
	 *            the {@link MessageContext} holding the context variables
	 * @return the value assigned to context variable or referenced element
	 */
	public static Serializable getContextVariableValue(QName varNameQ,
			MessageContext msgCtx) {
		Serializable serValue = MediatorRuntimeFacade.getContextVariableValue(varNameQ, msgCtx);
		// Only variables whose type is "idata" are converted. The stored value is read first and
		// the converted form is returned to the caller.
		if ("idata".equals(ContextVariableManager.inst().getContextVariableType(msgCtx, varNameQ))) {
			serValue = IDataFactoryHelper.inst().createIDataContextVariableValue(serValue, varNameQ, msgCtx);
		}
		return serValue;
	}

	/**
	 * Set a context variable value. The context variable value must be serializable.
	 * If the variable is of type "idata", the IData value will be converted to
	 *  its expected type before updating the variable.
	 * @param varNameQ
	 *            a QName that refers to a context variable or an element in the variable
	 * @param serValue
	 *            the value assigned to the context variable
	 * @param msgCtx
	 *            the {@link MessageContext} holding the context variables
	 */
	public static void setContextVariableValue(QName varNameQ, Serializable serValue,
			MessageContext msgCtx) {
		// Conversion runs before storing, so the variable receives a header list or map rather
		// than IData. A failed conversion throws before anything is stored.
		if ("idata".equals(ContextVariableManager.inst().getContextVariableType(msgCtx, varNameQ))) {
			serValue = IDataFactoryHelper.inst().extractIDataContextVariableValue(varNameQ, serValue, msgCtx);
		}
		//	Store the value in its current type
		ContextVariableManager.inst().setContextVariableValue(varNameQ, serValue, msgCtx);
	}

}
