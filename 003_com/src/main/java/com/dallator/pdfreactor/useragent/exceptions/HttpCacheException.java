/*
 * Raised by UserAgent when the cache directory cannot be created or is not a directory. As a
 * UserAgentException it is reported with the USER_AGENT type.
 */
package com.dallator.pdfreactor.useragent.exceptions;

import com.dallator.util.annotations.CodeMarker;

@CodeMarker(enabled = true)
public class HttpCacheException extends UserAgentException {

	private static final long serialVersionUID = 3031169391445319613L;

	public HttpCacheException(String message) {
		super(message);
	}

}
