package com.zallador.cloudstreams.ctk.dev.api.impl.validation;

import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for storing the information about validation. Validation errors and warnings shall be categorized and
 * classified.
 */
public class ValidationInfo
{
    private List<String> errorList;
    private List<String> warningList;
    private ResourceType resourceType;

    /**
     * @param resourceType
     */
    private ValidationInfo(ResourceType resourceType)
    {
        // Only the error list is created here. Warnings start as null and are read as an empty
        // list.
        this.errorList = new LinkedList<String>();
        this.resourceType = resourceType;

    }

    /**
     * Constant representing what resource type being validated
     * 
     * @return the constant
     */
    public ResourceType getResourceType()
    {
        return resourceType;
    }

    /**
     * List of errors encountered during validation process
     * 
     * @return the list
     */
    public List<String> getErrorList()
    {
        // Callers get a read-only view that reflects later additions, and modifying it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(this.errorList);
    }

    /**
     * List of errors encountered during validation process
     * 
     * @param errorList the list to set
     */
    public void setErrorList(List<String> errorList)
    {
        // The given list is stored as is, not copied. Later changes to it show up here, and
        // addError writes into it.
        this.errorList = errorList;
    }

    /**
     * List of warnings encountered during validation process
     * 
     * @return the list
     */
    public List<String> getWarningList()
    {
        if (this.warningList == null)
        {
            return Collections.<String>emptyList();
        }
        return Collections.unmodifiableList(this.warningList);
    }

    /**
     * Utility method which creates and returns an instance of Validation information
     * 
     * @param resourceType
     * @return
     */
    public static ValidationInfo getInstance(ResourceType resourceType)
    {
        return new ValidationInfo(resourceType);
    }

    /**
     * Adds single error
     * 
     * @param error
     */
    public void addError(String error)
    {
        // Null errors are dropped silently.
        if (error != null)
        {
            this.errorList.add(error);
        }
    }

    /**
     * Adds multiple errors to errorList.
     * 
     * @param errors
     */
    public void addErrors(List<String> errors)
    {
        // A null or empty list is ignored.
        if (errors != null
                && !errors.isEmpty())
        {
            this.errorList.addAll(errors);
        }
    }
}
