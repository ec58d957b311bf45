/*
 * Checked exception with the four usual constructors, each passing its message, its cause or both
 * straight to Exception.
 */
package com.dallator.util.exceptions;

/**
 * Base class for the library's checked exceptions.
 */
public class DallaTorException extends Exception
{

    public DallaTorException()
    {
    }

    public DallaTorException(String message, Throwable cause)
    {
        super(message, cause);
    }


    public DallaTorException(String message)
    {
        super(message);
    }

    public DallaTorException(Throwable cause)
    {
        super(cause);
    }

}
