package com.dallator.pdfreactor.Exceptions;

/**
 * Indicates a bad event.
 */
public class BadEventException extends ConversionException {

    private static final long serialVersionUID = -8815420025952365951L;


    /**
     * Constructor
     * 
     * @param message the message
     */
    public BadEventException(final String message) {
        super(message);
    }


    /**
     * Lets callers spot this failure by its type constant instead of by class.
     */
    @Override
    public ExceptionType getType() {
        return ExceptionType.BAD_EVENT;
    }
}
