package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.policy.config.AlertConfig;

/**
 * A policy that generates an alert.
 */
public interface AlertedPolicyInfo extends IPolicyInfo
{
	/**
	 * Returns the alert configuration.
	 * 
	 * @return Alert configuration.
	 */
	AlertConfig getAlertConfig();
	
	/**
	 * Sets the alert configuration.
	 * 
	 * @param inConfig Alert configuration to set.
	 */
	void setAlertConfig (AlertConfig inConfig);
}
