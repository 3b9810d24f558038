package com.zallador.pg.pgmen;

/**
 * getRegistry builds a new PolicyActionFactory on every call, so state kept on one registry
 * instance does not carry over to the next caller.
 */
public interface IPolicyActionRegistry {

	/**
	 * Called to register any policies for a service that has just been deployed. 
	 * 
	 * @param inServiceName Name of the service to check for policies.
	 * @param inServiceKey Universal Description and Discovery Integration (UDDI) key of the service.
	 * @param inScope Scope of the policies.
	 * @throws PgMenException If an error occurs.
	 */
	public void deploymentProcessing (String inServiceName, String inServiceKey, PolicyScope inScope) throws PgMenException;
	
	/**
	 * Called to unregister any policies for a service.
	 *
	 * @param inServiceName Name of the service to undeploy.
	 * @throws PgMenException If an error occurs.
	 */
	public void undeploymentProcessing (String inServiceName) throws PgMenException;
	
	/**
	 * handleUndeploy never calls this form: during shutdown it skips the registry, and otherwise
	 * it uses the one-argument version.
	 */
	public void undeploymentProcessing (String inServiceName, boolean inShuttingDown) throws PgMenException;
	/**
	 * Registers a policy.
	 * 
	 * @param inPolicyInfo Information about the policy to be registered.
	 * @throws PgMenException If an error occurs.
	 */
	public void registerPolicy (IPolicyInfo inPolicyInfo) throws PgMenException;
	
	/**
	 * Unlike the other registration methods, this overload declares no PgMenException.
	 */
	public void registerPolicyAction (IPolicyInfo inPolicyInfo, Schedule inSchedule 
			, String inServiceKey);
	
	/**
	 * Same as the overload above, but without a service key.
	 */
	public void registerPolicyAction (IPolicyInfo inPolicyInfo, Schedule inSchd) throws PgMenException;
	
	/**
	 * Unregisters a policy.
	 * 
	 * @param inPolicyInfo {@link IPolicyInfo} policy to unregister.
	 * @throws PgMenException If an error occurs.
	 */
	public void unregisterPolicy (IPolicyInfo inPolicyInfo) throws PgMenException;
	
	/**
	 * Unregisters a policy with an associated action.
	 * 
	 * @param inPolicyInfo {@link IPolicyInfo} policy to unregister.
	 * @param inServiceKey Key of the service with which the policy action is 
	 * associated. 
	 * @throws PgMenException If an error occurs.
	 */
	public void unregisterPolicyAction(IPolicyInfo inPolicyInfo, String inServiceKey) throws PgMenException;
	
	/**
	 * Returns true if the policy is registered.
	 * @param inPolicyInfo {@link IPolicyInfo} policy about which to report.
	 * @return boolean to indicate whether the policy is registered.
	 * @throws PgMenException If an error occurs.
	 */
	public boolean isPolicyRegistered (IPolicyInfo inPolicyInfo) throws PgMenException;
	
	
}
