/*
 * Fixed set of resource failure categories, each carrying a short camel-case summary string that
 * callers read through getErrorSummary.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.exception;

public enum ResourceErrorCode {

    MISSING_REQUIRED_INPUT ("MissingRequiredInput"),
    INVALID_INPUT ("InvalidInput"),
    RESOURCE_NOT_FOUND ("ResourceNotFound"),
    RESOURCE_ALREADY_EXISTS ("ResourceAlreadyExists"),
    INTERNAL_ERROR ("InternalError"),
    RESOURCE_IN_CONFLICT ("ResourceInConflict"),
    RESOURCE_LOAD_ERROR ("ResourceLoadError");
    
    /**
     * Holds the summary passed in each constant's declaration; for example, INVALID_INPUT yields
     * InvalidInput.
     */
    String errorSummary;

	public String getErrorSummary() {
    	return this.errorSummary;
    }

    private ResourceErrorCode (String summary) {
    	this.errorSummary = summary;
    }
}
