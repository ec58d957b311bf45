package com.dallator.pdfreactor.Exceptions;

/**
 * Indicates a problem with the license.
 */
public class LicenseException extends PDFreactorException {

    private static final long serialVersionUID = 786009791861361082L;


    /**
     * Constructor
     * 
     * @param message the message
     */
    public LicenseException(final String message) {
        super(message);
    }


    /**
     * Extends PDFreactorException directly, so handlers for ConversionException do not catch it.
     */
    @Override
    public ExceptionType getType() {
        return ExceptionType.LICENSE;
    }
}
