package com.zallador.cloudstreams.conn.impl.auth.aws;

/**
 * An AWS query (or other) parameter
 *
 */
public class AWSParam {

	private String name = null ;
	private String val = null;
	
	/**
	 * Creates an AWS query (or other) parameter
	 * 
	 * @param name The parameter's name
	 * @param val The parameter's value
	 */
	public AWSParam(String name, String val)
	{
		this.name = name ;
		// A null value is stored as "", so the pair renders as "name=".
		this.val = (val == null)?"":val ;
	}
	
	/**
	 * @return The parameter's name
	 */
	public String getName() { return name; }
	
	/**
	 * @return The parameter's value
	 */
	public String getVal() { return val; }
}
