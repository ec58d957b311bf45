/*
 * Reports that the result's media type matches none of the types the client accepts, with HTTP
 * status 406. The static create method formats the message from the produced type and the list of
 * accepted types, and the result then reaches REST and SOAP callers as in the other faults.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.util.webservice.exceptions.ErrorId;

import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

import org.apache.cxf.annotations.WSDLDocumentation;

@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId(value = "notAcceptable", status = 406)
@WSDLDocumentation("The server could not produce a result with a media type that matches the client's request." +
        " The configuration or Accept header should be adjusted accordingly.")
public class NotAcceptableFault extends WebserviceFault {

    /**
     * The first %s takes the produced media type, the second the comma-joined accepted types.
     */
    private static final String MESSAGE_INCOMPATIBLE_MEDIA_TYPE = "Can only produce result of type %s which is incompatible with requested media type(s) %s";

    NotAcceptableFault(String message) {
        super(message);
    }

    static NotAcceptableFault create(String resultMimeType, List<String> acceptedMimeTypes) {
        // For "application/pdf" and the list ["text/html", "image/png"], the message ends "of type
        // application/pdf which is incompatible with requested media type(s) text/html,
        // image/png"; an empty list leaves the second slot empty.
        return new NotAcceptableFault(String.format(MESSAGE_INCOMPATIBLE_MEDIA_TYPE, resultMimeType, String.join(", ", acceptedMimeTypes)));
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
