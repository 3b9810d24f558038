package com.zallador.cloudstreams.exception;

import com.wm.app.b2b.server.ServiceException;

/**
 * This Class Extends from ServiceException of wM class.
 * 
 *
 */
public class DetailedServiceException extends ServiceException {

	/**
	 * Error-code constants used as the code value of this exception.
	 */
	public static final String ERROR_CODE_REQUIRED_INPUT_MISSING = "Missing Required Input";

	public static final String ERROR_CODE_INVALID_INPUT = "Invalid Input";

	private static final long serialVersionUID = 1L;
	public static final String ERROR_CODE_LOOK_UP_INVOKE_ERROR="Lookup Invoke Error";
	/**
	 * Stays null unless set by the two-argument constructor or by setCode.
	 */
	private  String code = null;

	public String getCode() {
		return code;
	}

	public DetailedServiceException(String s) {
		super(s);

	}

	/**
	 * Takes over the stack trace of the given throwable.
	 * @param msg
	 * @param t
	 */
	public DetailedServiceException(String msg, Throwable t) {
		super(msg);
		// Only the stack trace is copied; t is not kept as the cause and its message is dropped. A
		// null t throws NullPointerException.
		this.setStackTrace(t.getStackTrace());
		
	}

	public DetailedServiceException(Throwable cause) {
		super(cause);
	

	}
	
	/**
	 * Constructor with message and errorCode
	 * @param s
	 * @param errorCode
	 */
	public DetailedServiceException(String s, String errorCode)
	{
		super(s);
		setCode(errorCode);
	}
	
	/**
	 * Sets exception code/type
	 * @param code
	 */
	public void setCode(String code) {
		
		this.code = code;
	}

}
