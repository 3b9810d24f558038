/*
 * Describes a failed resource operation as an exception that carries a ResourceErrorCode, an
 * optional key holding the resource type's name, and an optional free-text detail next to the
 * message. The static factories build the message from a numbered resource entry in CTK_LOG_RES,
 * passing the arguments in a fixed order. Each factory then wraps the message with the matching
 * error code and resource type. The factories return the exception rather than throwing it, so
 * callers decide where to throw it. The setters let code that catches the exception attach a key
 * or detail afterwards.
 */
package com.zallador.cloudstreams.ctk.dev.api;

import com.zallador.cloudstreams.ctk.dev.api.impl.OperationsType;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.LocalizedMessage;

/**
 * Base class for all the exceptions occurring when performing various resource operations (CRUD operations).
 * 
 */
public class ResourceException extends Exception
{
    private static final long serialVersionUID = -8515476600887993289L;

    /**
     * Failure category; every constructor sets it and getErrorCode is its only reader.
     */
    ResourceErrorCode errorCode;
    /**
     * The resource type's name; stays null when the two-argument constructor is used, until setKey
     * is called.
     */
    String key;

    /**
     * Null unless the four-argument constructor or setDetail supplies it; it is never folded into
     * the message text.
     */
    String detail;

    public ResourceException(ResourceErrorCode errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * resourceType must be non-null because its name is read at once.
     */
    public ResourceException(ResourceErrorCode errorCode, ResourceType resourceType, String message)
    {
        super(message);
        this.errorCode = errorCode;
        key = resourceType.getName();
    }

    public ResourceException(ResourceErrorCode errorCode, ResourceType resourceType, String message, String detail)
    {
        super(message);
        this.errorCode = errorCode;
        this.key = resourceType.getName();
        this.detail = detail;
    }

    public static ResourceException createResourceAlreadyExistsException(ResourceType resourceType, String resourceId) throws ResourceException
    {
        // Arguments fill the message placeholders by position: type name first, then resource id.
        LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0031", new Object[] { resourceType.getName(), resourceId });
        return new ResourceException(ResourceErrorCode.RESOURCE_ALREADY_EXISTS, resourceType, msg.getMessage());
    }

    public static ResourceException createResourceNotFoundException(ResourceType resourceType, String resourceId) throws ResourceException
    {
        LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0032", new Object[] { resourceType.getName(), resourceId });
        return new ResourceException(ResourceErrorCode.RESOURCE_NOT_FOUND, resourceType, msg.getMessage());
    }

    public static ResourceException createResourceInternalErrorException(ResourceType resourceType, String resourceId, String operationName) throws ResourceException
    {
        // Unlike the other factories, the operation name comes first here, then type name and id.
        LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0033", new Object[] { operationName, resourceType.getName(), resourceId });
        return new ResourceException(ResourceErrorCode.INTERNAL_ERROR, resourceType, msg.getMessage());
    }

    public static ResourceException createResourceListInternalErrorException(ResourceType resourceType) throws ResourceException
    {
        LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0034", new Object[] { "list", resourceType.getName() });
        // The operation word is the fixed literal "list", and no resource id is passed because a
        // list has none.
        return new ResourceException(ResourceErrorCode.INTERNAL_ERROR, resourceType, msg.getMessage());
    }
    public static ResourceException createResourceLoadErrorException(ResourceType resourceType, String resourceId) throws ResourceException
    {
        LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0035", new Object[] { resourceType.getName(), resourceId });
        return new ResourceException(ResourceErrorCode.RESOURCE_LOAD_ERROR, resourceType, msg.getMessage());
    }
    /**
     * Builds the same message as the overload above; the extra detail travels only in the detail
     * field.
     */
    public static ResourceException createResourceLoadErrorException(ResourceType resourceType, String resourceId, String detail) throws ResourceException
    {
        LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0035", new Object[] { resourceType.getName(), resourceId });
        return new ResourceException(ResourceErrorCode.RESOURCE_LOAD_ERROR, resourceType, msg.getMessage(), detail);
    }
    public static ResourceException createMissingRequiredInputException(ResourceType resourceType, String fieldName) throws ResourceException
    {
        // Only the field name reaches the message; the resource type just sets the key.
        LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", new Object[] { fieldName });
        return new ResourceException(ResourceErrorCode.MISSING_REQUIRED_INPUT, resourceType, msg.getMessage());
    }
    public static ResourceException createMissingRequiredInputException(ResourceType resourceType, String fieldName, String requiredWhen) throws ResourceException
    {
        // Uses a different message entry from the two-argument overload, with requiredWhen as the
        // second placeholder.
        LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0037", new Object[] { fieldName, requiredWhen });
        return new ResourceException(ResourceErrorCode.MISSING_REQUIRED_INPUT, resourceType, msg.getMessage());
    }
    public static ResourceException createInvalidInputException(ResourceType resourceType, String fieldName, String actualValue, String expectedValuesStr) 
    {
        // The argument order (actual value, field name, expected values) differs from the
        // parameter order, so keep it aligned with the message entry.
        LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0038", new Object[] { actualValue, fieldName, expectedValuesStr });
        return new ResourceException(ResourceErrorCode.INVALID_INPUT, resourceType, msg.getMessage());
    }
    
    public static ResourceException createUnsupportedOperationException(ResourceType resourceType, String fieldName, OperationsType operation, String reason)
    {
        // operation.toString() is called directly, so operation must be non-null; the reason text
        // goes last.
        LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0220", new Object[] { operation.toString(), resourceType.getName(), fieldName, reason });
        return new ResourceException(ResourceErrorCode.UNSUPPORTED_OPERATION, resourceType, msg.getMessage());
    }
    
    
    public ResourceErrorCode getErrorCode()
    {
        return errorCode;
    }

    public String getDetail()
    {
        return detail;
    }

    /**
     * Replaces any earlier key with this type's name; resourceType must be non-null.
     */
    public void setKey(ResourceType resourceType)
    {
        this.key = resourceType.getName();
    }

    public String getKey()
    {
        return key;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }
}
