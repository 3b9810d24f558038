package com.zallador.cloudstreams.ns;

/**
 * This enum represents valid dynamic connection types i.e. DYNAMIC and STANDARD connection.
 * 
 *
 */
public enum ConnectionNodeType {

	/**
	 * getType returns the upper-case label; name() gives the lower-case constant.
	 */
	dynamic("DYNAMIC"), standard("STANDARD");

	private String type;

	public String getType() {
		return type;
	}

	private ConnectionNodeType(String type) {
		this.type = type;
	}
	
}
