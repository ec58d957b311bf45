package com.dallator.pdfreactor.Exceptions;

/**
 * Indicates a problem with the Java version.
 */
public class JavaVersionException extends EnvironmentException {

    private static final long serialVersionUID = 6109127245869441415L;


    /**
     * Constructor
     * 
     * @param message the message
     */
    public JavaVersionException(final String message) {
        super(message);
    }


    /**
     * Overrides ENVIRONMENT. Handlers for EnvironmentException still receive this exception.
     */
    @Override
    public ExceptionType getType() {
        return ExceptionType.JAVA_VERSION;
    }
}
