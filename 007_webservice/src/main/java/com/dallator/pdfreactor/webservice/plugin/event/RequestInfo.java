/*
 * Holds the JAX-RS request context given to request filters; through it a filter can read or
 * change headers, or abort the request.
 */
package com.dallator.pdfreactor.webservice.plugin.event;

import javax.ws.rs.container.ContainerRequestContext;

public class RequestInfo {
	
	private final ContainerRequestContext containerRequestContext;
	
	RequestInfo(ContainerRequestContext containerRequestContext) {
		this.containerRequestContext = containerRequestContext;
	}
	
	public ContainerRequestContext getContainerRequestContext() {
		return containerRequestContext;
	}

}
