/*
 * Base of all service faults. Each fault carries a WebserviceResult, marked @XmlElement, which
 * subclasses expose through getFaultInfo for SOAP. Subclasses turn the fault into a REST Response
 * through toResponse. The message-only constructor builds the result from the message itself.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;

/**
 * Superclass for faults thrown by the Webservice.
 *
 * Each fault carries a <code>WebserviceResult</code> instance describing the
 * error.
 *
 */
public abstract class WebserviceFault extends WebApplicationException {

    protected static final String SOAP_FAULT_NAMESPACE = "http://webservice.pdfreactor.dallator.com/";
    @XmlElement
    private WebserviceResult result;

    public WebserviceFault(String message) {
        this(message, new WebserviceResult(message));
    }

    public WebserviceFault(String message, WebserviceResult result) {
        super(message);
        this.result = result;
    }

    /**
     * Leaves result null, so getResult and the subclasses' getFaultInfo return null for instances
     * built this way.
     */
    public WebserviceFault() {
    }

    public WebserviceResult getResult() {
        return this.result;
    }

    public String getErrorId() {
        // Lower-cases the first letter and cuts at "Fault", so BadRequestFault gives "badRequest".
        // A name without that suffix only has its first letter lowered.
        String name = this.getClass().getSimpleName();
        if (name.endsWith("Fault")) {
            return name.substring(0, 1).toLowerCase() + name.substring(1, name.indexOf("Fault"));
        } else {
            return name.substring(0, 1).toLowerCase() + name.substring(1);
        }
    }

    public abstract WebserviceResult getFaultInfo();

    public abstract Response toResponse(HttpHeaders headers);

}
