/*
 * Request filter that rejects every incoming request with a service-unavailable fault once the
 * application reports that it is destroyed.
 */
package com.dallator.pdfreactor.webservice.configuration.provider;

import com.dallator.pdfreactor.webservice.configuration.WebServiceApplication;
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

  @Resource
  @Context
  private ContextResolver<WebServiceApplication> contextResolver;

  @Override
  public void filter(ContainerRequestContext requestContext) throws IOException {
    // The application is looked up through the injected context resolver on each request, so a
    // later destroy takes effect at once.
    WebServiceApplication application = contextResolver.getContext(WebServiceApplication.class);
    if (application.isDestroyed()) {
      throw FaultFactory.createServiceUnavailableFault();
    }
  }

}
