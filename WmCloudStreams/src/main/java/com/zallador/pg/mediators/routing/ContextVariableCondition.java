/*
 * Tests a context variable named by the "variable" property against operands held in this
 * condition's properties. evaluate resolves the name to a QName, looks up the variable's declared
 * type, and dispatches either to an integer comparison or to a string equality test. Each of these
 * reads its operand from a property keyed by a Compare name. Missing or untyped variables give
 * false, while missing or malformed operands raise PGException out of evaluate.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.mediator.api.MediatorFacade;
import com.zallador.mediator.api.MediatorRuntimeFacade;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.exceptions.PGException;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * This condition evaluator checks if a certain context variable matches given value.
 * <p>
 * Variables of type "int" are compared with the LT, GT or EQ property; all other 
 * variables are compared for equality with the EQ property.
 * <p>
 * A variable name containing a prefix (e.g. "prefix:name") denotes a custom context 
 * variable, otherwise a core context variable is used.
 */
public class ContextVariableCondition extends AbstractCondition
{
    public static final String CONTEXT_VAR = "custom";
    public static final String PROP_VAR = "variable";
    
    public ContextVariableCondition()
    {
        setName(CONTEXT_VAR);
    }

    public boolean evaluate(MessageContext msgCtx)
    {
        boolean result = false;
        
        String varName = getPropertyValue(PROP_VAR);
        
        logger.debug("0070.0049", varName); //$NON-NLS-1$
        
        if (StringUtils.isNotEmpty(varName))
        {
            QName qname = null;
            // A colon after the first character marks a custom variable, and everything up to the
            // first colon is dropped, so "ns:count" looks up custom "count"; a name starting with
            // a colon takes the core branch unchanged.
            if (varName.indexOf(":") > 0) //$NON-NLS-1$
            {
                logger.debug("0070.0050"); //$NON-NLS-1$
              varName = varName.substring(varName.indexOf(":") + 1); //$NON-NLS-1$
              qname = MediatorFacade.getCustomContextVariableName(varName);
            } else
            {
                logger.debug("0070.0051"); //$NON-NLS-1$
                qname = MediatorFacade.getCoreContextVariableName(varName);
            }
            // An unknown name yields a null QName and the condition stays false.
            if (qname != null)
            {
                org.apache.axis2.context.MessageContext ctx = ConsumerUtil.getAxis2Context(msgCtx);
                String varType = ContextVariableManager.inst().getContextVariableType(ctx, qname);
                if (StringUtils.isNotEmpty(varType))
                {
                    result = evaluateCondition(ctx, qname, varType);
                } else
                {
                    logger.warn("0070.0052"); //$NON-NLS-1$
                }
            }
        }

        return result;
    }

    protected boolean evaluateCondition(org.apache.axis2.context.MessageContext axisCtx, QName varName, String type)
    {
        boolean result = false;
        
        // Type matching ignores case, so "INT" also compares numerically; every other type uses
        // string equality.
        if (type.equalsIgnoreCase("int"))
        {
            result = evalIntCondition(axisCtx, varName);
        } else
        { 
            result = evalStringCondition(axisCtx, varName);
        }

        return result;
    }

    protected boolean evalStringCondition(org.apache.axis2.context.MessageContext axisCtx, QName varName)
    throws PGException
    {
        String val = null;
        
        val = getPropertyValue(Compare.EQ.name());
        if (val == null)
        {
            throw new PGException(ContextVariableCondition.class, "0070.0054"); //$NON-NLS-1$
        }
        
        Serializable ctxVarVal = MediatorRuntimeFacade.getContextVariableValue(varName, axisCtx);
        // String.equals holds only when the variable's value is a String with the same characters;
        // a null value gives false.
        return (ctxVarVal != null && val.equals(ctxVarVal));
    }
        
    @SuppressWarnings("synthetic-access")
    protected boolean evalIntCondition(org.apache.axis2.context.MessageContext axisCtx, QName varName)
    throws PGException
    {
        boolean result = false;
        
        Integer intVal = null;
        Compare c = null;
            
        // Only one operand is used, picked in the order LT, GT, EQ; with properties GT=5 and EQ=3,
        // the test is whether the variable is greater than 5.
        String propVal = getPropertyValue(Compare.LT.name());
        if (propVal != null)
        {
            c = Compare.LT;
        }
        if (propVal == null)
        {
            propVal = getPropertyValue(Compare.GT.name());
            c = Compare.GT;
        }
        if (propVal == null)
        {
            propVal = getPropertyValue(Compare.EQ.name());
            c = Compare.EQ;
        }
        
        // here if we have propVal then we will have a valid c
        if (propVal!= null && c != null)
        {
            // A non-numeric operand such as "ten" raises PGException; having none of the three
            // keys raises a different PGException below.
            try
            {
                intVal = Integer.parseInt(propVal);
            } catch (NumberFormatException e)
            {
                throw new PGException(getClass(), "0070.0053", new Object[] { propVal, e.getMessage() }); //$NON-NLS-1$
            }
        } else
        {
            throw new PGException(ContextVariableCondition.class, "0070.0055"); //$NON-NLS-1$
        }
        
        Serializable ctxVarVal = MediatorRuntimeFacade.getContextVariableValue(varName, axisCtx);
        
        // Only Integer values are compared, so a variable of 7 with LT=10 gives true; a value of
        // any other type, or null, is logged and gives false.
        if (ctxVarVal != null && ctxVarVal instanceof Integer)
        {
            result = c.compareInt((Integer)ctxVarVal, intVal);
            logger.debug("0070.0057", new Object[] { ctxVarVal, intVal, c, result });
        } else
        {
            logger.warn("0070.0058", (ctxVarVal == null)? "null": ctxVarVal);            
        }
        
        return result;
    }
}
