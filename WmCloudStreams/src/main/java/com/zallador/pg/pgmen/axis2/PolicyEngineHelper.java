/*
 * Finds the PGService registered under the message's Axis service name, through the
 * "pgconfiguration" bean, and searches its target in-line fault sequence for the first
 * PGDynamicFaultMediator. One public method resets that mediator for the next thread, and the
 * other reports whether it has processed a fault. Both do the same lookup and quietly do nothing,
 * or return false, when the Axis service, the PGService or the mediator is missing.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.config.PGService;
import com.zallador.pg.mediators.PGDynamicFaultMediator;
import com.zallador.pg.util.ConfigUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.base.SequenceMediator;

public class PolicyEngineHelper {
	
    /**
     * Has no effect when no fault mediator is found in the service's in-line fault sequence.
     */
    public static void resetFaultHandler(MessageContext msgCtx) {
        AxisService as = msgCtx.getAxisService();
        if (as != null)
        {
            String serviceName = as.getName();
            // The services map is keyed by the Axis service name, so an Axis service with no
            // matching entry gives a null PGService.
            IPGServiceDeployer serviceDeployer = (IPGServiceDeployer) ConfigUtil.getInstance().getBean("pgconfiguration");
            PGService pgService = serviceDeployer.getServices().get(serviceName);
            if (pgService != null)
            {
            	  Mediator inLineFaultSeq = pgService.getTargetInLineFaultSequence();
            	  PGDynamicFaultMediator faultMediator = findFaultMediator(inLineFaultSeq);
            	  if (faultMediator != null)
            		  faultMediator.resetForNextThread();
            }
        }
    }

    /**
     * Returns true only when a fault mediator is found and reports that it has processed a fault,
     * and false otherwise.
     */
    public static boolean isFaultHandlerInvoked(MessageContext msgCtx) {
    	boolean invoked = false;
        AxisService as = msgCtx.getAxisService();
        if (as != null)
        {
            String serviceName = as.getName();
            IPGServiceDeployer serviceDeployer = (IPGServiceDeployer) ConfigUtil.getInstance().getBean("pgconfiguration");
            PGService pgService = serviceDeployer.getServices().get(serviceName);
            if (pgService != null)
            {
            	  Mediator inLineFaultSeq = pgService.getTargetInLineFaultSequence();
            	  PGDynamicFaultMediator faultMediator = findFaultMediator(inLineFaultSeq);
            	  invoked = faultMediator != null && faultMediator.isFaultProcessed();
            }
        }
        return invoked;
    }


    // searches the mediator and, for sequences, its children depth-first for the first fault mediator
    static PGDynamicFaultMediator findFaultMediator(Mediator mediator)
    {
    	  PGDynamicFaultMediator faultMed = null;
    	  if (mediator != null)
    	  {
    		  if (mediator instanceof PGDynamicFaultMediator)
    		  {
    			  return (PGDynamicFaultMediator)mediator;
    		  }
    		  if (mediator instanceof SequenceMediator )
    		  {
    			  SequenceMediator seqMed = (SequenceMediator)mediator;
    			  List medList = seqMed.getList();
    			  if (medList != null && medList.size() > 0)
    			  {
    				  Iterator medIt = medList.iterator();
    				  Object nxtVl;
    				  // The loop stops at the first non-null result, so a fault mediator in an
    				  // earlier child, even one nested inside a sub-sequence, wins over later
    				  // siblings. A null input, an empty sequence, or a mediator that is neither
    				  // kind leaves the result null.
    				  while(medIt.hasNext() && faultMed == null)
    				  {
    					  nxtVl = medIt.next();
    					  faultMed = findFaultMediator((Mediator)nxtVl);
    				  }
    			  }
    		  }
    	  }
    	  return faultMed;
    }


}
