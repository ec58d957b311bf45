package com.dallator.util.url;

import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * This class can be used to modify redirect following for a HTTP connection.
 * Only the setting of the configured connection is changed, and only when enabled.
 */
@Deprecated
public class RedirectConfigurer implements URLConnectionHooks.ConnectionConfigurer {

    private boolean enabled;
    private boolean followRedirects;

    /**
     * Creates an enabled instance that follows redirects.
     */
    public RedirectConfigurer() {
        // Enabled and following redirects.
        this(true, true);
    }

    /**
     * Creates an instance with the given settings.
     * @param enabled determines if the redirect behaviour is modified or not.
     * @param followRedirects if true, a connection follows a redirect, otherwise not.
     */
    public RedirectConfigurer(boolean enabled, boolean followRedirects) {
        this.enabled = enabled;
        this.followRedirects = followRedirects;
    }

    public boolean isEnabled() {
        return this.enabled;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isFollowRedirects() {
        return this.followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }



    /**
     * Sets whether the given HTTP connection follows redirects, if enabled.
     *
     * @param connection the connection to configure.
     */
    @Override
    public void configure(URLConnection connection) {
        // HttpsURLConnection, and therefore WrappedUrlConnection, also passes this check. Disabled
        // or non-HTTP connections are left unchanged.
        if ( isEnabled() && connection instanceof HttpURLConnection ) {
            ((HttpURLConnection) connection).setInstanceFollowRedirects( isFollowRedirects() );
        }
    }

}
