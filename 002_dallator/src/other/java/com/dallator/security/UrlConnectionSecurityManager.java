package com.dallator.security;

import com.dallator.util.annotations.SecurityAware;
import com.dallator.util.exceptions.ConnectionSecurityException;

import java.net.URL;
import java.net.URLConnection;

/**
 * Interface for URL connection access screening implementations.<br>
 */
@SecurityAware(enabled = true)
public interface UrlConnectionSecurityManager {

    /**
     * Optional URL creation security screen.
     *
     * @param url the url to test, must not be null
     * @throws ConnectionSecurityException if url creation is prohibited with this security configuration
     */
    public void enforceUrlCreationSecurity(URL url) throws ConnectionSecurityException;

    /**
     * Implementation of connection security enforcement, throws an exception if the connection violates the security
     * requirements.
     *
     * @param conn connection to test, must not be <code>null</code>
     * @throws ConnectionSecurityException the connection is rejected by security measures
     */
    public void enforceUrlConnectionSecurity(URLConnection conn) throws ConnectionSecurityException;

    /**
     * Defines whether redirects from the source URL are possible.
     *
     * @return true if redirects are possible, else false
     */
    public boolean isAllowRedirects();
}
