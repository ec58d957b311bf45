package com.dallator.pdfreactor.Exceptions;

/**
 * Thrown if the indicated page order results in an empty PDF.
 */
public class EmptyPDFException extends ConversionException {

    private static final long serialVersionUID = -7394808579992004127L;


    /**
     * Factory method.
     * 
     * @param expression the expression used to order the pages.
     * @return an EmptyPDFException instance
     */
    public static EmptyPDFException create(final String expression) {
        // The expression is quoted as given, without escaping. For example "5-2" gives: Indicated
        // page order results in empty PDF. Full expression: "5-2". A null expression appears as
        // null.
        final StringBuilder builder = new StringBuilder();
        builder.append("Indicated page order results in empty PDF. Full expression: \"");
        builder.append(expression);
        builder.append("\".");
        return new EmptyPDFException(builder.toString());
    }


    /**
     * Constructor
     * 
     * @param message the message
     */
    public EmptyPDFException(final String message) {
        super(message);
    }


    @Override
    public ExceptionType getType() {
        return ExceptionType.EMPTY_PDF;
    }
}
