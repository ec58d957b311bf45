package com.dallator.pdfreactor.Exceptions;

/**
 * Thrown when a resource cannot be found.
 * This is a subclass of {@link InvalidResourceException}.
 */
public class MissingResourceException extends InvalidResourceException {

    private static final long serialVersionUID = -2184912622318223853L;


    /**
     * Constructor
     * 
     * @param message the message
     */
    public MissingResourceException(final String message) {
        super(message);
    }


    /**
     * Reports MISSING_RESOURCE, not INVALID_RESOURCE, although handlers for
     * InvalidResourceException also receive it.
     */
    @Override
    public ExceptionType getType() {
        return ExceptionType.MISSING_RESOURCE;
    }
}
