/*
 * A checked exception that reports a failed refactoring as a type label, a short message and an
 * optional detail. Static factories build it from a RefactorType, looking up localized texts by
 * message id for missing inputs, unsupported actions and unsupported components. toIData turns it
 * into an IData keyed by RefactorConstants for return to the caller.
 */
package com.zallador.cloudstreams.ctk.dev.api.refactor;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class RefactorException extends Exception {
	private static final long serialVersionUID = -8773310921663889347L;
	
	String refactorType;
	String shortMessage;
	String exceptionMsg;
	/**
	 * Not written by toIData, so it only reaches callers that hold the exception object itself.
	 */
	boolean forcible;
	
	public RefactorException(String refactorType, String shortMessage, String exceptionMsg) {
		// Passing the short message up makes getMessage return it, while the longer text stays in
		// exceptionMsg.
		super(shortMessage);
		this.forcible= false;
		this.refactorType = refactorType;
		this.shortMessage = shortMessage;
		this.exceptionMsg = exceptionMsg;
	}
	
	public RefactorException(String refactorType, String shortMessage, String exceptionMsg, boolean forcible) {
		super(shortMessage);
		this.refactorType = refactorType;
		this.shortMessage = shortMessage;
		this.exceptionMsg = exceptionMsg;
		this.forcible = forcible;
	}
	
	/**
	 * Convenient methods to create RefactorException without having to care about 
	 * which refactor instance that it come from.
	 */
	public static RefactorException createException(RefactorType instance, String shortMessage, String exceptionMsg) {
		return new RefactorException(instance.toString(), shortMessage, exceptionMsg);
	}
	
	public static RefactorException createException(RefactorType instance, String shortMessage, String exceptionMsg, boolean force) {
		return new RefactorException(instance.toString(), shortMessage, exceptionMsg, force);
	}
	
	/**
	 * The resource text is filled with object and missingFields in that order, and the detail is
	 * left null.
	 */
	public static RefactorException createMissingRequiredInputException(RefactorType instance, String object, String missingFields) {
		LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0150", new Object[] {object, missingFields});
		return new RefactorException(instance.toString(), msg.getMessage(), null);
	}
	
	/**
	 * The action comes before the refactor type's name in the message arguments.
	 */
	public static RefactorException createNotSupportedActionException(RefactorType instance, String action) {
		LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0151", new Object[]{action, instance.toString()});
		return new RefactorException(instance.toString(), msg.getMessage(), null);
	}
	
	/**
	 * No RefactorType is known here, so the component string itself becomes the type label.
	 */
	public static RefactorException createNotSupportedComponentException(String component) {
		LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0180", new Object[]{component});
		return new RefactorException(component, msg.getMessage(), null);
	}
	
	/**
	 * A null detail, as set by the localized factories, is put under the detail key as is.
	 */
	public IData toIData() {
		IData result = IDataFactory.create();
		IDataCursor cursor = result.getCursor();
		IDataUtil.put(cursor, RefactorConstants.REFACTOR_TYPE, this.refactorType);
		IDataUtil.put(cursor, RefactorConstants.MESSAGE, this.shortMessage);
		IDataUtil.put(cursor, RefactorConstants.DETAIL, this.exceptionMsg);
		cursor.destroy();
		return result;
	}

}
