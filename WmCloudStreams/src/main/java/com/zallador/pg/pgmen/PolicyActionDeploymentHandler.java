package com.zallador.pg.pgmen;

import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.ProductType;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.pgmen.policy.config.PolicyInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class handles service deployment and undeployment events for the
 * monitoring extension.
 * <p>
 * On deployment, the policies of the service are registered (when performance
 * data collection is enabled) and the payload parameters of the service are
 * updated from the policies' destination configurations.
 * </p>
 * <p>
 * On undeployment, the policies are unregistered (unless the server is shutting
 * down) and the payload parameters are removed from the service.
 * </p>
 */
public class PolicyActionDeploymentHandler implements IDeploymentHandler
{
	// Contains the reference to the logger and all locale specific messaging.
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyActionDeploymentHandler.class,
			PGLoggingResources.LoggingFacility.MEN);

	/**
	 * Registration runs before the parameter update, so a registration failure also skips the
	 * update. Every failure, Errors included, is logged below and never rethrown as
	 * DeploymentException.
	 */
	@Override
	public void handleDeploy(PGService inPgService)
			throws DeploymentException
	{
		
		try
		{
			if(reportingMetrics())
			{
				// The parameter must hold a String; anything else fails the cast and ends up in
				// the log.
				String csServiceKey = (String)inPgService.getParameter(IPolicyInfo.CS_SERVICE_KEY);
				PgMenFactory.getRegistry().deploymentProcessing (inPgService.getName(), csServiceKey, inPgService.getDefaultPolicyScope());
			}
			// Update the service parameters from the policies' destination configurations
			updateAxisService(inPgService);
		}
		catch(Throwable t)
		{
			// Deployment errors are logged, not propagated
			LOG_RES.logger().error("0200.0002", new Object[]{inPgService.getName(), t.getMessage()}, t); 
		}
	}
	
	private boolean reportingMetrics()
	{
		return PgMenConfiguration.inst().isPdCollectionEnabled();
	}

	/**
	 * A null service is ignored. During shutdown the registry is left untouched, but the payload
	 * parameters are still removed.
	 */
	@Override
	public void handleUndeploy(PGService inPgService, boolean inShuttingDown)
	{
		
		if (inPgService != null)
		{
			if(!inShuttingDown)
			{
				IPolicyActionRegistry registry = PgMenFactory.getRegistry();
				registry.undeploymentProcessing (inPgService.getName());				
			}
			
			// Remove the parameters put into the service at deployment
            Collection<String> colParams = inPgService.getParameters().keySet();
            // Removing through keySet() of a java.util.Map drops the matching entries as well.
            colParams.remove(IPolicyInfo.REQUEST_PAYLOAD_KEY);
            colParams.remove(IPolicyInfo.RESPONSE_PAYLOAD_KEY);
            colParams.remove(IPolicyInfo.TOTAL_DATA_SIZE_KEY);		  
		}
	}
	
    /*
     * Adds the names of the policies that include request or response payloads
     * to the service parameters.
     */
    private void updateAxisService(PGService inPgService)
    {
        String policyName;
        String serviceName = inPgService.getName();
		 
		// These lists are shared by all policies of the service. Each name is added at most once,
		// and each parameter ends up listing every matching policy.
		List<String> policyForRequest = new ArrayList<String>();
		List<String> policyForResponse = new ArrayList<String>();
		DestinationConfig destCfg = null;		 
		
		List<IPolicyInfo> policies = PgMenPolicyManager.inst().getPolicies(serviceName);
		 
	    PolicyInfo policyInfo = null;
		 
	    for(IPolicyInfo ipolicyInfo : policies)
	    {
		
			inPgService.getAxisService();			 
	
			Iterator<DestinationConfig> itDests=null;			
	
			// Only PolicyInfo instances carry destination configs; other IPolicyInfo
			// implementations add nothing.
			if(ipolicyInfo instanceof PolicyInfo) 
			{
				policyInfo = (PolicyInfo)ipolicyInfo;
				policyName = policyInfo.getName();
				if( ProductType.CLS == inPgService.getProduct())
				{
					// Called once for each PolicyInfo policy, each time with that policy's name.
					inPgService.addParameter(IPolicyInfo.TOTAL_DATA_SIZE_KEY, policyName);
				}	
				
				itDests = policyInfo.getDestinationConfigs().values().iterator();
				
				while(itDests.hasNext())
				{
					destCfg = itDests.next();
					
					if (destCfg.getIncludeRequest() != PayloadType.NONE && !policyForRequest.contains(policyName))
					{
						policyForRequest.add(policyName);
					}
					if (destCfg.getIncludeResponse() != PayloadType.NONE && !policyForResponse.contains(policyName))
					{
						policyForResponse.add(policyName);
					}
				}

				
				// A parameter is added only when at least one destination includes that payload,
				// so a service without policies gets neither.
				if(policyForRequest.size() > 0){
					inPgService.addParameter(IPolicyInfo.REQUEST_PAYLOAD_KEY, policyForRequest);
				}
				if(policyForResponse.size() > 0){
					inPgService.addParameter(IPolicyInfo.RESPONSE_PAYLOAD_KEY, policyForResponse);
				}			

			}
		}
    }	
}
