/*
 * Conversion failure raised while merging PDF documents, reported as PDF_MERGE, with or without an
 * underlying cause.
 */
package com.dallator.pdfreactor.Exceptions;

/**
 * Indicates that an error occurred while merging PDF documents.
 */
public class PdfMergeException extends ConversionException {

    private static final long serialVersionUID = -702930595554813516L;


    public PdfMergeException(final String message) {
        super(message);
    }


    /**
     * Passes the cause on so the original failure stays reachable through getCause.
     */
    public PdfMergeException(final String message, final Throwable cause) {
        super(message, cause);
    }


    @Override
    public ExceptionType getType() {
        return ExceptionType.PDF_MERGE;
    }
}
