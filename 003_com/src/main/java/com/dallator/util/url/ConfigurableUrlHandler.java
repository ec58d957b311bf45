package com.dallator.util.url;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.ResourceType;
import com.dallator.util.url.connection2.ManagedUrlConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * This URL handler extension can be configured with a ResourceType to be applied as an
 * Accept header to every connection.
 */
public class ConfigurableUrlHandler extends DefaultURLHandler implements AcceptHeaderConfigurable {

    /**
     * Null until configure is called; the first connection then sets it to UNKNOWN via
     * applyAcceptHeader.
     */
    private ResourceType resourceType;

    /**
     * Creates a new URL Handler that can be configured with a ResourceType to be set as Accept header
     * on the connection.
     * @param securityManager the UrlConnectionSecurityManager that handles resource protocol access.
     * @param debugResourceZip the debug ZIP to write debug content to.
     * @param debugEnabled if debugging should be enabled.
     * @param managedUrlConnection the managed URL connection handling.
     */
    public ConfigurableUrlHandler(final UrlConnectionSecurityManager securityManager,
                                  final DebugResourceZip debugResourceZip,
                                  final boolean debugEnabled,
                                  final ManagedUrlConnection managedUrlConnection) {
        super(securityManager, debugResourceZip, debugEnabled, managedUrlConnection);
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = super.openConnection(url);
        // Runs after the superclass has opened the connection, so any Accept header set while
        // opening is kept.
        applyAcceptHeader(connection);
        return connection;
    }

    @Override
    public ConfigurableUrlHandler configure(ResourceType resourceType) {
        setResourceType(resourceType);
        return this;
    }

    @Override
    public ResourceType getResourceType() {
        return resourceType;
    }

    @Override
    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

}
