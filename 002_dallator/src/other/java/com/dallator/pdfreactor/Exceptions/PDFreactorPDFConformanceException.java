/*
 * Signals that a requested PDF conformance could not be achieved. The two constructors that take a
 * message put a fixed explanatory phrase in front of the given text, while the no-argument and
 * cause-only constructors pass nothing, or just the cause, to PDFreactorException.
 */
package com.dallator.pdfreactor.Exceptions;

public class PDFreactorPDFConformanceException extends PDFreactorException {
    /**
     * Creates a new instance of PDFreactorPDFConformanceException
     */
    public PDFreactorPDFConformanceException() {
    }

    public PDFreactorPDFConformanceException(String message, Throwable cause) {
        super("Conformance could not be achieved: " + message, cause);
    }

    public PDFreactorPDFConformanceException(String msg) {
        super("Conformance could not be achieved: " + msg);
    }

    public PDFreactorPDFConformanceException(Throwable cause) {
        super(cause);
    }
}
