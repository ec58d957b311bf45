/*
 * Wraps an unexpected exception from a conversion into a fault with HTTP status 500 and keeps the
 * original exception for later inspection. Building the fault also writes the original stack trace
 * to the service logger at severe level, so the client gets a short message while the details stay
 * on the server.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.util.webservice.exceptions.ErrorId;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

import org.apache.cxf.annotations.WSDLDocumentation;

@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId(value = "conversionFailure", status = 500)
@WSDLDocumentation("The configuration could not be processed and should be re-checked.")
public class ConversionFailureFault extends WebserviceFault {

    private final Exception originalException;

    /**
     * The field is assigned before getOriginalException is called below; swapping these steps
     * would print from a null field.
     */
    ConversionFailureFault(Exception originalException, String message) {
        super(message);
        this.originalException = originalException;

        // Write the full stack trace of the original exception to the server log
        StringWriter writer = new StringWriter();
        // Wrapping the StringWriter lets printStackTrace render the whole trace, causes included,
        // into one string for a single log entry.
        PrintWriter writer1 = new PrintWriter(writer);
        getOriginalException().printStackTrace(writer1);
        ServiceContext.getLogger().severe(writer.toString());
    }

    public ConversionFailureFault(Exception originalException) {
        // The default message sends the client to the server log, where the other constructor
        // writes the trace.
        this(originalException, "Error during conversion. Please see the server log for details.");
    }

    public Exception getOriginalException() {
        return originalException;
    }

    @Override
    public WebserviceResult getFaultInfo() {
        return getResult();
    }

    @Override
    public Response toResponse(HttpHeaders headers) {
        return ResponseCreator.create(headers).error(this, getResult());
    }
}
