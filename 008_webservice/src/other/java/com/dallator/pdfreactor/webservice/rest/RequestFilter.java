/*
 * Hands a JAX-RS request to an optional RequestFilterProvider plugin before the resource handles
 * it; with no provider registered nothing happens. An IOException from the provider aborts the
 * request as a bad-request fault carrying its message. Any other exception is swallowed and
 * printed only when the debug parameter is set.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.clients.LogHandlerFactory;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.plugin.RequestFilterProvider;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

public class RequestFilter implements ContainerRequestFilter {

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		RequestFilterProvider requestFilterProvider = WebserviceContext.getProvider(RequestFilterProvider.class);
		if (requestFilterProvider != null) {
			try {
				requestFilterProvider.request(WebserviceContext.getInstance().getRequestInfoFactory().createRequestInfo(requestContext));
			} catch (IOException e) {
				throw FaultFactory.createBadRequestFault(e.getMessage());
			} catch (Exception e) {
				if (WebserviceContext.getConfiguration().getDebugParam()) {
					e.printStackTrace(LogHandlerFactory.DEFAULT_PRINT_STREAM);
				}
			}
		}
	}
}
