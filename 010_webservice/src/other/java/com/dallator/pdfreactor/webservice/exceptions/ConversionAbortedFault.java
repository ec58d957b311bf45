package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.rest.output.ResponseFactory;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

/**
 * Fault triggered when a conversion has been aborted due to the conversion
 * timeout being reached.
 *
 */
@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
public class ConversionAbortedFault extends UnprocessableConfigurationFault {

    /**
     * Constructor is private, instances are created by
     * {@link #create(int, WebserviceLog)}.
     */
    private ConversionAbortedFault(String message, WebserviceResult result) {
        super(message, result);
    }

    /**
     *
     * @param seconds  -  timeout value
     * @param log  -  log so far
     * @return fault instance
     */
    public static ConversionAbortedFault create(int seconds, WebserviceLog log) {
        // The message shows only the timeout, for example "Conversion timeout is 30 seconds". The
        // log passed in is kept in the result.
        WebserviceResult result = new WebserviceResult("Conversion timeout is "
                + seconds + " seconds", log);
        return new ConversionAbortedFault(result.getError(), result);
    }

    @Override
    public Response toResponse(HttpHeaders headers) {
        return ResponseFactory.create(headers).serverError(this, this.getResult());
    }
}
