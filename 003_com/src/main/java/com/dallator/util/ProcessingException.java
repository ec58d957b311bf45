package com.dallator.util;

/**
 * Thrown when a value cannot be processed, for example when a substitution produces a value that is
 * too long; callers catch it and treat the value as invalid.
 */
public class ProcessingException extends UtilRuntimeException {

    public ProcessingException(String message) {
        super(message);
    }
}
