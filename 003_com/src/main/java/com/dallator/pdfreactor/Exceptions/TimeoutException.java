package com.dallator.pdfreactor.Exceptions;

/**
 * Indicates that a timeout occurred.
 */
public class TimeoutException extends ConversionException {

    private static final long serialVersionUID = 4113108071689286074L;

    private final String context;


    /**
     * Create indicating the error message and the context of the timeout
     * 
     * @param pMessage the error message
     * @param pContext the context of the timeout
     */
    public TimeoutException(final String pMessage, final String pContext) {
        super(pMessage);
        // Context is stored as given, null included, and is never added to getMessage(). Read it
        // through getContext().
        context = pContext;
    }


    /**
     * Return the context of the timeout
     * 
     * @return the context of the timeout
     */
    public String getContext() {
        return context;
    }


    @Override
    public ExceptionType getType() {
        return ExceptionType.TIMEOUT;
    }
}
