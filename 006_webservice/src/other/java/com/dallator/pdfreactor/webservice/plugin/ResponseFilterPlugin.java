package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.plugin.context.ResponseContext;

import javax.ws.rs.core.Response;

/**
 * Interface for defining a plugin for filtering {@link Response}.
 * <p>
 * The filter is called for both, success and error responses.
 */
public interface ResponseFilterPlugin extends Plugin {

	/**
	 * Filters a success response object.
	 * 
	 * @param context
	 *            the context of the response to apply the filter to
	 * @return the response object resulting from the filter application
	 */
	Response success(final ResponseContext context);

	/**
	 * Filters an error response object.
	 * 
	 * @param context
	 *            the context of the response to apply the filter to
	 * @param fault
	 *            the fault of the failed operation
	 * @return the response object resulting from the filter application
	 */
	Response error(final ResponseContext context, WebserviceFault fault);
}
