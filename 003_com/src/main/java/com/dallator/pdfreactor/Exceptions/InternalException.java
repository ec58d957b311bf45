package com.dallator.pdfreactor.Exceptions;

/**
 * Indicates an unexpected failure inside the conversion.
 */
public class InternalException extends PDFreactorException {

    private static final long serialVersionUID = 1L;


    public InternalException(final String message) {
        super(message);
    }


    public InternalException(final String message, final Throwable cause) {
        super(message, cause);
    }


    public InternalException(final Throwable cause) {
        super(cause);
    }


    @Override
    public ExceptionType getType() {
        return ExceptionType.INTERNAL;
    }
}
