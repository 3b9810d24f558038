package com.zallador.cloudstreams.cdk.api;

	/**
	 * This is the exception thrown by interaction handler during execution of 
	 * preExecute/postExecute
	 */
	public class InteractionException extends Exception
	{

		private static final long serialVersionUID = 1L;
		
		/**
		 * This sets the cause to null explicitly. Because Throwable accepts initCause only once,
		 * calling initCause again on this instance throws IllegalStateException.
		 */
		public InteractionException()
	     {
	        initCause(null);
	     }
	     public InteractionException(String msg)
	     {
	        super(msg);
	     }
	     public InteractionException(Throwable cause)
	     {
	        super(cause);
	     }
	     public InteractionException(String message, Throwable cause)
	     {
	        super(message, cause);
	     }
	}
