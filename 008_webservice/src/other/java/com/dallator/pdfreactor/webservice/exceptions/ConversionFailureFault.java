/*
 * Fault for an unexpected error during conversion. The client only receives a fixed message
 * pointing to the server log, while the constructor writes the wrapped exception's full stack
 * trace to the webservice logger at severe level. The REST response is a 500 Internal Server
 * Error, and the SOAP fault info is the inherited result.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.clients.ResponseBuilders;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.util.webservice.exceptions.ErrorId;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId(ErrorCodes.CONVERSION_FAILURE)
public class ConversionFailureFault extends WebserviceFault {
    
    /**
     * The exception that caused the failure, kept for server-side code to inspect.
     */
    private final Exception originalException;
    
    ConversionFailureFault(Exception originalException) {
        super("Error during conversion. Please see the server log for details.");
        this.originalException = originalException;
        // Renders the stack trace into a string so it can be logged as one severe entry; this
        // happens each time a fault is constructed.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        getOriginalException().printStackTrace(printWriter);
        WebserviceContext.getLogger2().severe(stringWriter.toString());
    }

    public Exception getOriginalException() {
        return originalException;
    }
    
    @Override
    public WebserviceResult getFaultInfo() {
        return getResult();
    }

    @Override
    public Response toResponse(HttpHeaders httpHeaders) {
        return ResponseBuilders.forHeaders(httpHeaders).internalServerError(this, getResult());
    }
}
