/*
 * Describes a conversion that began from a valid configuration but did not finish, reported with
 * HTTP status 500. It extends UnprocessableConfigurationFault and hands it a prebuilt
 * WebserviceResult, so the fault carries conversion metadata and a log as well as a message. The
 * create methods build that result; restore rebuilds a fault from stored metadata alone.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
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
@ErrorId(value = "conversionAborted", status = 500)
@WSDLDocumentation("The supplied configuration is valid, however the conversion could not be completed for some reason. " +
        "See the error message for details.")
public class ConversionAbortedFault extends UnprocessableConfigurationFault {

    private ConversionAbortedFault(String message, WebserviceResult result) {
        super(message, result);
    }

    /**
     * Timeout case: 30 seconds yields the message "Conversion timeout is 30 seconds", which then
     * goes through the message overload.
     */
    static ConversionAbortedFault create(ConversionMetadata metadata, int timeoutSeconds, WebserviceLog log) {
        return create(metadata, "Conversion timeout is " + timeoutSeconds + " seconds", log);
    }

    static ConversionAbortedFault create(ConversionMetadata metadata, String message, WebserviceLog log) {
        // A null message is replaced with generic termination text, so WebserviceResult always
        // receives a non-null message from this path.
        if (message == null) {
            message = "Conversion terminated by server";
        }
        WebserviceResult result = new WebserviceResult(metadata, message, log);
        // The exception text is taken from result.getError(), which keeps the fault message and
        // the result's error in step.
        return new ConversionAbortedFault(result.getError(), result);
    }

    @Override
    public Response toResponse(HttpHeaders headers) {
        return ResponseCreator.create(headers).error(this, getResult());
    }

    /**
     * Rebuilds the fault from metadata only, using its stored error and its partial result; no log
     * is supplied here.
     */
    public static WebserviceFault restore(ConversionMetadata metadata) {
        return new ConversionAbortedFault(metadata.getError(), metadata.toPartialResult());
    }
}
