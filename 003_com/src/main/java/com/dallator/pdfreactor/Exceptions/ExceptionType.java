/*
 * Lists the codes that the exception classes report through getType; a plain PDFreactorException
 * reports null instead of any of them.
 */
package com.dallator.pdfreactor.Exceptions;

public enum ExceptionType {
    EMPTY_PDF,
    INTERNAL,
    LICENSE,
    MISSING_DEPENDENCY,
    MISSING_RESOURCE,
    INVALID_RESOURCE,
    OUTPUT,
    PAGE_ORDER,
    PDF_MERGE,
    CONFORMANCE,
    PDF_SIGN,
    TERMINATION,
    TIMEOUT,
    USER_AGENT,
    INCOMPATIBLE_OUTPUT_FORMAT,
    ENVIRONMENT,
    JAVA_VERSION,
    INVALID_CONFIGURATION,
    BAD_EVENT
}
