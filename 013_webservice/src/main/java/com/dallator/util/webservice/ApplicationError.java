package com.dallator.util.webservice;

import java.util.logging.Logger;

public class ApplicationError extends RuntimeException {

	private static final long serialVersionUID = -5889944037454512648L;

	/**
	 * Builds a fixed user-facing message from the error code alone; no cause is attached, so
	 * callers must log any underlying exception themselves.
	 */
	public ApplicationError(int errorCode) {
		super(
				"A serious error occurred (error code: "
						+ errorCode
						+ "). Try restarting"
						+ " or reinstalling the service. If the issue persists, contact support@vendor.example.");
	}

	/**
	 * Logs the message at SEVERE and returns this, so callers can write "throw new
	 * ApplicationError(n).withLoggedMessage()".
	 */
	public ApplicationError withLoggedMessage() {
		Logger.getAnonymousLogger().severe(getMessage());
		return this;
	}
}
