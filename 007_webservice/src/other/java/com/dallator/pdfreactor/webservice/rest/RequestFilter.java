/*
 * Passes each incoming request, wrapped as request info from the runtime's factory, to an optional
 * RequestFilterProvider plugin. An IOException from the plugin rejects the request with a
 * request-rejected fault carrying its message. Any other exception is swallowed and the request
 * continues, with its stack trace printed only when the debug parameter is set. With no provider
 * registered, requests pass unchanged.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.WebserviceRuntime;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.plugin.RequestFilterProvider;
import com.dallator.pdfreactor.webservice.util.WebserviceHandlerFactory;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

public class RequestFilter implements ContainerRequestFilter {
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        final RequestFilterProvider provider = (RequestFilterProvider) WebserviceRuntime.getProvider2(RequestFilterProvider.class);
        if (provider != null) {
            try {
                provider.request(WebserviceRuntime.getInstance().getRequestInfoFactory().createRequestInfo(containerRequestContext));
            } catch (IOException ioe) {
                throw FaultFactory.newRequestRejectedFault(ioe.getMessage());
            } catch (Exception e) {
                if (WebserviceRuntime.getConfiguration().getDebugParam()) {
                    e.printStackTrace(WebserviceHandlerFactory.DEFAULT_PRINT_STREAM);
                }
            }
        }
    }
}
