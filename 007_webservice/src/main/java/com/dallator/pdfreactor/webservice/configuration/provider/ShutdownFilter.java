/*
 * Rejects every incoming request with a service-unavailable fault once the shared Configuration
 * reports that it has been destroyed. The filter is pre-matching, so the check runs before any
 * resource method is chosen. It reaches the configuration through the injected ContextResolver,
 * which ConfigurationProvider supplies.
 */
package com.dallator.pdfreactor.webservice.configuration.provider;

import com.dallator.pdfreactor.webservice.configuration.Configuration;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;

import java.io.IOException;

import javax.annotation.Resource;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
@PreMatching
public class ShutdownFilter implements ContainerRequestFilter {

    @Context
    @Resource
    private ContextResolver<Configuration> configurationResolver;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        if (configurationResolver.getContext(Configuration.class).isDestroyed()) {
            throw FaultFactory.newServiceUnavailableFault();
        }
    }

}
