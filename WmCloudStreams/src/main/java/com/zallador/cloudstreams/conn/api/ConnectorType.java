/*
 * Lists the connector kinds that an authentication group can declare support for.
 */
package com.zallador.cloudstreams.conn.api;

/**  
 ConnectorType
 Enumeration of available connector types
 **/  
public enum ConnectorType {
	REST ("REST"),
	SOAP ("SOAP"),
	/**
	 * Built with the no-argument constructor, so getAuthType returns null for this constant.
	 */
	UNSPECIFIED;
	
    private String type;
    
    ConnectorType() {};
    
    ConnectorType(String authScheme) {
    	this.type = authScheme;
    }

    public String getAuthType() {
        return this.type;
    }
    
    /**
     * Matches the constant's exact name. An unknown name returns null, for example "rest" returns
     * null but "REST" returns REST.
     */
    public static ConnectorType authScheme(String s) {
        
        try {
            return ConnectorType.valueOf(s);
        } catch (IllegalArgumentException e) {}
        
        return null;
    }
    
};
