package com.zallador.cloudstreams.ctk.dev.api.impl.validation;

import com.zallador.cloudstreams.ctk.dev.api.ResourceErrorCode;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.LocalizedMessage;

import java.util.List;

/**
 * Exception class. Shall be thrown when any validation error occurs due to resource definition
 */
public class ValidationException extends ResourceException
{

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -9123943752938707136L;

    private ValidationInfo validationInfo;

    /**
     * Private constructor
     * 
     * @param info
     * @param message
     */
    private ValidationException(ValidationInfo info, String message)
    {
        // Every validation failure reports INVALID_INPUT with the resource type taken from the
        // info. A null info fails here with a NullPointerException.
        super(ResourceErrorCode.INVALID_INPUT, info.getResourceType(), message);

        this.validationInfo = info;
    }

    /**
     * Utility method which creates Validation Exception with provided validation info
     * 
     * @param info
     * @return
     */
    public static ValidationException createException(ValidationInfo info)
    {
        // The message is one fixed localized text. The individual problems travel in the info's
        // error and warning lists, not in the message.
        LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0219", null);
        return new ValidationException(info, msg.getMessage());
    }

    /**
     * Returns list of warnings
     * 
     * @return
     */
    public List<String> getWarningList()
    {
        // Delegates to the info, so this always returns a read-only list, which is empty when no
        // warnings were recorded.
        return this.validationInfo.getWarningList();
    }

    /**
     * Returns list of errors
     * 
     * @return
     */
    public List<String> getErrorList()
    {
        return this.validationInfo.getErrorList();
    }

}
