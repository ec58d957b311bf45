/*
 * Declares a plugin that supplies URL stream handlers in a string-keyed map.
 */
package com.dallator.pdfreactor.webservice.plugin;

import java.net.URLStreamHandler;
import java.util.Map;

public interface UrlStreamHandlerPlugin {

	public Map<String, URLStreamHandler> getUrlStreamHandlers();
}
