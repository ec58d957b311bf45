/*
 * Unchecked exception whose message wraps a numeric error code in fixed advice to restart,
 * reinstall or contact support. log() writes it at SEVERE and returns this, so it can be thrown
 * inline.
 */
package com.dallator.pdfreactor.webservice.configuration;

import java.util.logging.Logger;

public class ServiceException extends RuntimeException {

	private static final long serialVersion = -5889944037454512648L;

	public ServiceException(final int errorCode) {
		super("A serious error occurred (error code: " + errorCode + "). Try restarting or reinstalling the " +
			"PDFreactor Web Service. If the issue persists, contact support@vendor.example.");
	}

	public ServiceException log() {
		Logger.getAnonymousLogger().severe(getMessage());
		return this;
	}
}
