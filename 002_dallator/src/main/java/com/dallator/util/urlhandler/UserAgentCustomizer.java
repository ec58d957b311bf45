/*
 * Sets the User-Agent request header on each customized connection to the configured string; while
 * none is set, the connection keeps its own.
 */
package com.dallator.util.urlhandler;

import java.net.URLConnection;

public class UserAgentCustomizer implements ChainedStreamHandler.ConnectionCustomizer {
    private String userAgent;

    public UserAgentCustomizer() {
        super();
    }

    public UserAgentCustomizer(String userAgent) {
        super();
        setUserAgent(userAgent);
    }

    String getUserAgent() {
        return userAgent;
    }

    /**
     * Package-private, so code outside the package sets the value only through the constructor.
     */
    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void customize(URLConnection connection) {
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
    }
}
