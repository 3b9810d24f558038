package com.zallador.cloudstreams.mediators;

import com.zallador.cloudstreams.api.CloudStreamsFacade;
import com.zallador.cloudstreams.api.RuntimeFacade;
import com.zallador.cloudstreams.ctxvar.ContextVariableManager;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.mediators.routing.AbstractCondition;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/*
 * A Custom Condition Mediator for evaluating the values of Context Variables
 * with the "variable" Condition.
 * 
 */
public class CloudStreamsContextVariableCondition extends AbstractCondition {
	/**
	 * CONTEXT_VAR is the name this condition registers under. PROP_VAR is the property key that
	 * holds the variable name.
	 */
	public static final String CONTEXT_VAR = "custom";
	public static final String PROP_VAR = "variable";

	/**
	 * Constructor.
	 */
	public CloudStreamsContextVariableCondition() {
		setName(CONTEXT_VAR);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean evaluate(MessageContext msgCtx) {
		boolean result = false;
		// Get the name of the Variable and build the QName.
		String varName = getPropertyValue(PROP_VAR);
		logger.debug("0070.0049", varName);

		if (StringUtils.isNotEmpty(varName)) {
			QName qname;
			// No namespace means core Context Variables
			if (varName.indexOf(":") > 0) {
				logger.debug("0070.0050");
				// Only the text after the first colon is kept, so "ns:myVar" becomes "myVar". A
				// leading colon (index 0) does not count as a prefix, and the name goes to the
				// core lookup unchanged.
				varName = varName.substring(varName.indexOf(":") + 1);
				qname = CloudStreamsFacade.getCustomContextVariableName(varName);
			} else {
				logger.debug("0070.0051");
				qname = CloudStreamsFacade.getCoreContextVariableName(varName);
			}
			// A name that resolves to no QName leaves the result false without logging a warning.
			if (qname != null) {
				org.apache.axis2.context.MessageContext ctx = ConsumerUtil
						.getAxis2Context(msgCtx);
				String varType = ContextVariableManager.inst()
						.getContextVariableType(ctx, qname);
				if (StringUtils.isNotEmpty(varType)) {
					// evaluateCondition declares no checked exception, so the PGException thrown
					// for a missing or non-numeric comparison value propagates out of evaluate
					// instead of turning into false.
					result = evaluateCondition(ctx, qname, varType);
				} else {
					logger.warn("0070.0052");
				}
			}

		}
		return result;
	}

	/**
	 * Evaluate supported condition types: "int" types are compared as
	 * integers, all others as strings.
	 */
	protected boolean evaluateCondition(
			org.apache.axis2.context.MessageContext axisCtx, QName varName,
			String type) {

		boolean result = false;
		// The type match ignores case. Every type other than "int", including unknown ones, is
		// compared as a string.
		if (type.equalsIgnoreCase("int")) {
			result = evalIntCondition(axisCtx, varName);
		} else {
			result = evalStringCondition(axisCtx, varName);
		}
		return result;

	}

	/**
	 * Evaluate String conditions - only EQ is supported
	 */
	protected boolean evalStringCondition(
			org.apache.axis2.context.MessageContext axisCtx, QName varName)
			throws PGException {

		String val = null;
		// only "eq" is allowed
		val = getPropertyValue(Compare.EQ.name());
		if (val == null) {
			// eq is missing
			throw new PGException(CloudStreamsContextVariableCondition.class,
					"0070.0054");
		} else {
			Serializable ctxVarVal = RuntimeFacade.getContextVariableValue(
					varName, axisCtx);
			// The String property is compared with equals, so a value of any other type never
			// matches; for example, Integer 5 against "5" gives false.
			return ctxVarVal != null && val.equals(ctxVarVal);

		}
	}

	protected boolean evalIntCondition(
			org.apache.axis2.context.MessageContext axisCtx, QName varName)
			throws PGException {
		boolean result = false;
		Integer intVal = null;
		Compare c = null;
		// LT is checked first, then GT, then EQ. The first property present wins and the rest are
		// ignored, so with both LT and EQ set only LT is used.
		String propVal = getPropertyValue(Compare.LT.name());
		if (propVal != null) {
			c = Compare.LT;
		}
		if (propVal == null) {
			propVal = getPropertyValue(Compare.GT.name());
			c = Compare.GT;
		}
		if (propVal == null) {
			propVal = getPropertyValue(Compare.EQ.name());
			c = Compare.EQ;
		}
		// no comparison value defined
		if (propVal == null || c == null) {
			throw new PGException(CloudStreamsContextVariableCondition.class,
					"0070.0055");
		}

		// we have a value, check if we can convert it to int
		try {
			// The value must be a plain decimal integer. "07" parses to 7, but " 7" or "7.0"
			// throws.
			intVal = Integer.parseInt(propVal);
		} catch (NumberFormatException e) {
			throw new PGException(this.getClass(), "0070.0053",
					new Object[] { propVal, e.getMessage() });
		}

		Serializable ctxVarVal = RuntimeFacade.getContextVariableValue(varName,
				axisCtx);
		// integer value
		if (ctxVarVal != null && ctxVarVal instanceof Integer) {
			result = c.compareInt((Integer) ctxVarVal, intVal);
			logger.debug("0070.0057", new Object[] { ctxVarVal, intVal, c,
					Boolean.valueOf(result) });
		} else {
			logger.warn("0070.0058", ctxVarVal == null ? "null" : ctxVarVal);
		}

		return result;
	}

}
