/*
 * Provider contract that returns a map from string keys to URLStreamHandler instances, given a
 * ConnectionInfo that carries the connect and read timeouts.
 */
package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.plugin.event.ConnectionInfo;
import com.dallator.util.webservice.plugins.Provider;

import java.net.URLStreamHandler;
import java.util.Map;

@Provider
public interface UrlStreamHandlerProvider {
	Map<String, URLStreamHandler> getUrlStreamHandlers(ConnectionInfo connectionInfo);
}
