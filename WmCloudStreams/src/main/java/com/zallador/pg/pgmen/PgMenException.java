/*
 * Exception for the monitoring code whose message is resolved from a resource bundle key, with
 * each constructor handing its arguments straight to LocalizedException.
 */
package com.zallador.pg.pgmen;

import com.webmethods.sc.LocalizedException;

public class PgMenException extends LocalizedException
{
    private static final long serialVersionUID = 1L;
	
	public PgMenException (String msgKey, Object exceptionThrower, 
			Throwable exceptionCause){
		super(msgKey, exceptionThrower, exceptionCause);
	}
	
	public PgMenException (String msgKey, Object[] msgSubstitutions, 
			Object exceptionThrower){
		super (msgKey,msgSubstitutions,exceptionThrower);
	}

	public PgMenException (String msgKey, Object msgSubstitution
			, String bundleBaseName, ClassLoader bundleClassLoader){
		super (msgKey, msgSubstitution, bundleBaseName, bundleClassLoader);
	}

	/**
	 * Takes the bundle name first but passes it after the key and parameters to the superclass;
	 * the error helper in PgMenFactory builds exceptions through this form.
	 */
	public PgMenException (String inBundleName, String inKey, Object[] inParams
			, ClassLoader inLoader)
	{
		super (inKey, inParams, inBundleName, inLoader);
	}
	
	/**
	 * Same reordering as above, with the cause placed between the parameters and the bundle name.
	 */
	public PgMenException (String inBundleName, String inKey, Object[] inParams
			, Throwable inThrow, ClassLoader inLoader)
	{
		super (inKey, inParams, inThrow, inBundleName, inLoader);
	}

	public PgMenException (String msgKey, Object[] msgSubstitutions,
            Throwable exceptionCause, String bundleBaseName, ClassLoader bundleClassLoader)
	{
		super (msgKey, msgSubstitutions, exceptionCause, bundleBaseName, bundleClassLoader);
	}

}
