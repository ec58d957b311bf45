/*
 * Unchecked error that carries a message for the user, either a numbered general failure or a
 * licensing failure. Callers can log it at severe level before throwing it.
 */
package com.dallator.util.webservice;

import java.util.logging.Logger;

public class ApplicationError extends RuntimeException {

	private static final long serialVersionUID = -5889944037454512648L;

	public ApplicationError(int errorCode) {
		super(
				"A serious error occurred (error code: "
						+ errorCode
						+ "). Try restarting"
						+ " or reinstalling the service. If the issue persists, contact support@vendor.example.");
	}

	private ApplicationError(String message) {
		super(message);
	}

	/**
	 * The error that stops the service when its licence check fails.
	 */
	public static ApplicationError newLicensingError() {
		return new ApplicationError("The license check failed: the service cannot run without a valid license.");
	}

	/**
	 * Logs the message through the anonymous logger and returns this same instance, so a caller
	 * can write throw error.withLoggedMessage() in one step.
	 */
	public ApplicationError withLoggedMessage() {
		Logger.getAnonymousLogger().severe(getMessage());
		return this;
	}
}
