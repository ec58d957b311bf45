/*
 * Abstraction for setting response headers and cookies by name and value.
 */
package com.dallator.pdfreactor.webservice.support;

public interface HttpResponseHeaders {

	void setHeader(String key, String value);
	
	void setCookie(String key, String value);
	
}
