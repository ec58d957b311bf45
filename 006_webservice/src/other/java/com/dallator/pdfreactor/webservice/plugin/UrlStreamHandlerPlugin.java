package com.dallator.pdfreactor.webservice.plugin;

import java.net.URLStreamHandler;
import java.util.Map;

/**
 * Interface for defining custom URL protocol handlers.
 * 
 */
public interface UrlStreamHandlerPlugin extends Plugin {

	/**
	 * 
	 * @return all custom URL protocol handlers to support
	 */
	Map<String, URLStreamHandler> getUrlStreamHandlers();
}
