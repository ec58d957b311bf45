package com.dallator.util;

/**
 * Base exception used for unexpected exceptions in this utility library.
 */
public class UtilRuntimeException extends RuntimeException {
    public UtilRuntimeException(String message) {
        super(message);
    }
}
