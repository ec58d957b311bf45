/*
 * Provider contract with separate success and error methods; each takes a ResponseInfo and returns
 * the JAX-RS Response to use.
 */
package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.plugin.event.ResponseInfo;
import com.dallator.util.webservice.plugins.Provider;

import javax.ws.rs.core.Response;

@Provider
public interface ResponseFilterProvider {
	Response success(ResponseInfo responseInfo);
	Response error(ResponseInfo responseInfo);
}
