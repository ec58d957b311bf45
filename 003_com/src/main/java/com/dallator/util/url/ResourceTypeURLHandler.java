package com.dallator.util.url;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.ResourceType;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * URL handler that applies the accept header for its {@link ResourceType}
 * to each connection it opens.
 */
public class ResourceTypeURLHandler extends DefaultURLHandler implements
        ResourceTypeAcceptHeader
{
    private ResourceType resourceType;

    /**
     * Creates a handler that uses the given UrlConnectionSecurityManager.
     *
     * @param pUrlSecurityManager
     *            the UrlConnectionSecurityManager to use.
     * @param pCleanupConnections
     *            passed on to the super constructor.
     */
    public ResourceTypeURLHandler(UrlConnectionSecurityManager pUrlSecurityManager,
            boolean pCleanupConnections)
    {
        super(pUrlSecurityManager, pCleanupConnections);
    }

    /**
     * Returns a <code>URLConnection</code> for a <code>URL</code>.
     *
     * @param pURL the URL to open
     * @return The <code>URLConnection</code>
     * @throws java.io.IOException if there is an I/O error
     */
    @Override
    protected URLConnection openConnection(URL pURL) throws IOException
    {
        // The accept header is applied after the super class has created the connection and before
        // it is returned, while request properties can still be set.
        URLConnection connection = super.openConnection(pURL);

        applyAcceptHeader(connection);

        return connection;
    }

    /**
     * Set the resource type and return the resource handler itself.
     *
     * @param pResourceType
     *            the resource type to set.
     * @return the resource handler itself.
     */
    @Override
    public ResourceTypeURLHandler configure(ResourceType pResourceType)
    {
        setResourceType(pResourceType);
        return this;
    }

    @Override
    public ResourceType getResourceType()
    {
        return resourceType;
    }

    @Override
    public void setResourceType(ResourceType pResourceType)
    {
        // Changing the type affects only connections opened afterwards; ones already opened keep
        // the header they were given.
        resourceType = pResourceType;
    }
}
