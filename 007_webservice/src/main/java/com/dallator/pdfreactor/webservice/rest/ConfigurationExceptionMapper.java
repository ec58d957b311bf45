/*
 * Maps WebApplicationExceptions to responses for CXF. A WebserviceFault renders itself. An
 * exception with a cause becomes an invalid-configuration fault carrying the cleaned unmarshalling
 * message. Anything else falls back to the default CXF mapping. The injected request headers are
 * handed to each fault's toResponse.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.impl.WebApplicationExceptionMapper;

public class ConfigurationExceptionMapper extends WebApplicationExceptionMapper {

    @Context
    private HttpHeaders headers;

    public ConfigurationExceptionMapper() {
        super();
        // Stack traces of mapped exceptions are not printed by the inherited mapper.
        super.setPrintStackTrace(false);
    }

    @Override
    public Response toResponse(final WebApplicationException e) {
        if (e instanceof WebserviceFault) {
            return ((WebserviceFault) e).toResponse(headers);
        }
        Throwable cause = e.getCause();
        if (cause != null) {
            return FaultFactory.newInvalidConfigurationFault(WebserviceToolkit.getCleanUnmarshallingMessage(cause)).toResponse(headers);
        }
        return super.toResponse(e);
    }
}
