package com.dallator.pdfreactor.Exceptions;

/**
 * Thrown when a resource is invalid.
 */
public class InvalidResourceException extends ConversionException {

    private static final long serialVersionUID = 9097989760022333672L;


    /**
     * Constructor
     * 
     * @param message the message
     */
    public InvalidResourceException(final String message) {
        super(message);
    }


    /**
     * MissingResourceException extends this class but reports its own type, so check getType() for
     * the exact case.
     */
    @Override
    public ExceptionType getType() {
        return ExceptionType.INVALID_RESOURCE;
    }
}
