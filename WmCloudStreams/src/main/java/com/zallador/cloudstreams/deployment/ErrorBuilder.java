/*
 * Builds the fault detail objects and localized fault messages for the deployment service through
 * one shared instance, using message resources inherited from ICloudStreamsLogger.
 */
package com.zallador.cloudstreams.deployment;

import com.zallador.cloudstreams.deployment.model.AbstractError;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.util.Calendar;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ErrorBuilder implements ICloudStreamsLogger {

	private static final ErrorBuilder _instance = new ErrorBuilder();
	
	private ErrorBuilder(){}
	
	public static ErrorBuilder get(){
		return _instance;
	}

	public String invalidRequestMessage(){
		return DEPLOY_LOG_RES.newMessage("0102.0007").getMessage();
	}

	public String packageErrorMessage(){
		return DEPLOY_LOG_RES.newMessage("0102.0008").getMessage();
	}

	public String serverRuntimeErrorMessage(){
		return DEPLOY_LOG_RES.newMessage("0102.0011").getMessage();
	}

	public <T extends AbstractError> T newError(Class<T> clz, String msg){
		return newError(clz, msg, null);
	}
	
	/**
	 * Creates the error reflectively, so the class needs an accessible no-argument constructor. It
	 * then sets the message, the full stack trace when a cause is given, the current time and the
	 * target name. Any failure is logged, and the method returns null or a partly filled error.
	 */
	public <T extends AbstractError> T newError(Class<T> clz, String msg, Throwable e) {
		T err = null;
		try {
			err = clz.newInstance();
			err.setMessage(msg);
			if(e != null) err.setException(ExceptionUtils.getFullStackTrace(e));
			err.setTimestamp(Calendar.getInstance());
			err.setTargetName(getConfiguredTargetName());
		} catch (Exception ex) {
			deployLogger.error("0102.0004", clz, ex);
		}
		return err;
	}
	
	private String getConfiguredTargetName(){
		return TargetNameHelper.getTargetName();
	}
}
