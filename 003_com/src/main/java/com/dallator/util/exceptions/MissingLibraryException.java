package com.dallator.util.exceptions;

/**
 * Signals that a required library is missing from the classpath.
 */
public class MissingLibraryException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public MissingLibraryException(final String message) {
        super(message);
    }
}
