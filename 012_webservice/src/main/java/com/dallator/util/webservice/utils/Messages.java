package com.dallator.util.webservice.utils;

/**
 * Common messages used by webservice module.
 *
 */
public class Messages {

	/**
	 * Confirmation
	 */
	public static final String OK = "...OK";

	/**
	 * Failure notice
	 */
	public static final String FAILED = "...Failed";
	
	/**
	 * Notification that application is about to register with a management service
	 */
	public static final String REGISTERING_WITH_MANAGEMENT_SERVICE = "Registering with management service...";
	
	/**
	 * Notification that application is about to unregister from management service
	 */
	public static final String UNREGISTERING_FROM_MANAGEMENT_SERVICE = "Unregistering from management service...";

	/**
	 * Error prefix when registration with management service fails
	 */
	public static final String COULD_NOT_REGISTER = "Could not register with management service (URL: %s): %s"; // first %s is url, the second the error
	
	/**
	 * Error prefix when unregistration from management service fails
	 */
	public static final String COULD_NOT_UNREGISTER = "Could not unregister from management service (URL: %s): %s"; // first %s is url, the second the error
	
	/**
	 * Error when server responded without management key.
	 */
	public static final String NO_MANAGEMENT_KEY_RECEIVED_FROM_SERVER = "No management key received from server";

	/**
	 * Error when server responded with status code >= 400
	 */
	public static final String SERVER_RESPONSE_ERROR = "Server responded with error (status code %s): %s"; // first %s is status, the second the error
	
	/**
	 * Error when server responded with status code != 200
	 */
	public static final String SERVER_RESPONSE_NOT_200 = "Server responsed with status code %s (expected 200)"; // %s is status

	/**
	 * Message when application state has changed to "good".
	 */
	public static final String APPLICATION_STATE_CHANGE_GOOD = "Application state is %s again"; // %s is state
	
	
	/**
	 * Message when application state has changed to "bad".
	 */
	public static final String APPLICATION_STATE_CHANGE_BAD = "Application state is '%s'!"; // %s is state
	
	/**
	 * Error message when management Service credentials are invalid/wrong.
	 */
	public static final String MANAGEMENT_SERVICE_CREDENTIALS_INVALID = "Management Service URL or token do not match.";
}
