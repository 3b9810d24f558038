/*
 * Checked exception used by the CloudStreams deployer assets. Its constructors take a message, a
 * cause, or both, and the asset classes here use the cause form to wrap IOException and
 * DeployerException.
 */
package com.zallador.cloudstreams.deployer.ns.assets.exception;

public class CloudStreamsDeployerException extends Exception {

	private static final long serialVersionUID = 6893286796096345022L;

	// Empty default constructor 
	public CloudStreamsDeployerException () {
		
	}
	 
	public CloudStreamsDeployerException(String message,Throwable cause) {
		super(message, cause);
	}

    public CloudStreamsDeployerException(String message) {
    	super(message);
    }
    
    public CloudStreamsDeployerException(Throwable cause) {
    	super(cause);
    }
}
