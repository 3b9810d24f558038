package com.zallador.cloudstreams.conn.api;

/**  
 AuthGroup
 Interface for an authentication group
 **/  

public interface AuthGroup extends IConfigurableGroup {
	  
	/** 
	 * Checks for compatibility with a {@link IConnector}. Every class that implements this interface is
	 * associated with an authentication scheme. This method checks whether this authentication implementation
	 * will work with a specific connector type.
	 * 
	 * @param  connectorType The {@link ConnectorType} for which compatibility is check
	 * @return               True if this implementation will work with the specified {@link ConnectorType}, false otherwise
	 */
	boolean isSupported(ConnectorType connectorType);
	
};
