package com.dallator.pdfreactor.Exceptions;

/**
 * Thrown if the configuration is invalid.
 */
public class InvalidConfigurationException extends ConversionException {

    private static final long serialVersionUID = 4710059069664806963L;


    /**
     * Constructor
     * 
     * @param message the message
     */
    public InvalidConfigurationException(final String message) {
        super(message);
    }


    /**
     * Callers can test this constant instead of the class to detect bad configuration.
     */
    @Override
    public ExceptionType getType() {
        return ExceptionType.INVALID_CONFIGURATION;
    }
}
