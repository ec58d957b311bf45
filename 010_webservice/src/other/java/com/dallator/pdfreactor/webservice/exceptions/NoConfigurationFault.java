/*
 * An InvalidConfigurationFault with a fixed message for requests without a configuration, answered
 * as a bad request.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import javax.xml.ws.WebFault;

@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
public class NoConfigurationFault extends InvalidConfigurationFault {

    public NoConfigurationFault() {
        super("No configuration was provided");
    }
}
