/*
 * Provider contract whose single method gets a RequestInfo that wraps the JAX-RS request context
 * and may throw IOException.
 */
package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.plugin.event.RequestInfo;
import com.dallator.util.webservice.plugins.Provider;

import java.io.IOException;

@Provider
public interface RequestFilterProvider {
	void request(RequestInfo requestInfo) throws IOException;
}
