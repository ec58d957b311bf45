package com.dallator.pdfreactor.Exceptions;

import java.io.IOException;

/**
 * Indicates a problem with the output.
 */
public class OutputException extends PDFreactorException {

    private static final long serialVersionUID = -7674826107879412757L;


    /**
     * Constructor
     * 
     * @param message the message
     */
    public OutputException(final String message) {
        super(message);
    }


    /**
     * Constructor
     * 
     * @param message the message
     * @param cause the cause
     */
    public OutputException(final String message, final Exception cause) {
        // Takes Exception, not Throwable, so an Error cannot be attached as cause here.
        super(message, cause);
    }


    /**
     * Constructor
     * 
     * @param exception a {@link IOException}
     */
    public OutputException(final IOException exception) {
        // Reuses the IOException's message and keeps it as cause.
        super(exception.getMessage(), exception);
    }


    @Override
    public ExceptionType getType() {
        return ExceptionType.OUTPUT;
    }
}
