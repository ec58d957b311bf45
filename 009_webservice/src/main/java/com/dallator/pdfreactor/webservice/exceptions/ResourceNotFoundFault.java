/*
 * Reports that an internal web service resource could not be found, with HTTP status 404. The
 * resource name is both placed in the message and kept for getId.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.util.webservice.exceptions.ErrorId;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

import org.apache.cxf.annotations.WSDLDocumentation;

@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId(value = "resourceNotFound", status = 404)
@WSDLDocumentation("A web service resource was not found.")
public class ResourceNotFoundFault extends WebserviceFault {

    private final String resourceName;

    ResourceNotFoundFault(String resourceName) {
        // The name "styles.css" gives "Internal web service resource styles.css not found"; a null
        // name appears as the text "null".
        super("Internal web service resource " + resourceName + " not found");
        this.resourceName = resourceName;
    }

    /**
     * Shares the getId name with DocumentNotFoundFault's accessor but returns the resource name.
     */
    public String getId() {
        return resourceName;
    }

    @Override
    public Response toResponse(HttpHeaders headers) {
        return ResponseCreator.create(headers).error(this, getResult());
    }

    @Override
    public WebserviceResult getFaultInfo() {
        return getResult();
    }
}
