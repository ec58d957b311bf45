package com.dallator.pdfreactor.Exceptions;

/**
 * Indicates that an error occurred during signing a PDF document.
 */
public class PdfSignException extends ConversionException {

    private static final long serialVersionUID = 9066270813091399099L;


    /**
     * Constructor
     * 
     * @param exception the exception
     */
    public PdfSignException(final PDFreactorException exception) {
        // Copies only the message, including any conversion-name suffix. The original exception is
        // not kept as cause.
        super(exception.getMessage());
    }


    /**
     * Constructor
     * 
     * @param message the message
     */
    public PdfSignException(final String message) {
        super(message);
    }


    @Override
    public ExceptionType getType() {
        return ExceptionType.PDF_SIGN;
    }
}
