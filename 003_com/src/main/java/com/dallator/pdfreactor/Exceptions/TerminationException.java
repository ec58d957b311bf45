/*
 * Signals that processing was terminated; it extends PDFreactorException directly rather than
 * ConversionException, so a catch of ConversionException does not cover it.
 */
package com.dallator.pdfreactor.Exceptions;

/**
 * Indicates a termination.
 */
public class TerminationException extends PDFreactorException {

    private static final long serialVersionUID = 4180359120310104646L;


    /**
     * Constructor
     * 
     * @param message the message
     */
    public TerminationException(final String message) {
        super(message);
    }


    @Override
    public ExceptionType getType() {
        return ExceptionType.TERMINATION;
    }
}
