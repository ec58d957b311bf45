/*
 * Wraps an unexpected exception from a conversion. The client sees only a fixed generic message,
 * while the constructor writes the wrapped exception's full stack trace to the PluginRegistry
 * logger at SEVERE level. getFaultInfo supplies the SOAP fault detail, and toResponse maps the
 * fault to a server-error REST response.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.PluginRegistry;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.rest.output.ResponseFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

/**
 * Fault indicating some unexpected error during the conversion process.
 *
 */
@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
public class ConversionFailureFault extends WebserviceFault {

    private final Exception originalException;

    public ConversionFailureFault(Exception e) {
        super("Error during conversion. Please see the server log for details.");
        originalException = e;

        // the details go to the server log only
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Goes through the getter, which returns e, so a null e throws NullPointerException here
        // and no fault is built.
        getOriginalException().printStackTrace(pw);
        // The returned instance is discarded; only the static getLogger result is used on the next
        // line.
        PluginRegistry.getInstance();
        PluginRegistry.getLogger().severe(sw.toString());
    }

    public Exception getOriginalException() {
        return this.originalException;
    }

    @Override
    public WebserviceResult getFaultInfo() {
        return this.getResult();
    }

    @Override
    public Response toResponse(HttpHeaders headers) {
        return ResponseFactory.create(headers).serverError(this, this.getResult());
    }
}
