/*
 * Base exception for the reactor's errors, extending DallaTorException with four constructors that
 * each forward their arguments unchanged to the superclass.
 */
package com.dallator.pdfreactor.Exceptions;

import com.dallator.util.exceptions.DallaTorException;

public class PDFreactorException extends DallaTorException {
    public PDFreactorException() {
    }

    public PDFreactorException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFreactorException(String message) {
        super(message);
    }

    public PDFreactorException(Throwable cause) {
        super(cause);
    }
}
