/*
 * IOException for callback failures whose message comes from CallbackTask.formatMessage with
 * invalid set, e.g. "Invalid callback <START>: No URL specified.".
 */
package com.dallator.pdfreactor.webservice.callback;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

import java.io.IOException;
import java.net.URL;

public class CallbackException extends IOException {

    public CallbackException(String message, WebserviceData.CallbackType type, URL url) {
        super(CallbackTask.formatMessage(message, type, url, true));
    }
}
