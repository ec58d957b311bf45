package com.dallator.pdfreactor.Exceptions;

/**
 * Indicates that there is a problem in the Java environment.<br>
 * User should consult the attached message.
 */
public class EnvironmentException extends PDFreactorException {

    private static final long serialVersionUID = -5105873457326220468L;


    /**
     * Constructor
     * 
     * @param message the message
     */
    public EnvironmentException(final String message) {
        super(message);
    }


    /**
     * JavaVersionException and MissingDependencyException override this with their own, more
     * specific types.
     */
    @Override
    public ExceptionType getType() {
        return ExceptionType.ENVIRONMENT;
    }
}
