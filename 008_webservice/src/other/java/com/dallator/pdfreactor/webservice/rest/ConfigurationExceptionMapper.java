/*
 * Turns JAX-RS WebApplicationExceptions into service fault responses rendered with the current
 * request's headers. Service faults render themselves, and exceptions wrapping a cause become an
 * invalid-configuration fault that describes the cause. Anything else falls back to CXF's default
 * mapping.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.impl.WebApplicationExceptionMapper;

public class ConfigurationExceptionMapper extends WebApplicationExceptionMapper {
	
	@Context private HttpHeaders headers;
	
	public ConfigurationExceptionMapper() {
		super();
		
		// Stops the CXF base mapper from printing stack traces for the exceptions it maps.
		super.setPrintStackTrace(false);
	}
	
	@Override
	public Response toResponse(WebApplicationException exception) {
		if (exception instanceof WebserviceFault) {
			return ((WebserviceFault) exception).toResponse(headers);
		} else {
			Throwable cause = exception.getCause();
			if (cause != null) {
				return FaultFactory.createInvalidConfigurationFault(WebserviceUtils.describe(cause)).toResponse(headers);
			} else {
				return super.toResponse(exception);
			}
		}
	}
	
}
