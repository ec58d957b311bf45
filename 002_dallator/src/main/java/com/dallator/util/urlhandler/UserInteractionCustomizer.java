/*
 * When enabled, copies its allow-user-interaction flag onto each customized connection, and both
 * flags start true. When disabled, it leaves the connection's setting untouched.
 */
package com.dallator.util.urlhandler;

import java.net.URLConnection;

public class UserInteractionCustomizer implements ChainedStreamHandler.ConnectionCustomizer {
    private boolean enabled = true;
    private boolean allowUserInteraction = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getAllowUserInteraction() {
        return allowUserInteraction;
    }

    /**
     * Package-private, so callers outside the package always get the default of true.
     */
    void setAllowUserInteraction(boolean allowUserInteraction) {
        this.allowUserInteraction = allowUserInteraction;
    }

    @Override
    public void customize(URLConnection connection) {
        if (isEnabled()) {
            connection.setAllowUserInteraction(getAllowUserInteraction());
        }
    }
}
