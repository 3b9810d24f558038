/* Stand-in for the host integration server's API: a failure of the deployer framework. */
package com.wm.app.b2b.server.deployer;

public class DeployerException extends Exception {
	private static final long serialVersionUID = 1L;
	public DeployerException() { }
	public DeployerException(String message) { super(message); }
	public DeployerException(String message, Throwable cause) { super(message, cause); }
	public DeployerException(Throwable cause) { super(cause); }
}
