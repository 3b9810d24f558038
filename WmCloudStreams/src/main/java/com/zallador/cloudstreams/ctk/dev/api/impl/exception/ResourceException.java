/*
 * Checked exception for resource operations that pairs a ResourceErrorCode with the name of the
 * affected ResourceType and an optional detail string. Each static factory builds a localized
 * message from the CTK log resource using a fixed message id and an argument array. It then wraps
 * that message with the matching error code and uses the type name as the key. Callers read
 * getErrorCode, getKey and getDetail to report the failure.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.exception;

import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.LocalizedMessage;

public class ResourceException extends Exception {
	
	private static final long serialVersionUID = -8515476600887993289L;
	
	/**
	 * Category of the failure; every constructor sets it and there is no setter.
	 */
	ResourceErrorCode errorCode;
	/**
	 * Name of the resource type; it stays null after the two-argument constructor until setKey is
	 * called.
	 */
	String key;
	/**
	 * Only the four-argument constructor sets this, so exceptions built by the factories return
	 * null from getDetail.
	 */
	String detail;

	public ResourceException(ResourceErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}
	
	/**
	 * The key comes from resType.getName(), so a null resType raises NullPointerException here and
	 * in the four-argument constructor.
	 */
	public ResourceException(ResourceErrorCode errorCode, ResourceType resType, String message) {
		super(message);
		this.errorCode = errorCode;
		this.key = resType.getName();
	}
	
	public ResourceException(ResourceErrorCode errorCode, ResourceType resType, String message, String detail) {
		super(message);
		this.errorCode = errorCode;
		this.key = resType.getName();
		this.detail = detail;
	}

	public static ResourceException createResourceAlreadyExistsException (ResourceType resType, String resId) throws ResourceException {
		// Arguments fill the message placeholders in order: type name first, then the resource id.
		LocalizedMessage errorMsg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0031", new Object[]{resType.getName(), resId});
		return new ResourceException(ResourceErrorCode.RESOURCE_ALREADY_EXISTS, resType, errorMsg.getMessage());
	}
	
	public static ResourceException createResourceNotFoundException (ResourceType resType, String resId) throws ResourceException {
		LocalizedMessage errorMsg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0032", new Object[]{resType.getName(), resId});
		return new ResourceException(ResourceErrorCode.RESOURCE_NOT_FOUND, resType, errorMsg.getMessage());
	}
	
	public static ResourceException createResourceInternalErrorException (ResourceType resType, String resId, String operation) throws ResourceException {
		// The operation name leads the argument array, ahead of the type name and the id.
		LocalizedMessage errorMsg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0033", new Object[]{operation, resType.getName(), resId});
		return new ResourceException(ResourceErrorCode.INTERNAL_ERROR, resType, errorMsg.getMessage());
	}
	
	public static ResourceException createResourceListInternalErrorException (ResourceType resType) throws ResourceException {
		// Passes the literal "list" as the operation and supplies no resource id.
		LocalizedMessage errorMsg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0034", new Object[]{"list", resType.getName()});
		return new ResourceException(ResourceErrorCode.INTERNAL_ERROR, resType, errorMsg.getMessage());
	}
	
	public static ResourceException createResourceLoadErrorException (ResourceType resType, String resId) throws ResourceException {
		LocalizedMessage errorMsg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0035", new Object[]{resType.getName(), resId});
		return new ResourceException(ResourceErrorCode.RESOURCE_LOAD_ERROR, resType, errorMsg.getMessage());
	}

	public static ResourceException createMissingRequiredInputException (ResourceType resType, String fieldPath) throws ResourceException {
		// Only the field path goes into the message; resType is used just to set the key.
		LocalizedMessage errorMsg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", new Object[]{fieldPath});
		return new ResourceException(ResourceErrorCode.MISSING_REQUIRED_INPUT, resType, errorMsg.getMessage());
	}

	/**
	 * Adds requiredWhen as the second message argument and uses a different message id from the
	 * one-field overload.
	 */
	public static ResourceException createMissingRequiredInputException (ResourceType resType, String fieldPath, String requiredWhen) throws ResourceException {
		LocalizedMessage errorMsg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0037", new Object[]{fieldPath, requiredWhen});
		return new ResourceException(ResourceErrorCode.MISSING_REQUIRED_INPUT, resType, errorMsg.getMessage());
	}

	public static ResourceException createInvalidInputException (ResourceType resType, String fieldPath, String fieldValue, String validValues) {
		// The argument order puts the offending value before the field path, followed by the
		// accepted values.
		LocalizedMessage errorMsg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0038", new Object[]{fieldValue, fieldPath, validValues});
		return new ResourceException(ResourceErrorCode.INVALID_INPUT, resType, errorMsg.getMessage());
	}

	public ResourceErrorCode getErrorCode() {
		return errorCode;
	}

	public String getDetail() {
		return this.detail;
	}

	/**
	 * Overwrites any key set by a constructor with the given type's name; a null restype raises
	 * NullPointerException.
	 */
	public void setKey(ResourceType restype) {
		this.key = restype.getName();
	}

	public String getKey() {
		return this.key;
	}

}
