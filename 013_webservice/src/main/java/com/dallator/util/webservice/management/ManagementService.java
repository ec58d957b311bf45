/*
 * Declares the management operations and the path and query-parameter names used to reach them.
 * Every operation takes the admin key as its first argument and returns an untyped Object, so each
 * implementation decides the response body. Operation paths append a suffix to SERVER_PATH; for
 * example, SHUTDOWN_PATH is "/server/shutdown". BASE_PATH is kept separate and is not part of
 * those constants.
 */
package com.dallator.util.webservice.management;

/**
 * Services provided from management role.
 */
public interface ManagementService {
    
    public static final String BASE_PATH = "/manage";
    
    public static final String SERVER_PATH = "/server";

    public static final String SHUTDOWN_PATH = SERVER_PATH + "/shutdown";

    public static final String CANCEL_SHUTDOWN_PATH = SERVER_PATH + "/cancel-shutdown";

    public static final String RESTART_PATH = SERVER_PATH + "/restart";

    public static final String KILL_PATH = SERVER_PATH + "/kill";
    
    public static final String INFO_PATH = SERVER_PATH + "/info";
    
    public static final String SETTINGS_PATH = SERVER_PATH + "/settings";
    
    public static final String LOG_PATH = SERVER_PATH + "/log";
    
    public static final String ADMIN_KEY_QUERY_PARAM = "adminKey";

    public static final String TIME_QUERY_PARAM = "time";

    /**
     * The shutdown delay is a primitive int in seconds, so a caller must always pass a number.
     */
    Object deleteShutdown(final String adminKey, final int timeSeconds);

    Object deleteCancelShutdown(String adminKey);

    Object deleteRestart(final String adminKey);

    Object deleteKill(final String adminKey);

    Object putSettings(final String adminKey, final ServerSettingsData data);

    Object getSettings(final String adminKey);

    Object getInfo(final String adminKey);

    /**
     * This overload takes no index; the one below takes a nullable Integer index.
     */
    Object getLog(final String adminKey);

    Object getLog(final String adminKey, final Integer index);

    Object putRegister(final String adminKey, final String serviceUrl, final String token);

    Object putLicenseKey(final String adminKey, final String licenseKey);

    Object putApiKeys(final String adminKey, final String[] apiKeys);
}
