package com.dallator.pdfreactor.Exceptions;

/**
 * A common base class for several PDFreactor Exceptions that are
 * thrown during the conversion.
 *
 * @see InvalidResourceException
 * @see MissingResourceException
 * @see PageOrderException
 */
public abstract class ConversionException extends PDFreactorException {

    /**
     * Adds no state of its own. Every constructor hands straight to PDFreactorException, so its
     * stack-trace rule and conversion-name suffix apply unchanged.
     */
    private static final long serialVersionUID = -5213453114942534830L;


    /**
     * Constructor
     * 
     * @param message the message
     */
    public ConversionException(final String message) {
        super(message);
    }


    /**
     * Constructor
     * 
     * @param message the message
     * @param cause the cause
     */
    public ConversionException(final String message, final Throwable cause) {
        super(message, cause);
    }


    /**
     * Constructor
     * 
     * @param cause the cause
     */
    public ConversionException(final Throwable cause) {
        super(cause);
    }

}
