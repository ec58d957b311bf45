package com.dallator.pdfreactor.Exceptions;

/**
 * Represents an license error
 */
public class LicenseException extends PDFreactorException {
    /**
     * Carries only a message; it has no cause constructor, so wrap causes elsewhere.
     */
    public LicenseException(String message) {
        super(message);
    }
}
