/*
 * Builds an HTTP Basic Authorization header value once, when credentials are set, and adds it to
 * every connection it customizes. A null username clears the value, so customize then adds
 * nothing.
 */
package com.dallator.util.urlhandler;

import com.dallator.apache.xerces.impl.dv.util.Base64;

import java.net.URLConnection;

public class BasicAuthCustomizer implements ChainedStreamHandler.ConnectionCustomizer {
    private String authorization = null;

    public BasicAuthCustomizer() {
        super();
    }

    public BasicAuthCustomizer(String username, String password) {
        this();
        setCredentials(username, password);
    }

    /**
     * Credentials "user" and "pw" become "user:pw" before Base64 encoding; a null password encodes
     * just "user", with no colon. The bytes use the platform default charset.
     */
    public void setCredentials(String username, String password) {
        if (username != null) {
            String credentials = username;
            if (password != null) {
                credentials += ':' + password;
            }
            authorization = "Basic " + Base64.encode(credentials.getBytes());
        } else {
            authorization = null;
        }
    }

    @Override
    public void customize(URLConnection urlConnection) {
        if (authorization != null) {
            urlConnection.setRequestProperty("Authorization", authorization); /*$NON-NLS-1$*/
        }
    }
}
