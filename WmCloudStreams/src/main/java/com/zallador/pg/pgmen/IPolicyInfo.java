package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;

/**
 * This interface encapsulates the data about a performance policy.
 * <p>
 * This interface defines a few keys that are used in the service context.
 * </p>
 */
public interface IPolicyInfo extends Serializable
{


    public static final String SESSION_ID_KEY = "sessionId";
    /**
     * handleDeploy casts this service parameter to String, so any other type fails deployment
     * processing and is only logged.
     */
    public static final String CS_SERVICE_KEY = "cs_service_key";
    /**
     * Holds a List of the names of policies with a destination that includes the request payload;
     * PolicyActionDeploymentHandler removes it on undeploy.
     */
    public static final String REQUEST_PAYLOAD_KEY = "reqPayload";
    /**
     * Same as the request key, but for policies with a destination that includes the response
     * payload.
     */
    public static final String RESPONSE_PAYLOAD_KEY = "respPayload";
    /**
     * On CLS services this holds a policy name, not a size. It is removed on undeploy together
     * with the two payload keys.
     */
    public static final String TOTAL_DATA_SIZE_KEY = "totalDataSize";
    public static final String SERVICE_PROVIDER_URL_KEY = "providerEndpoint";    
	
	/**
	 * Gets the type of the policy.
	 * @return {@link PolicyType}.
	 */
	public PolicyType getPolicyType();
	
	/**
	 * Sets the type of the policy.
	 * @param inPolicyType {@link PolicyType} to set.
	 */
	public void setPolicyType (PolicyType inPolicyType);
	
	/**
	 * Gets the name of the policy.
	 * @return Policy name.
	 */
	public String getName();
	
	/**
	 * Sets the name of the Policy.
	 * @param inName Name to set.
	 */
	public void setName (String inName);
	
	/**
	 * Gets the name of the report.
	 * @return Report name.
	 */
	public String getReportName();
	
	/**
	 * Sets the name of the report.
	 * 
	 * @param inReportName Name of the report.
	 */
	public void setReportName (String inReportName);
	
	/**
	 * @return Gets the name of the service to which this policy applies.
	 */
	public String getServiceName();
	
	/**
	 * Sets the name of the service to which this policy applies.
	 * @param inServiceName Name of the service.
	 */
	public void setServiceName(String inServiceName);
	
	/**
	 * @return the serviceKey
	 */
	public String getServiceKey();

	/**
	 * @param inServiceKey the serviceKey to set
	 */
	public void setServiceKey(String inServiceKey);
	
	/**
	 * Gets scope of the policy.
	 * @return {@link PolicyScope}.
	 */
	public PolicyScope getScope();
	
	/**
	 * Sets scope of the policy.
	 * @param inPolicyScope {@link PolicyScope} to set.
	 */
	public void setScope (PolicyScope inPolicyScope);
	
	/**
	 * Returns value indicating whether the policy should be evaluated using a separate thread.
	 * @return true when evaluation will be done using a separate thread, false for synchronous evaluation.
	 */
	public boolean isEvaluationAsynchronous();
	
	/**
	 * Sets value indicating whether the policy should be evaluated using a separate thread.
	 * @param inAsync The evaluation async flag value to set.
	 */
	public void setEvaluationAsynchronous (boolean inAsync);
	
	/**
	 * Returns value indicating whether reporting should be performed using a separate thread.
	 * @return true when reporting will be done using a separate thread, false for synchronous reporting.
	 */
	public boolean isReportingAsynchronous();
	
	/**
	 * Sets value indicating whether reporting should be performed using a separate thread.
	 * @param inAsync The reporting async flag value to set.
	 */
	public void setReportingAsynchronous (boolean inAsync);
	
	/**
	 * @return Returns true if the policy is of a type that performs aggregation.
	 */
	public boolean isAggregatePolicy();
	
	/**
	 * @return Returns true if the policy should be evaluated right after it is
	 * deployed rather than waiting for an invocation.
	 */
	public boolean evaluatePolicyImmediately();

    /**
     * Determines whether the specified {@link EventType} is supported.  
     * @param inEventType {@link EventType} to check.
     * @return Returns true if the {@link EventType} is supported, false otherwise.
     */
    public boolean isEventTypeSupported (EventType inEventType);
}
