package com.dallator.apache.commons.cli;

/**
 * Thrown when the parser meets an option it does not recognize; it carries only a detail message.
 */
public class UnrecognizedOptionException extends ParseException {
    /**
     * <p>Constructs a new <code>UnrecognizedOptionException</code>
     * with the specified detail message.</p>
     * 
     * @param message the detail message
     */
    public UnrecognizedOptionException(String message)
    {
        super(message);
    }
}
