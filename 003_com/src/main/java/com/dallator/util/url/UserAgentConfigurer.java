package com.dallator.util.url;

import java.net.URLConnection;

/**
 * Sets the User-Agent request header on connections.
 * The user agent is only set if there is a value other than null.
 */
public class UserAgentConfigurer implements URLConnectionHooks.ConnectionConfigurer {

    private String userAgent;


    /**
     * Creates a default instance without any settings. To set the user agent,
     * use the setUserAgent() method.
     */
    public UserAgentConfigurer() {
    }

    /**
     * Creates an instance with the given user agent. If the value is null, it will not be set.
     * @param userAgent the user agent.
     */
    public UserAgentConfigurer(String userAgent) {
        this();
        setUserAgent(userAgent);
    }

    String getUserAgent() {
        return userAgent;
    }

    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void configure(URLConnection connection) {
        // A null user agent leaves any existing User-Agent header untouched; a non-null one
        // replaces it.
        if ( userAgent != null ) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
    }
}
