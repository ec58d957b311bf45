/*
 * Reports a conversion failure when a PDF conformance level cannot be achieved, and makes sure
 * every message begins with one fixed prefix.
 */
package com.dallator.pdfreactor.Exceptions;

import com.dallator.lowagie.text.pdf.PdfXConformanceException;

/**
 * Wraps {@link PdfXConformanceException}.
 */
public class PDFreactorPDFConformanceException extends ConversionException {

    private static final long serialVersionUID = -5032021254573407823L;

    private static final String MESSAGE_PREFIX = "Conformance could not be achieved: ";


    /**
     * Constructor
     * 
     * @param exception the wrapped {@link PdfXConformanceException}
     */
    public PDFreactorPDFConformanceException(final PdfXConformanceException exception) {
        // Only the wrapped exception's message is used; the wrapped exception itself is not passed
        // on as the cause.
        this(exception.getMessage());
    }


    public PDFreactorPDFConformanceException(final String message) {
        super(ensurePrefix(message));
    }


    public PDFreactorPDFConformanceException(final String message, final Throwable cause) {
        super(ensurePrefix(message), cause);
    }


    /**
     * Adds the prefix only when it is missing, so rewrapping a message that already reads
     * "Conformance could not be achieved: x" leaves it unchanged instead of repeating the prefix.
     */
    private static String ensurePrefix(final String message) {
        return message.startsWith(MESSAGE_PREFIX) ? message : MESSAGE_PREFIX + message;
    }


    @Override
    public ExceptionType getType() {
        return ExceptionType.CONFORMANCE;
    }
}
