/*
 * Builds the context objects handed to plugins. ResponseContext's constructor and
 * DocumentContext's page-number constructor are package-private, so code in other packages creates
 * them here.
 */
package com.dallator.pdfreactor.webservice.plugin.context;

import java.util.Date;

import javax.ws.rs.core.HttpHeaders;

public class ContextFactory {
	public DocumentContext createStorageContext(String id, Date creationDate) {
		return new DocumentContext(id, creationDate);
	}

	public DocumentContext createStorageContext(String id, Date creationDate, int pageNumber) {
		return new DocumentContext(id, creationDate, pageNumber);
	}

	public ResponseContext createResponseContext(int status, HttpHeaders requestHeaders) {
		return new ResponseContext(status, requestHeaders);
	}
}
