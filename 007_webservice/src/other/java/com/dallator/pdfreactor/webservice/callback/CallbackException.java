/*
 * IOException for failed callback setup; every message gets the prefix "Invalid callback: ".
 */
package com.dallator.pdfreactor.webservice.callback;

import java.io.IOException;

public class CallbackException extends IOException {

    public CallbackException(String message) {
        super("Invalid callback: " + message);
    }

}
