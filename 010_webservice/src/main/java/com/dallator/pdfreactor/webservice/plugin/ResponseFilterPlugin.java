/*
 * Declares a plugin that builds the HTTP response from a ResponseContext, with a separate callback
 * for results that carry a WebserviceFault.
 */
package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.plugin.context.ResponseContext;

import javax.ws.rs.core.Response;

public interface ResponseFilterPlugin {
	public Response success(ResponseContext context);

	public Response error(ResponseContext context, WebserviceFault fault);
}
