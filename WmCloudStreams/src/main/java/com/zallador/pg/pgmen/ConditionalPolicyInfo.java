package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.policy.config.PolicyRulesConfig;

/**
 * A conditional policy that enforces the conditions in its rules.
 */
public interface ConditionalPolicyInfo extends IPolicyInfo
{
	/**
	 * Gets the rules for this policy info.
	 * 
	 * @return Rules
	 */
	PolicyRulesConfig getRules();
	
	/**
	 * Sets the rules for this policy info.
	 * 
	 * @param inRules Rules to set.
	 */
	void setRules (PolicyRulesConfig inRules);
	
	/**
	 * Gets the rejection status code.
	 * 
	 * @return Rejection status code.
	 */
	public String getRejectionCode();
	
	/**
	 * Sets the rejection status code to send consumers when the request is rejected.
	 * 
	 * @param inRejectionCode Status code string.
	 */
	public void setRejectionCode (String inRejectionCode);
}
