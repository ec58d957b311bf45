/*
 * Maps WebApplicationExceptions to responses, and turns request-body parse failures into
 * invalid-configuration fault responses. The service's own faults render themselves. A Jackson
 * cause has its message cut before the source location and its internal class names shortened; an
 * XML stream or SAX cause passes its message through unchanged. Everything else goes to CXF's
 * default mapper, and the constructor turns off its stack trace printing.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.sun.istack.SAXParseException2;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.stream.XMLStreamException;

import org.apache.cxf.jaxrs.impl.WebApplicationExceptionMapper;

/**
 * REST specific {@link WebApplicationException} to {@link Response} mapper
 *
 */
public class ConfigurationExceptionMapper extends WebApplicationExceptionMapper {

    /**
     * Injected by the runtime and passed to every fault's toResponse, so content negotiation and
     * CORS headers follow the current request.
     */
    @Context
	private HttpHeaders httpHeaders;

	/**
	 * Default constructor
	 */
	public ConfigurationExceptionMapper() {
		super.setPrintStackTrace(false);
	}

	/**
	 * Translates a {@link WebApplicationException} to a {@link Response}
	 *
	 * @param exception
	 * @return response
	 */
	@Override
	public Response toResponse(WebApplicationException exception) {

		if (exception instanceof WebserviceFault) {
            return ((WebserviceFault) exception).toResponse(httpHeaders);
		}
        Throwable cause = exception.getCause();
        if (cause != null) {
            // The package-name test also catches Jackson exceptions that are not
            // JsonProcessingException.
            if (cause instanceof JsonProcessingException || cause.getClass().getName().startsWith("com.fasterxml")) {
                String msg = cause.getMessage();
                StringBuilder sb = new StringBuilder();
                // Copies space-separated words until the pair "at [Source:", which drops the
                // location suffix. In any word containing the fully qualified WebserviceData name,
                // that name and a leading "$" are removed and WebserviceConfiguration becomes
                // Configuration. For example, "(class <WebserviceData>$WebserviceConfiguration),"
                // becomes "(class Configuration),".
                String[] split = msg.split(" ");
                for (int i = 0; i < split.length; i++) {
                    String element = split[i];
                    if (element.equals("at") && (i < split.length - 1) && split[i + 1].equalsIgnoreCase("[Source:")) {
                        break;
                    }
                    if (element.contains(WebserviceData.class.getName())) {
                        element = element.replace(WebserviceData.class.getName(), "");
                        if (element.startsWith("$")) {
                            element = element.substring(1);
                        }
                        if (element.contains(WebserviceData.WebserviceConfiguration.class.getSimpleName())) {
                            element = element.replace(WebserviceData.WebserviceConfiguration.class.getSimpleName(), "Configuration");
                        }
                    }
                    sb.append(element);
                    sb.append(" ");
                }
                // The buffer is empty only when the message begins with the location pair; the
                // full message is then used so the fault text is never blank.
                if (sb.length() == 0) {
                    sb.append(msg);
                }
                return new InvalidConfigurationFault(sb.toString().trim()).toResponse(httpHeaders);
            } else if (cause instanceof XMLStreamException || cause instanceof SAXParseException2) {
                return new InvalidConfigurationFault(cause.getMessage()).toResponse(httpHeaders);
            }
        }
		return super.toResponse(exception);
	}

}
