/*
 * Passes each incoming REST request to an optional RequestFilterProvider plugin before the
 * resource method runs. The request information comes from the ServiceContext event factory. An
 * IOException from the plugin rejects the request with a fault; any other exception is swallowed,
 * and the stack trace is printed only when the debug parameter is set.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.logging.LoggingToolkit;
import com.dallator.pdfreactor.webservice.plugin.RequestFilterProvider;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

public class RequestFilter implements ContainerRequestFilter {

	public RequestFilter() {
		super();
	}

	@Override
	public void filter(ContainerRequestContext context) throws IOException {
		RequestFilterProvider provider = ServiceContext.getProvider(RequestFilterProvider.class);
		// With no plugin registered, every request goes on unchanged.
		if (provider == null) {
			return;
		}
		try {
			provider.request(ServiceContext.getInstance().getEventFactory().createRequestInfo(context));
		} catch (IOException e) {
			// IOException is the plugin's way to reject a request, and its message becomes the
			// fault text.
			throw FaultFactory.newRequestRejectedFault(e.getMessage());
		} catch (Exception e) {
			// Other plugin errors do not stop the request.
			if (ServiceContext.getConfiguration().getDebugParam()) {
				e.printStackTrace(LoggingToolkit.DEFAULT_PRINT_STREAM);
			}
		}
	}
}
