package com.dallator.pdfreactor.Exceptions;

/**
 * Thrown if the used output format and an additional feature are not compatible
 * to each other.
 */
public class IncompatibleOutputFormatException extends ConversionException {

    private static final long serialVersionUID = 6513391538976770385L;


    /**
     * Constructor
     * 
     * @param message the message
     */
    public IncompatibleOutputFormatException(final String message) {
        super(message);
    }


    /**
     * The type stays distinct even though this is caught as a ConversionException.
     */
    @Override
    public ExceptionType getType() {
        return ExceptionType.INCOMPATIBLE_OUTPUT_FORMAT;
    }
}
