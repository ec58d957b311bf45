/*
 * Receives the outcome of an operation: a result when it succeeds, or the cause when it fails.
 */
package com.dallator.util;

public interface Callback {
    public void onSuccess(Result result);

    public void onFailure(Throwable cause);

}
