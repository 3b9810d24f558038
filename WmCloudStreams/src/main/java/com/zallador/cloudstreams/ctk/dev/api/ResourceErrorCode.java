/*
 * Error categories for resource operations, each pairing a constant with a short summary string
 * returned by getErrorSummary; for example, RESOURCE_NOT_FOUND gives "ResourceNotFound".
 */
package com.zallador.cloudstreams.ctk.dev.api;

public enum ResourceErrorCode {

    MISSING_REQUIRED_INPUT      ("MissingRequiredInput"),
    INVALID_INPUT               ("InvalidInput"),
    UNSUPPORTED_OPERATION       ("UnsupportedOperation"),
    RESOURCE_NOT_FOUND          ("ResourceNotFound"),
    RESOURCE_ALREADY_EXISTS     ("ResourceAlreadyExists"),
    INTERNAL_ERROR              ("InternalError"),
    RESOURCE_IN_CONFLICT        ("ResourceInConflict"),
    RESOURCE_LOAD_ERROR         ("ResourceLoadError");

    String errorSummary;

    public String getErrorSummary() {
        return errorSummary;
    }

    ResourceErrorCode(String errorSummary) {

        this.errorSummary = errorSummary;
    }
}
