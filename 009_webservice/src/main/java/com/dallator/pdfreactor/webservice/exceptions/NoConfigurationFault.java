/*
 * Narrows the invalid-configuration fault to a missing configuration, with its own error id and
 * status 400, and reuses the parent's response mapping.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.util.webservice.exceptions.ErrorId;

import javax.xml.ws.WebFault;

import org.apache.cxf.annotations.WSDLDocumentation;

@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@ErrorId(value = "noConfiguration", status = 400)
@WSDLDocumentation("No configuration was supplied to the operation.")
public class NoConfigurationFault extends InvalidConfigurationFault {

    NoConfigurationFault() {
        this(null);
    }

    NoConfigurationFault(String details) {
        // Null details leave "No configuration was provided"; details "x" give "No configuration
        // was provided. x".
        super("No configuration was provided" + ((details != null) ? ". " + details : ""));
    }

}
