package com.dallator.util.url;

import com.dallator.util.TextUtils;

import java.net.URLConnection;

/**
 * A connection configurer that uses basic authorization in each separate connection.
 */
@Deprecated
public class BasicAuthRequestConfigurer implements URLConnectionHooks.ConnectionConfigurer {

    /**
     * Holds the complete header value, or null when no credentials are set.
     */
    private String authorization = null;


    /**
     * Creates a default instance without any settings. To set the credentials, use the setBasicCredentials() method.
     */
    public BasicAuthRequestConfigurer() {
    }

    /**
     * Creates an instance with the given credentials. If the username itself contains a : it will be transferred as is.
     * @param username the username.
     * @param password the password.
     */
    public BasicAuthRequestConfigurer(String username, String password) {
        this();
        setBasicCredentials(username, password);
    }

    /**
     * Set the credentials for basic authorization.
     * @param username the username.
     * @param password the password.
     */
    public void setBasicCredentials(String username, String password) {
        if ( username != null ) {
            String credentials = username;
            if ( password != null ) {
                // With a null password only the username is encoded, without a colon;
                // "user"/"pass" becomes "user:pass".
                credentials += ':' + password;
            }
            // getBytes() uses the platform default charset, so non-ASCII credentials encode
            // differently across platforms.
            authorization = "Basic " + TextUtils.base64Encode( credentials.getBytes() );
        } else {
            // A null username clears the credentials; the password is then ignored.
            authorization = null;
        }
    }

    @Override
    public void configure(URLConnection connection) {
        // When no credentials are set, an existing Authorization header is left in place.
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
    }
}
