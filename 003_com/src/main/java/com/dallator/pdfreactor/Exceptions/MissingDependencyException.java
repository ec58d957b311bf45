package com.dallator.pdfreactor.Exceptions;

import com.dallator.util.exceptions.MissingLibraryException;

/**
 * A dependency is required, but missing.
 */
public class MissingDependencyException extends EnvironmentException {

    private static final long serialVersionUID = 402227039952621748L;

    private static final String MESSAGE = "Dependency '%s' is required but missing";


    /**
     * Constructor
     * 
     * @param dependency the dependency
     */
    public MissingDependencyException(final String dependency) {
        // The name fills the %s. For example "x" gives: Dependency 'x' is required but missing.
        super(String.format(MESSAGE, dependency));
    }


    /**
     * Constructor
     * 
     * @param exception a {@link MissingLibraryException}
     */
    public MissingDependencyException(final MissingLibraryException exception) {
        // Keeps only the library exception's message; that exception is not set as the cause.
        super(exception.getMessage());
    }


    /**
     * @return {@code this} wrapped in a {@link RuntimeException}
     */
    public RuntimeException asRuntimeException() {
        // The wrapper carries this message, including any conversion name, and keeps this
        // exception as its cause.
        return new RuntimeException(this.getMessage(), this);
    }


    @Override
    public ExceptionType getType() {
        return ExceptionType.MISSING_DEPENDENCY;
    }
}
