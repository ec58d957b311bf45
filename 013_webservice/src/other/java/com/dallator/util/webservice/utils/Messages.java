/*
 * String constants for messages about registering and unregistering with a management service,
 * server response errors and application state changes; entries with %s are format patterns.
 */
package com.dallator.util.webservice.utils;

public class Messages {

    public static final String OK = "...OK";
    public static final String FAILED = "...Failed";
    public static final String REGISTERING_WITH_MANAGEMENT_SERVICE =          "Registering with management service...";
    public static final String UNREGISTERING_FROM_MANAGEMENT_SERVICE =        "Unregistering from management service...";
    /**
     * Placeholders in order: the management service URL, then the cause.
     */
    public static final String COULD_NOT_REGISTER =                           "Could not register with management service (URL: %s): %s";
    public static final String COULD_NOT_UNREGISTER =                         "Could not unregister from management service (URL: %s): %s";
    public static final String NO_MANAGEMENT_KEY_RECEIVED_FROM_SERVER =       "No management key received from server";
    /**
     * Placeholders: the status code, then the response text.
     */
    public static final String SERVER_RESPONSE_ERROR =                        "Server responded with error (status code %s): %s";
    public static final String SERVER_RESPONSE_NOT_200 =                      "Server responsed with status code %s (expected 200)";
    public static final String APPLICATION_STATE_CHANGE_GOOD =                "Application state is %s again";
    /**
     * The single placeholder is the state, shown in single quotes.
     */
    public static final String APPLICATION_STATE_CHANGE_BAD =                 "Application state is '%s'!";

}
