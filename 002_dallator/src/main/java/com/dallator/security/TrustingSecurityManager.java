package com.dallator.security;

import com.dallator.util.annotations.SecurityAware;
import com.dallator.util.exceptions.ConnectionSecurityException;

import java.net.URL;
import java.net.URLConnection;

/**
 * Manager which trusts generally all URL connections.
 * THE USE OF THIS CLASS IS NOT RECOMMENDED IN A SECURITY CONTEXT
 */
@SecurityAware(enabled = true)
public class TrustingSecurityManager implements UrlConnectionSecurityManager {


    /**
     * Static instance of trusting security manager that allows redirects.
     */
    public static final TrustingSecurityManager INSTANCE = new TrustingSecurityManager();

    /**
     * Defines whether redirects from the source URL are possible.
     */
    private final boolean allowRedirects;

    /**
     * Public constructor, redirects allowed.
     */
    public TrustingSecurityManager() {
        this(true);
    }

    /**
     * Constructor with parameter if redirects are allowed.
     *
     * @param allowRedirects defines whether URL connections are allowed to redirect
     */
    public TrustingSecurityManager(boolean allowRedirects) {
        this.allowRedirects = allowRedirects;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enforceUrlCreationSecurity(URL url) throws ConnectionSecurityException {
        // no-op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enforceUrlConnectionSecurity(URLConnection conn) throws ConnectionSecurityException {
        // no-op
    }

    @Override
    public boolean isAllowRedirects() {
        return allowRedirects;
    }
}
